package com.belleria.sportmanager.datamanager.fitconverter;

/**
 * Called on the main thread when FitCreater has written the file; fitPath is the path it wrote.
 */
public interface FitCreaterListener {
    void onResult(FitCreaterData fitCreaterData, String fitPath);
}
