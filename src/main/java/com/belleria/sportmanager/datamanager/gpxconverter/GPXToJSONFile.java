/*
 * Serializes parsed GPX route data into a JSON envelope and writes it to the folder as the route
 * GUID plus ".json". write builds the path, convertBelleriaJSON builds a root with error_code 0
 * and a "result" object, and writeJSONToFile creates any missing parent folders before writing.
 * Any exception makes write return null instead of a path.
 */
package com.belleria.sportmanager.datamanager.gpxconverter;

import android.text.TextUtils;

import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPXToJSONFile {

    public String write(GPXData gpxData, String folderPath, String defaultRouteName) {

        try {
            String outputPath = "";

            // Avoids a doubled slash; for example, folder "/data/routes" with GUID "abc" gives
            // "/data/routes/abc.json", as does "/data/routes/". A null folder throws, and write
            // returns null.
            if ( folderPath.endsWith("/") ) {
                outputPath = folderPath + gpxData.m_RouteGUID + ".json";
            } else {
                outputPath = folderPath + "/" + gpxData.m_RouteGUID + ".json";
            }

            writeJSONToFile(convertBelleriaJSON(gpxData, defaultRouteName), outputPath);

            // Returned only after the file has been fully written.
            return outputPath;

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }

     private JSONObject convertBelleriaJSON(GPXData routeData, String defaultRouteName) throws Exception {

        // The Z pattern writes a numeric offset such as +0900, and the format uses the device's
        // default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dateString = dateFormat.format(new Date());


        JSONObject rootJSON = new JSONObject();

        rootJSON.put("error_code", 0);
        rootJSON.put("description", "");

        JSONObject resultJSON = new JSONObject();
        resultJSON.put("GUID", routeData.m_RouteGUID);

        // A null or empty parsed name falls back to the caller's default name.
        if ( TextUtils.isEmpty(routeData.getRouteName()) ) {
            resultJSON.put("name", defaultRouteName);
        } else {
            resultJSON.put("name", routeData.getRouteName());
        }
        // Numeric values are stored as JSON strings through string concatenation, not as JSON
        // numbers.
        resultJSON.put("distance", "" + routeData.m_RouteDistance);
        resultJSON.put("ascent", "" + routeData.m_Ascent);
        resultJSON.put("descent", "" + routeData.m_Descent);
        resultJSON.put("difficulty", "" + routeData.m_Difficulty);
        resultJSON.put("memo", "");
        resultJSON.put("startAddress", "");
        resultJSON.put("endAddress", "");
        resultJSON.put("thumb", "");

        JSONArray verticesArray = routeData.getVertexJSONArray();
        resultJSON.put("vertices", verticesArray);

        // JSONObject.put with a null value removes the key, so a null array leaves "instructions"
        // out; the same holds for "signs" and "vertices".
        JSONArray turnByTurnJSONArray = routeData.m_TurnByTurnJSONArray;
        resultJSON.put("instructions", turnByTurnJSONArray);

        JSONArray smartSignJSONArray = routeData.m_SmartSignJSONArray;
        resultJSON.put("signs", smartSignJSONArray);

        // Points are always empty, and the counters below are always the string "0".
        resultJSON.put("points", new JSONArray());

        resultJSON.put("countBookmark", "0");
        resultJSON.put("countBiking", "0");
        resultJSON.put("countBiked", "0");
        resultJSON.put("behavior", "");
        resultJSON.put("countRecord", "0");
        resultJSON.put("updateDatetime", dateString);

        rootJSON.put("result", resultJSON);

        return rootJSON;
    }

     private void writeJSONToFile(JSONObject jsonObject, String path) throws Exception {

        File file = new File(path);
        // The path built in write always contains a slash, so getParentFile is non-null here.
        if ( !file.getParentFile().exists() ) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset.
            fos.write(jsonObject.toString().getBytes());
            fos.flush();
        } finally {
            // Closing in finally releases the file even when the write throws; the exception still
            // reaches write, which then returns null.
            fos.close();
        }

    }
}
