/*
 * Holds a route as index-aligned vertex lists (position, altitude, cumulative distance from the
 * first vertex) and maps a travelled distance to a point on the route. It does this by walking to
 * the vertices around that distance and interpolating linearly between them. addVertexPos builds
 * both the cumulative distances and totalDistM, and calculateDistOnRoute and the view-mode method
 * read totalDistM. Walks resume from a saved vertex index, kept per user in mockRouteIndexUserMap
 * or shared in mockRouteIndex, so successive calls are expected to pass non-decreasing distances.
 * An altitude must be added for every vertex before a walk reads it.
 */
package com.belleria.sportmanager.datamanager.datamodel;

import com.belleria.sportmanager.datamanager.math.GeographyMath;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteData {
    public String id;

    /**
     * Shared resume index for the mock-position methods; reset to 0 by resetModeRouteIndex or when
     * the view-mode distance wraps to a new lap.
     */
    private int mockRouteIndex = 0;
    private HashMap<Long, Integer> mockRouteIndexUserMap = new HashMap<>(); // <userID, mockIndexOfRoute>

    private ArrayList<LatLong> listVertexPos = new ArrayList<>();
    private ArrayList<Float> listVertexAltM = new ArrayList<>();
    private ArrayList<Float> listVertexDistM = new ArrayList<>();
    /**
     * Sum of segment lengths, updated only by addVertexPos.
     */
    private float totalDistM = 0;

    private boolean m_IsRouteFinish = false;

    private float m_CompletionRate = 0;
    private long m_CompleteTimeMS = -1;

    public RouteData() {
    }

    public void addVertexPos(double latitude_, double longitude_) {
        // The first vertex has no segment before it, so its cumulative distance is 0.
        if (listVertexPos.size() > 0) {
            LatLong startPos = listVertexPos.get(listVertexPos.size() - 1);
            totalDistM += (float) GeographyMath.getPosDist(startPos.latitude, startPos.longitude, latitude_, longitude_);
        }

        listVertexDistM.add(totalDistM);

        LatLong newPos = new LatLong(latitude_, longitude_);

        listVertexPos.add(newPos);
    }

    public void addVertexAltM(float altitude_) {
        listVertexAltM.add(altitude_);
    }

    /**
     * Appends to the same cumulative list but leaves totalDistM and listVertexPos unchanged;
     * filling the list through both this and addVertexPos breaks its index alignment with the
     * position list.
     */
    public void addVertexDistM(float disM){
        listVertexDistM.add(disM);
    }

    /**
     * Reads the last cumulative entry; throws IndexOutOfBoundsException on an empty route.
     */
    public float getTotalDisM(){
        return listVertexDistM.get(listVertexDistM.size()-1);
    }

    public ArrayList<LatLong> getVertexPosList() {
        return this.listVertexPos;
    }

    public ArrayList<Float> getVertexAltMList() {
        return this.listVertexAltM;
    }

    public ArrayList<Float> getVertexDistM() {
        return this.listVertexDistM;
    }

    public void setRouteStatus(boolean isFinish_) {
        m_IsRouteFinish = isFinish_;
    }

    public void setCompleteRouteTime(long timeMS_) {
        m_CompleteTimeMS = timeMS_;
    }

    /**
     * True once the shared walk has saved the final vertex as its index.
     */
    public boolean isLastMockIndex() {
        return mockRouteIndex == listVertexDistM.size() - 1;
    }

    public void resetModeRouteIndex() {
        mockRouteIndex = 0;
    }

    public boolean isRouteFinish() {
        return m_IsRouteFinish;
    }

    public LatLong getLastLatLong() {
        if (listVertexPos.size() == 0) {
            return null;
        } else {
            return listVertexPos.get(listVertexPos.size() - 1);
        }
    }

    public long getCompleteTimeMS() {
        return m_CompleteTimeMS;
    }

    public float getCompletionRate() {
        return m_CompletionRate;
    }

    /**
     * Percent of the route covered, capped at 100: 2500 m on a 10000 m route gives 25, and 12000 m
     * gives 100.
     */
    public float calculateCompletionRate(float tripDistM_) {
        float tmpRate = ((tripDistM_ / getTotalDisM()) * 100f);

        if (tmpRate >= 100f) {
            m_CompletionRate = 100f;
        } else {
            m_CompletionRate = tmpRate;
        }

        return m_CompletionRate;
    }

    /**
     * Folds a distance onto a looped route: on a 1000 m route, 2500 gives 500. An input exactly
     * equal to the total returns the total instead of 0, and a zero-length route returns 0.
     */
    public float calculateDistOnRoute(float inputDistM_) {
        if (totalDistM <= 0.f) {
            return 0.f;
        }
        if (inputDistM_ == totalDistM) {
            return totalDistM;
        }
        return inputDistM_ % totalDistM;
    }

    public LatLong calculateUserTripDist(int userID, double gouDis) {
        return calculateUserTripDist(Long.valueOf(userID), gouDis);
    }

    /**
     * Walks from the user's saved index (0 for a new user), saving each vertex at or before
     * gouDis, and stops at the first vertex beyond it to interpolate. With cumulative distances
     * [0, 100, 250] and gouDis 180 it saves index 1 and returns the point 80 m along the segment
     * from vertex 1 to vertex 2. Past the end it returns the last vertex; on an empty route it
     * returns null.
     */
    public LatLong calculateUserTripDist(Long userID, double gouDis) {
        int idx;
        if (mockRouteIndexUserMap.get(userID) == null) {
            idx = 0;
        } else {
            idx = mockRouteIndexUserMap.get(userID);
        }
        LatLong returnLatlong = null;
        while (idx < listVertexDistM.size()) {
            // At index 0, a vertex beyond gouDis would make idx - 1 equal -1, so gouDis must be
            // non-negative when the first cumulative entry is 0.
            if (listVertexDistM.get(idx) > gouDis) {
                returnLatlong = getPosByDistRatio(
                        (double) (gouDis - listVertexDistM.get(idx - 1)),
                        listVertexPos.get(idx - 1), listVertexPos.get(idx));
                returnLatlong.altitude = getAltByDistRatio(listVertexAltM.get(idx - 1), listVertexAltM.get(idx),
                        (gouDis - listVertexDistM.get(idx - 1)), listVertexPos.get(idx - 1),
                        listVertexPos.get(idx));
                break;
            } else if (listVertexDistM.get(idx).floatValue() == gouDis) {
                returnLatlong = new LatLong(listVertexPos.get(idx).latitude, listVertexPos.get(idx).longitude);
                returnLatlong.altitude = listVertexAltM.get(idx);
                mockRouteIndexUserMap.put(userID, idx);
                break;
            } else {
                returnLatlong = new LatLong(listVertexPos.get(idx).latitude, listVertexPos.get(idx).longitude);
                returnLatlong.altitude = listVertexAltM.get(idx);
                mockRouteIndexUserMap.put(userID, idx);
            }
            idx++;
        }
        return returnLatlong;
    }

    /**
     * Wraps gouDis around the loop, so 2300 on a 1000 m route becomes 300. If the saved index
     * already lies past that point, a new lap has begun and the walk restarts from vertex 0.
     * Returns null for a zero-length route.
     */
    public ArrayList<LatLong> calculateMockPosOnRouteByViewMode(double gouDis) {
        if (totalDistM == 0.f) {
            return null;
        }
        float wrappedDis = (float) gouDis % totalDistM;
        if (listVertexDistM.get(mockRouteIndex) > wrappedDis) {
            mockRouteIndex = 0;
        }
        return calculateMockPosOnRouteByTripDist(wrappedDis);
    }

    /**
     * Returns every vertex passed from the shared index up to gouDis, followed by the interpolated
     * end point, so the caller gets the path covered since the last call. The shared index moves
     * to the last vertex reached at or before gouDis.
     */
    public ArrayList<LatLong> calculateMockPosOnRouteByTripDist(double gouDis) {
        if (listVertexPos == null || listVertexDistM == null) {
            return null;
        }
        ArrayList<LatLong> returnLatlong = new ArrayList<>();

        int idx = mockRouteIndex;
        while (idx < listVertexDistM.size()) {
            if (listVertexDistM.get(idx) > gouDis) {
                LatLong latlong = getPosByDistRatio(
                        (double) (gouDis - listVertexDistM.get(idx - 1)),
                        listVertexPos.get(idx - 1),
                        listVertexPos.get(idx));
                latlong.altitude = getAltByDistRatio(listVertexAltM.get(idx - 1), listVertexAltM.get(idx),
                        gouDis - listVertexDistM.get(idx - 1),
                        listVertexPos.get(idx - 1),
                        listVertexPos.get(idx));
                returnLatlong.add(latlong);
                break;
            } else if (listVertexDistM.get(idx).floatValue() == gouDis) {
                LatLong latlong = new LatLong(listVertexPos.get(idx).latitude, listVertexPos.get(idx).longitude);
                latlong.altitude = listVertexAltM.get(idx);
                returnLatlong.add(latlong);
                mockRouteIndex = idx;
                break;
            } else {
                LatLong latlong = new LatLong(listVertexPos.get(idx).latitude, listVertexPos.get(idx).longitude);
                latlong.altitude = listVertexAltM.get(idx);
                returnLatlong.add(latlong);
                mockRouteIndex = idx;
            }
            idx++;
        }
        return returnLatlong;
    }


    /**
     * Interpolates the coordinates linearly, using dis over the segment length from
     * GeographyMath.getPosDist as the ratio: a 200 m segment with dis 50 gives 0.25. Identical
     * endpoints return the end point, which also avoids dividing by a zero length.
     */
    private LatLong getPosByDistRatio(double dis, LatLong posStart, LatLong posEnd) {
        double slon = posStart.latitude;
        double slat = posStart.longitude;
        double elon = posEnd.latitude;
        double elat = posEnd.longitude;

        if (slon == elon && slat == elat) {
            return new LatLong(elon, elat);
        } else {
            double ratio = (double) (dis / GeographyMath.getPosDist(slon, slat, elon, elat));
            double x = slon + (elon - slon) * ratio;
            double y = slat + (elat - slat) * ratio;
            return new LatLong(x, y);
        }
    }


    /**
     * Applies the same distance ratio to altitude: 10 m to 30 m at ratio 0.25 gives 15 m.
     * Identical endpoints return altStart.
     */
    public Float getAltByDistRatio(Float altStart, Float altEnd, double dis, LatLong posStart, LatLong posEnd) {
        double slon = posStart.latitude;
        double slat = posStart.longitude;
        double elon = posEnd.latitude;
        double elat = posEnd.longitude;

        if (slon == elon && slat == elat) {
            return altStart;
        } else {
            Double ratio = (double) (dis / GeographyMath.getPosDist(slon, slat, elon, elat));
            Double y = altStart + (altEnd - altStart) * ratio;
            return y.floatValue();
        }
    }
}
