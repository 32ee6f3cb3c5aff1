package com.belleria.workoutplus.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the app's route-JSON form (see MyRouteJSONMaker).
 */
public class MyRouteJSONParser {

    public MyRouteJSONParser() {
    }

    /**
     * Returns the points of result.vertices in order, each as a map of "lat", "lng" and "alt"
     * text. A key the vertex lacks is left out of its map. Throws when the JSON has no
     * result.vertices array.
     */
    public List<HashMap<String, String>> parseVertices(JSONObject jObject) throws JSONException {
        List<HashMap<String, String>> vertices = new ArrayList<>();

        JSONArray jVertices = jObject.getJSONObject("result").getJSONArray("vertices");
        for (int i = 0; i < jVertices.length(); i++) {
            JSONObject jVertex = jVertices.getJSONObject(i);
            HashMap<String, String> vertex = new HashMap<>();
            putIfPresent(vertex, jVertex, "lat");
            putIfPresent(vertex, jVertex, "lng");
            putIfPresent(vertex, jVertex, "alt");
            vertices.add(vertex);
        }
        return vertices;
    }

    private static void putIfPresent(HashMap<String, String> vertex, JSONObject jVertex, String key) throws JSONException {
        if (jVertex.has(key)) {
            vertex.put(key, jVertex.getString(key));
        }
    }
}
