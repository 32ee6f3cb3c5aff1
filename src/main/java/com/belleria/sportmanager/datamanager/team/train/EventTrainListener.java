/*
 * Receives team member updates; memberCallback does nothing unless a subclass overrides it.
 */
package com.belleria.sportmanager.datamanager.team.train;

import com.belleria.sportmanager.datamanager.team.route.EventMemberData;

import java.util.HashMap;

public abstract class EventTrainListener {
    public void memberCallback(HashMap<Long, EventMemberData> eventMemberDataMap){}
}
