/*
 * Locates the cache folder for downloaded courses and deletes the files inside it.
 */
package com.belleria.workoutplus.training.trainingpeaks;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class TPCourseCacheData {

    /**
     * Training Peak download directory folder name.
     */
    private static final String TPCoursesFolder = "TPCourseDownload";

    private static final String Tag = "TPCourseCacheData";

    public static File getFileCachePath(Context context){

        File file;

        // Uses the internal cache only when external storage is both unmounted and removable; in
        // every other case it uses the external cache directory.
        final File cacheDir =
                (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                        Environment.isExternalStorageRemovable()) ?
                        context.getCacheDir() : context.getExternalCacheDir();

        // The folder is not created here, so the returned path may not exist yet.
        file = new File(cacheDir, TPCoursesFolder);

        return file;
    }


    public static void cleanCache(Context context) {
        File fileCache = getFileCachePath(context);
        // listFiles returns null when the folder does not exist, and the check below turns that
        // case into a no-op. Only direct children are deleted.
        File[] files = fileCache.listFiles();
        if ((files != null) && (files.length > 0)) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
