/*
 * Picks the EventDownload cache folder for event files and empties it, using the external cache
 * when external storage is mounted or not removable and the internal cache otherwise.
 */
package com.belleria.workoutplus.event;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class EventCacheData {

    private static final String Tag = "EventCacheData";
    private static final String EventFolder = "EventDownload";

    public static File getFileCachePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
            return new File(context.getExternalCacheDir(), EventFolder);

        return new File(context.getCacheDir(), EventFolder);
    }

    public static void cleanCache(Context context) {

        File cacheDir = getFileCachePath(context);
        // listFiles returns null when the folder does not exist; delete removes only files and
        // empty subfolders.
        File[] files = cacheDir.listFiles();

        if (files != null && files.length > 0) {

            for (File f : files) {

                f.delete();
            }
        }
    }

}
