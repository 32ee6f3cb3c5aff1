/*
 * Holds the settings for one team training event: the user's token and identity, the event ID and
 * start time, the server time and the workout.
 */
package com.belleria.sportmanager.datamanager.team.train;

import com.belleria.sportmanager.training.Item;

public class EventTrainData {
    public String userToken;    // http authorization
    public long userID;
    public int userIndex;

    public String eventID;
    public long eventStartTimeMS;

    public long serverTimeMS;

    public Item trainItem;
    /**
     * A value of -1 or null marks a field as not set yet.
     */
    public EventTrainData() {
        userToken = null;
        userID = -1;
        userIndex = -1;

        eventID = null;
        eventStartTimeMS = -1;

        serverTimeMS = -1;

        trainItem = null;

    }
}
