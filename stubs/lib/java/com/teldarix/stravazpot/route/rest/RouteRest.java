// Stand-in for StravaZpot's RouteRest (com.teldarix.stravazpot.route.rest): the route calls, answering raw JSON.
package com.teldarix.stravazpot.route.rest;

public interface RouteRest {
    String getRoute(long routeID);

    String listRoutes(int athleteID);
}
