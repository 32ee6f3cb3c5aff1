// Stand-in for the working directory Android gives an app ("/") as the Nordic DFU library's zip reader relies on it:
// it names each entry by the entry's canonical path minus its first character, which is the entry name only when the
// working directory is "/". Under the JVM it is the project, so this shadow names entries as on Android. Use with
// @Config(instrumentedPackages = "no.nordicsemi.android.dfu.internal", shadows = DfuZipNames.class).
package com.belleria.host.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class DfuZipNames {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        return new File("/", filename).getCanonicalPath().substring(1);
    }
}
