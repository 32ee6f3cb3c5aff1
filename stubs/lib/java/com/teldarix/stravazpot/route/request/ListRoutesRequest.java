// Stand-in for StravaZpot's ListRoutesRequest (com.teldarix.stravazpot.route.request): GET /athletes/{id}/routes.
package com.teldarix.stravazpot.route.request;

import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.model.Route;
import com.teldarix.stravazpot.route.rest.RouteRest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListRoutesRequest {

    private final int athleteID;
    private final RouteRest restService;

    public ListRoutesRequest(int athleteID, RouteRest restService, RouteAPI api) {
        this.athleteID = athleteID;
        this.restService = restService;
    }

    public List<Route> execute() {
        String body = restService.listRoutes(athleteID);
        try {
            JSONArray array = new JSONArray(body);
            List<Route> routes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) routes.add(new Route(array.getJSONObject(i)));
            return routes;
        } catch (JSONException e) {
            throw new StravaAPIException(body, e);
        }
    }
}
