package com.teldarix.stravazpot.route.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.route.request.GetRouteRequest;
import com.teldarix.stravazpot.route.request.ListRoutesRequest;
import com.teldarix.stravazpot.route.rest.RouteRest;

/**
 * Api to retrieve routes
 */
public class RouteAPI extends StravaAPI {


    public RouteAPI(StravaConfig config) {
        super(config);
    }

    /**
     * @param id The identifier of the route.
     * @return The Request to retrieve single route service
     */
    public GetRouteRequest getRoute(long id) {
        // Builds a new request object on every call, handing it the RouteRest service and this API
        // instance.
        return new GetRouteRequest(id, getAPI(RouteRest.class), this);
    }

    /**
     * @param athleteId The identifier of the athlete.
     * @return The Request to list routes service
     */
    public ListRoutesRequest listRoutes(int athleteId) {
        // Same pattern as getRoute, with the athlete id as the only parameter.
        return new ListRoutesRequest(athleteId, getAPI(RouteRest.class), this);
    }

}
