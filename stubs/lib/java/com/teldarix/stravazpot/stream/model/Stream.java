// Stand-in for StravaZpot's Stream (com.teldarix.stravazpot.stream.model). Data as Gson gives it: a latlng point is
// a List<Double> [lat, lng], an altitude a Double.
package com.teldarix.stravazpot.stream.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stream {

    private final StreamType type;
    private final List<Object> data = new ArrayList<>();

    public Stream(JSONObject json) throws JSONException {
        type = StreamType.of(json.getString("type"));
        JSONArray array = json.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONArray point = array.optJSONArray(i);
            if (point == null) {
                data.add(array.getDouble(i));
            } else {
                List<Double> values = new ArrayList<>();
                for (int j = 0; j < point.length(); j++) values.add(point.getDouble(j));
                data.add(values);
            }
        }
    }

    public StreamType getType() {
        return type;
    }

    public List<Object> getData() {
        return data;
    }
}
