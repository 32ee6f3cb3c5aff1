/*
 * Fills FitCreaterData's inherited settings for one recording: fixed product values, the app
 * version, the external "fit" folder, the profile's max HR and FTP, and the start time as the
 * track id.
 */
package com.belleria.workoutplus.data;

import com.belleria.sportmanager.datamanager.fitconverter.FitCreaterData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.common.Utils;

public class TrainerFitCreater extends FitCreaterData {

    public TrainerFitCreater(long startTime, Profile profileData) {

        productID = 20017;
        productName = "NOZA N1";
        softwareVersion = Utils.getVersionCode();
        exportFolderPath = MainApplication.mContext.getExternalFilesDir("fit").getPath();
        userMaxHR = profileData.hr;
        userFTP = profileData.ftp;
        this.trackID = startTime;
    }
}
