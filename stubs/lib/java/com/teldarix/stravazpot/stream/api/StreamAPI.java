// Stand-in for StravaZpot's StreamAPI (com.teldarix.stravazpot.stream.api).
package com.teldarix.stravazpot.stream.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.stream.request.GetRouteStreamsRequest;
import com.teldarix.stravazpot.stream.rest.StreamRest;

public class StreamAPI extends StravaAPI {

    public StreamAPI(StravaConfig config) {
        super(config);
    }

    public GetRouteStreamsRequest getRouteStreams(long routeID) {
        return new GetRouteStreamsRequest(routeID, getAPI(StreamRest.class), this);
    }
}
