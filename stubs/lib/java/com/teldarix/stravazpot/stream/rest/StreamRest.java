// Stand-in for StravaZpot's StreamRest (com.teldarix.stravazpot.stream.rest): the stream calls, answering raw JSON.
package com.teldarix.stravazpot.stream.rest;

public interface StreamRest {
    String getRouteStreams(long routeID);
}
