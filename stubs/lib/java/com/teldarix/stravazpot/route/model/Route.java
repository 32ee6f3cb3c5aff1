// Stand-in for StravaZpot's Route (com.teldarix.stravazpot.route.model), read from the API's route JSON.
package com.teldarix.stravazpot.route.model;

import com.teldarix.stravazpot.common.model.Distance;
import com.teldarix.stravazpot.common.model.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Route {

    private final long id;
    private final String name;
    private final Distance distance;
    private final Distance elevationGain;
    private final Map map;
    private final long timestamp;

    public Route(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.optString("name");
        distance = new Distance((float) json.optDouble("distance", 0));
        elevationGain = new Distance((float) json.optDouble("elevation_gain", 0));
        JSONObject jsonMap = json.optJSONObject("map");
        map = new Map(jsonMap == null || jsonMap.isNull("summary_polyline") ? null : jsonMap.getString("summary_polyline"));
        timestamp = json.optLong("timestamp");
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Distance getDistance() {
        return distance;
    }

    public Distance getElevationGain() {
        return elevationGain;
    }

    public Map getMap() {
        return map;
    }

    /** Seconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }
}
