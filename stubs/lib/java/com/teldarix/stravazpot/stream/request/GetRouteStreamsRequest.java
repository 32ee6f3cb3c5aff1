// Stand-in for StravaZpot's GetRouteStreamsRequest (com.teldarix.stravazpot.stream.request): GET
// /routes/{id}/streams; streams of types StreamType does not list are left out.
package com.teldarix.stravazpot.stream.request;

import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.rest.StreamRest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetRouteStreamsRequest {

    private final long routeID;
    private final StreamRest restService;

    public GetRouteStreamsRequest(long routeID, StreamRest restService, StreamAPI api) {
        this.routeID = routeID;
        this.restService = restService;
    }

    public List<Stream> execute() {
        String body = restService.getRouteStreams(routeID);
        try {
            JSONArray array = new JSONArray(body);
            List<Stream> streams = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Stream stream = new Stream(array.getJSONObject(i));
                if (stream.getType() != null) streams.add(stream);
            }
            return streams;
        } catch (JSONException e) {
            throw new StravaAPIException(body, e);
        }
    }
}
