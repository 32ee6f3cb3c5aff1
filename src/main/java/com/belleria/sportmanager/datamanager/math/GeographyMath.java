/*
 * Measures and locates positions on a route given as latitude/longitude vertices with cumulative
 * vertex distances. Distances come from a haversine formula in metres. A point is placed on a
 * segment by projecting it in plain degree coordinates and then measuring the result with that
 * formula. The sign lookup repeats this for every segment and keeps the closest one. A separate
 * score turns route length and climb into a difficulty level from 1 to 5.
 */
package com.belleria.sportmanager.datamanager.math;

import com.belleria.sportmanager.datamanager.datamodel.LatLong;

import java.util.ArrayList;

public class GeographyMath {
    public static double deg2rad(double degrees) {
        return degrees * (Math.PI / 180d);
    }

    /**
     * Returns metres on a sphere of radius 6378137 m, rounded to 4 decimals; NaN inputs or
     * identical points give 0.
     */
    public static double getPosDist(double lat1, double lon1, double lat2, double lon2) {

        if (Double.isNaN(lat1) || Double.isNaN(lon1) || Double.isNaN(lat2) || Double.isNaN(lon2))
            return 0;

        if (lat1 == lat2 && lon1 == lon2)
            return 0;

        // haversine formula
        double EARTH_RADIUS_M = 6378137;
        // Both values are differences in radians, as the haversine terms need.
        double averageLatR = deg2rad(lat1) - deg2rad(lat2);
        double averageLonR = deg2rad(lon1) - deg2rad(lon2);
        double verNS = EARTH_RADIUS_M * (2 * Math.asin(Math.sqrt(Math.pow(Math.sin(averageLatR/2), 2) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.pow(Math.sin(averageLonR/2), 2))));
        verNS = (double)(Math.round(verNS*10000))/10000;
        if (Double.isNaN(verNS))
            verNS = 0;
        return verNS;
    }

    public static int calculateLevel(double dist, double climb) {
        // calculate route difficulty according to distance and elevation gain
        if (dist == 0)
            return 0;

        // d is the climb as a percent of distance, and rank is d to the power 1.5 times climb /
        // 100. Example: 10000 m with 500 m of climb gives d = 5 and rank ≈ 11.18 × 5 ≈ 55.9, which
        // is level 3.
        double d = climb * 100 / dist; // slope
        double rank = (d * Math.sqrt(d)) * climb / 100; // rank

        if (rank < 20)
            return 1;
        else if (rank < 50)
            return 2;
        else if (rank < 120)
            return 3;
        else if (rank < 200)
            return 4;
        else
            return 5;
    }

    /**
     * Projection result: distance runs from the point to its nearest segment point, distanceFrom
     * from the segment start to that point, x3 is that point, and r2 is the unclamped ratio along
     * the segment (0 at the start, 1 at the end).
     */
    public static class Projection {
        public double distance;
        public double distanceFrom;
        public LatLong x3;
        public double r2;
        public Projection(double distance,double distanceFrom,LatLong x3,double r2) {
            this.distance = distance;
            this.distanceFrom = distanceFrom;
            this.x3 = x3;
            this.r2 = r2;
        }
    }

    /**
     * The projection uses raw longitude and latitude as a flat plane, and only the resulting
     * lengths use getPosDist. Example: start (lon 0, lat 0), end (lon 2, lat 0) and point (lon 1,
     * lat 1) give dot 2, len_sq 4 and ratio 0.5, so the nearest point is (lon 1, lat 0).
     */
    public static Projection minDistanceFromStart(LatLong point, LatLong start, LatLong end) {
        double x = point.longitude;
        double y = point.latitude;

        double x1 = start.longitude;
        double y1 = start.latitude;
        double x2 = end.longitude;
        double y2 = end.latitude;

        // no line segment, if start and end are the same
        if (x1 == x2 && y1 == y2)
            return new Projection(getPosDist(y1,x1,y,x),0,new LatLong(y1,x1),0);

        double A = x - x1;
        double B = y - y1;
        double C = x2 - x1;
        double D = y2 - y1;

        double dot = A * C + B * D;
        double len_sq = C * C + D * D;
        double distanceFrom;
        double distance;
        double ratio;

        ratio = dot / len_sq;

        double xx, yy;

        if (ratio < 0) {
            xx = x1;
            yy = y1;
            distanceFrom = 0;
            distance = getPosDist(y, x, yy, xx);
        }
        else if (ratio > 1) {
            xx = x2;
            yy = y2;
            distance = getPosDist(y, x, yy, xx);
            distanceFrom = getPosDist(y1, x1, yy, xx);
        }
        else {
            xx = x1 + ratio * C;
            yy = y1 + ratio * D;
            distanceFrom = getPosDist(y1, x1, yy, xx);
            distance = getPosDist(yy, xx, y, x);
        }

        return new Projection(distance,distanceFrom,new LatLong(yy,xx),ratio);
    }

    public static double CalculateSignDistOnRoute(ArrayList<LatLong> aRouteVertexPosList,
                                                  ArrayList<Float> aVertexDistList,
                                                  LatLong aSignPos)
    {
        if(aSignPos == null || aRouteVertexPosList == null || aVertexDistList == null) return 0;

        double lSignDist = 0;

        int lMinIndex = 0;
        double lMindistanceFrom = 0;
        double lMinDistance = 0;

        // Keeps the segment whose nearest point is closest; the first segment is taken
        // unconditionally and ties keep the earlier one. A point past a segment's end is credited
        // to the next vertex with no offset.
        for(int p = 0;p<aRouteVertexPosList.size() - 1;p++) {
            GeographyMath.Projection lProjection = GeographyMath.minDistanceFromStart(aSignPos,aRouteVertexPosList.get(p+0),aRouteVertexPosList.get(p+1));
            if(lProjection != null) {
                if(p == 0 || lProjection.distance < lMinDistance) {
                    if(lProjection.r2 >= 0 && lProjection.r2 <= 1) {
                        lMindistanceFrom = lProjection.distanceFrom;
                        lMinDistance = lProjection.distance;
                        lMinIndex = p + 0;
                    }
                    else if(lProjection.r2 < 0) { // start
                        lMindistanceFrom = 0;
                        lMinDistance = lProjection.distance;
                        lMinIndex = p + 0;
                    }
                    else if(lProjection.r2 > 1) { // end
                        lMindistanceFrom = 0;
                        lMinDistance = lProjection.distance;
                        lMinIndex = p + 1;
                    }
                }
            }
        }

        // With fewer than two vertices the loop does not run, and the result is the first vertex
        // distance if one exists.
        if(aVertexDistList.size() == 0) return 0;

        // The result is the chosen vertex's cumulative distance plus the offset along its segment.
        lSignDist = aVertexDistList.get(lMinIndex) + lMindistanceFrom;

        return lSignDist;
    }
}
