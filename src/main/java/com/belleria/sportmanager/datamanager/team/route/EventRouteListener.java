/*
 * Callbacks for a team route event, with empty defaults so subclasses override only what they
 * need.
 */
package com.belleria.sportmanager.datamanager.team.route;

import java.util.HashMap;

public abstract class EventRouteListener {
    public void eventTimesUp() {

    }

    public void memberCallback(HashMap<Long, EventMemberData> eventMemberDatas) {

    }
}
