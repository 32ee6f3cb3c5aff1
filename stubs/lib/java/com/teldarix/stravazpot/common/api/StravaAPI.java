// Stand-in for StravaZpot's StravaAPI (com.teldarix.stravazpot.common.api): base of the *API classes, handing
// out the REST service their requests call.
package com.teldarix.stravazpot.common.api;

public abstract class StravaAPI {

    private final StravaService service;

    protected StravaAPI(StravaConfig config) {
        service = new StravaService(config);
    }

    /** The service behind every *Rest interface. */
    protected <T> T getAPI(Class<T> restClass) {
        return restClass.cast(service);
    }
}
