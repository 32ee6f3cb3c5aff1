/*
 * Plain holder for the session values EventPrepare.setData reads; -1 and null mark unset.
 */
package com.belleria.sportmanager.datamanager.team.prepare;

public class EventPrepareData {
    public String userToken=null;
    public long userID=-1;
    public int userIndex = -1;
    public String eventID=null;
    public long serverTimeMS=-1;
}
