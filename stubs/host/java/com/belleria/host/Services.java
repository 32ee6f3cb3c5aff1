// The host's part for the app under Robolectric, which does neither by itself: external storage is mounted, and each
// service the manifest declares is created once, its binder handed to bindService, and started intents delivered to it.
package com.belleria.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Services {
    private static final Map<String, Service> running = new HashMap<>();
    private static int startId;

    /** Creates the manifest's services and hands their binders to bindService. */
    public static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        running.clear();
        ShadowApplication shadow = shadowOf(app);
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            running.put(info.name, service);
            Intent intent = new Intent(app, type);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Lets the app run for the given time: started services get their intents, the main looper its messages. */
    public static void settle(long millis) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (long done = 0; done <= millis; done += 100) {
            for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
                Service service = running.get(intent.getComponent().getClassName());
                if (service != null) service.onStartCommand(intent, 0, ++startId);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
