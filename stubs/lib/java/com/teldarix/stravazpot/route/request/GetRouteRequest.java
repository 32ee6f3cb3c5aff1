// Stand-in for StravaZpot's GetRouteRequest (com.teldarix.stravazpot.route.request): GET /routes/{id}.
package com.teldarix.stravazpot.route.request;

import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.model.Route;
import com.teldarix.stravazpot.route.rest.RouteRest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRouteRequest {

    private final long routeID;
    private final RouteRest restService;

    public GetRouteRequest(long routeID, RouteRest restService, RouteAPI api) {
        this.routeID = routeID;
        this.restService = restService;
    }

    public Route execute() {
        String body = restService.getRoute(routeID);
        try {
            return new Route(new JSONObject(body));
        } catch (JSONException e) {
            throw new StravaAPIException(body, e);
        }
    }
}
