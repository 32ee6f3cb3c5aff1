/*
 * Builds event REST endpoint URLs by appending an event path to one fixed base URL.
 */
package com.belleria.sportmanager.datamanager.http;

public class HttpParams {

    private static final String BASE_URL = "https://rest.belleria.com/workoutplus";

    public static String getEventMemberDataURL(String eventId){
        // For example, id 42 gives BASE_URL + "/events/42/userData"; the id is inserted without
        // URL encoding.
        return BASE_URL + String.format("/events/%s/userData",eventId);
    }

    public static String getEventParticipantsURL(String eventId){
        return BASE_URL + String.format("/events/%s/participants", eventId);
    }


}
