package com.belleria.sportmanager.datamanager.fitconverter;

/**
 * What FitCreater needs to export one track: the track id, the target folder, the product written
 * into the file and the user's FTP and max heart rate, used when the track has no training values.
 */
public class FitCreaterData {
    public long trackID;
    public String exportFolderPath;
    public String productName;
    public int productID;
    public int softwareVersion;
    public int userMaxHR;
    public int userFTP;
}
