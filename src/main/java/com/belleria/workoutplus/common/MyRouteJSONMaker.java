package com.belleria.workoutplus.common;

import android.text.TextUtils;

import com.belleria.workoutplus.data.MyRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * Writes a route in the app's route-JSON form, the one GPXToJSONFile and ImportActivity write:
 * {"error_code":0, "description":"", "result":{GUID, name, distance, ascent, descent, difficulty,
 * memo, startAddress, endAddress, thumb, vertices[{lat,lng,alt}], instructions, signs, points,
 * countBookmark, countBiking, countBiked, behavior, countRecord, updateDatetime}}.
 * Numbers in "result" are written as strings, as the readers parse them from strings.
 */
public class MyRouteJSONMaker {

    /**
     * Builds the JSON of a Strava route from its streams: latlng holds [lat, lng] lists and alt
     * holds one altitude per point. A missing stream leaves the vertices empty; a point without
     * altitude gets no "alt". Never throws: a value JSON cannot hold stops the build, and the
     * object built so far is returned.
     */
    public static JSONObject makeStravaRouteJson(MyRoute route, List<Object> latlng, List<Object> alt) {

        JSONObject rootJSON = new JSONObject();
        try {
            rootJSON.put("error_code", 0);
            rootJSON.put("description", "");

            JSONObject resultJSON = new JSONObject();
            resultJSON.put("GUID", route.getId());
            resultJSON.put("name", route.getName());
            resultJSON.put("distance", "" + route.getDistance());
            resultJSON.put("ascent", "" + route.getAscent());
            resultJSON.put("descent", "" + route.getDescent());
            resultJSON.put("difficulty", "" + route.getDifficulty());
            resultJSON.put("memo", "");
            resultJSON.put("startAddress", "");
            resultJSON.put("endAddress", "");
            resultJSON.put("thumb", route.getPic_url() == null ? "" : route.getPic_url());

            JSONArray verticesArray = new JSONArray();
            if (latlng != null) {
                for (int i = 0; i < latlng.size(); i++) {
                    List<?> point = (List<?>) latlng.get(i);
                    JSONObject vertex = new JSONObject();
                    vertex.put("lat", String.valueOf(point.get(0)));
                    vertex.put("lng", String.valueOf(point.get(1)));
                    if (alt != null && i < alt.size()) {
                        vertex.put("alt", String.valueOf(alt.get(i)));
                    }
                    verticesArray.put(vertex);
                }
            }
            resultJSON.put("vertices", verticesArray);

            resultJSON.put("instructions", new JSONArray());
            resultJSON.put("signs", new JSONArray());
            resultJSON.put("points", new JSONArray());

            resultJSON.put("countBookmark", "0");
            resultJSON.put("countBiking", "0");
            resultJSON.put("countBiked", "0");
            resultJSON.put("behavior", "");
            resultJSON.put("countRecord", "0");

            // The route keeps its update time as local "yyyy-MM-dd HH:mm:ss"; the file uses the
            // zone-offset form. A route without a readable time is stamped now.
            long updateTime = -1;
            if (!TextUtils.isEmpty(route.getDatetimeUpdate())) {
                updateTime = Utils.stringDateToTime("yyyy-MM-dd HH:mm:ss", route.getDatetimeUpdate());
            }
            if (updateTime == -1) {
                updateTime = new Date().getTime();
            }
            resultJSON.put("updateDatetime", Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", updateTime));

            rootJSON.put("result", resultJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootJSON;
    }
}
