/*
 * Base class with an empty default, so subclasses override only what they need; EventPrepare calls
 * it on its handler thread with the shared member map.
 */
package com.belleria.sportmanager.datamanager.team.prepare;

import com.belleria.sportmanager.datamanager.team.route.EventMemberData;

import java.util.HashMap;

public abstract class EventPrepareListener {
    public void memberCallback(HashMap<Long, EventMemberData> map){}
}
