/*
 * Orders event members so that the one with the least remaining route distance comes first. Ties
 * are broken by the smaller completion time. Only the sign of each float difference is used. A NaN
 * difference fails both tests and falls through to the next key, so two entries that are NaN on
 * both keys compare equal.
 */
package com.belleria.workoutplus.common;

import com.belleria.sportmanager.datamanager.team.route.EventMemberData;

import java.util.Comparator;

public class EventMemberDataComparator implements Comparator<EventMemberData> {
    @Override
    public int compare(EventMemberData o1, EventMemberData o2) {

        float remainDistOnRoute1 = getRemainDist(o1);
        float remainDistOnRoute2 = getRemainDist(o2);

        float completeTimeMS1 = getCompleteTimeMS(o1);
        float completeTimeMS2 = getCompleteTimeMS(o2);

        float w = remainDistOnRoute1 - remainDistOnRoute2;
        if (w > 0) {
            return 1;
        }
        if (w < 0) {
            return -1;
        }

        w = completeTimeMS1 - completeTimeMS2;
        if (w > 0) {
            return 1;
        }
        if (w < 0) {
            return -1;
        }

        return 0;
    }

    float getRemainDist(EventMemberData o1) {
        return o1.remainDistOnRoute;
    }

    float getComplete(EventMemberData o1) {
        // Maps a completed member to 0 and any other member to 1.
        return o1.isComplete() ? 0 : 1;
    }

    float getCompleteTimeMS(EventMemberData o1) {
        return o1.completeTimeMS;
    }
}
