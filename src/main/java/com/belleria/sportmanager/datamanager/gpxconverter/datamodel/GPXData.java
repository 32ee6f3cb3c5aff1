/*
 * Builds one route from a parsed GPX document. The parser feeds it each finished track through
 * setVertext and each waypoint through addGpxWaypoint. generateAscentDescent must then run before
 * generateDistance, because the difficulty rating uses the ascent. The public totals and the two
 * sign arrays are the results that GPXOutputData and the route JSON read.
 */
package com.belleria.sportmanager.datamanager.gpxconverter.datamodel;

import android.text.TextUtils;

import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.gpxconverter.dataparser.GPXTrackParser;
import com.belleria.sportmanager.datamanager.gpxconverter.dataparser.GPXWaypointParser;
import com.belleria.sportmanager.datamanager.gpxconverter.dataparser.GpxWaypointSrcType;
import com.belleria.sportmanager.datamanager.math.GeographyMath;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One GPX document turned into a route: the points of all its tracks in document order, the
 * waypoints, and the totals derived from them. The GUID is "GPX_" plus the parse time in ms.
 */
public class GPXData {

    /**
     * Taken when the object is created, not when the route is written.
     */
    public String m_RouteGUID = "GPX_" + System.currentTimeMillis();
    public double m_RouteDistance = 0;
    public double m_Ascent = 0;
    public double m_Descent = 0;
    public int m_Difficulty = 0;
    /**
     * Both arrays are replaced on each generateDistance call, so they are empty until it runs.
     */
    public JSONArray m_TurnByTurnJSONArray = new JSONArray();
    public JSONArray m_SmartSignJSONArray = new JSONArray();

    private String m_RouteName = "";
    /**
     * The three lists grow together in setVertext. The elevations feed generateAscentDescent and
     * the positions feed generateDistance.
     */
    private JSONArray m_VertexJSONArray = new JSONArray();
    private ArrayList<LatLong> m_VertexList = new ArrayList<>();
    private ArrayList<Float> m_EleList = new ArrayList<>();
    private ArrayList<GPXWaypointParser> m_WaypointList = new ArrayList<>();

    /**
     * The name of the first track that has one.
     */
    public String getRouteName() {
        return m_RouteName;
    }

    public JSONArray getVertexJSONArray() {
        return m_VertexJSONArray;
    }

    public void addGpxWaypoint(GPXWaypointParser waypoint) {
        m_WaypointList.add(waypoint);
    }

    /**
     * Appends the points of one finished track.
     */
    public void setVertext(GPXTrackParser track) {
        // Only the first named track sets the route name; later track names are ignored.
        if (TextUtils.isEmpty(m_RouteName)) {
            m_RouteName = track.getRouteName();
        }
        JSONArray vertices = track.getVertexJSON();
        for (int i = 0; i < vertices.length(); i++) {
            // Points are appended, so several tracks form one flat line. generateDistance then
            // also counts the gap from one track's last point to the next track's first.
            m_VertexJSONArray.put(vertices.opt(i));
        }
        m_VertexList.addAll(track.getRouteVertexList());
        m_EleList.addAll(track.getRouteEleList());
    }

    public void generateAscentDescent() {
        m_Ascent = 0;
        m_Descent = 0;
        // Fewer than two points leave both totals at 0. For example, elevations 100, 105, 103 and
        // 110 give ascent 5 + 7 = 12 and descent 2. A zero step goes to the descent branch and
        // adds nothing.
        for (int i = 1; i < m_EleList.size(); i++) {
            float diff = m_EleList.get(i) - m_EleList.get(i - 1);
            if (diff > 0) {
                m_Ascent += diff;
            } else {
                m_Descent -= diff;
            }
        }
    }

    /**
     * Sums the route length in metres, rates its difficulty from length and ascent (so it runs
     * after generateAscentDescent) and places every waypoint at its distance along the route.
     */
    public void generateDistance() {
        // Holds the cumulative distance at each vertex, parallel to m_VertexList. For example,
        // three points 100 m apart give 0, 100 and 200.
        ArrayList<Float> vertexDistList = new ArrayList<>();
        m_RouteDistance = 0;
        for (int i = 0; i < m_VertexList.size(); i++) {
            if (i > 0) {
                LatLong a = m_VertexList.get(i - 1);
                LatLong b = m_VertexList.get(i);
                m_RouteDistance += GeographyMath.getPosDist(a.latitude, a.longitude, b.latitude, b.longitude);
            }
            vertexDistList.add((float) m_RouteDistance);
        }
        m_Difficulty = GeographyMath.calculateLevel(m_RouteDistance, m_Ascent);

        m_TurnByTurnJSONArray = new JSONArray();
        m_SmartSignJSONArray = new JSONArray();
        for (GPXWaypointParser waypoint : m_WaypointList) {
            try {
                JSONObject sign = new JSONObject();
                sign.put("lat", waypoint.getLatStr());
                sign.put("lng", waypoint.getLngStr());
                sign.put("name", waypoint.getName());
                sign.put("desc", waypoint.getDesc());
                sign.put("type", waypoint.getType());
                sign.put("link", waypoint.getLink());
                // The distance is stored as a string, like the coordinates.
                sign.put("distance", "" + GeographyMath.CalculateSignDistOnRoute(m_VertexList, vertexDistList, waypoint.getLatLng()));
                // A turn-by-turn waypoint goes to the turn-by-turn array; every other type goes to
                // the smart-sign array.
                if (waypoint.getWaypointType() == GpxWaypointSrcType.turnByTurn) {
                    m_TurnByTurnJSONArray.put(sign);
                } else {
                    m_SmartSignJSONArray.put(sign);
                }
            } catch (Exception e) {
                // A waypoint that fails here is left out of both arrays; the remaining waypoints
                // are still processed.
                e.printStackTrace();
            }
        }
    }
}
