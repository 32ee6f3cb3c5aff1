/*
 * Carries one GPX conversion input, either raw GPX text or a file path, and derives a default
 * route name from the file's base name.
 */
package com.belleria.sportmanager.datamanager.gpxconverter.datamodel;

import java.io.File;

public class GPXInputData {

    public String gpxStr = null;
    public String filePath = null;
    public String outputFolderPath =null;

    public boolean isStringType(){
        // gpxStr(true) or filePath(false)
        return   gpxStr != null;
    }

    public String getDefaultRouteName(){
        String filename = "";
        try {
            File f = new File(filePath);
            int dot = f.getName().lastIndexOf('.');
            // For example, "run.gpx" gives "run", while ".gpx", "run." or a null path (its
            // exception is caught) give an empty string.
            if ((dot >0) && (dot <= f.getName().length() - 2 )) {
                filename = f.getName().substring(0, dot);
            }
        }catch (Exception e) {}
        return filename;
    }

}
