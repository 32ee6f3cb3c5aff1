/*
 * Event settings for the local rider: auth token, identity and slot index, event timing, the
 * route, and the server clock used for time alignment.
 */
package com.belleria.sportmanager.datamanager.team.route;

import com.belleria.sportmanager.datamanager.datamodel.RouteData;

public class EventRouteData {
    public String userToken = null;
    public long userID = -1;
    public int userIndex = -1;
    public String eventID = null;
    public long eventStartTimeMS = -1;
    public long eventEndTimeMS = -1;
    public RouteData routeData;
    public long serverTimeMS = -1;
}
