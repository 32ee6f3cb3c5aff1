/*
 * Holds one party's login state, last sync time, three feature switches and a list of detail
 * records in a serializable form. The switches depend on login: logging out turns all three off.
 */
package com.belleria.workoutplus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PartyData implements Serializable {
    private int id;
    private String partyName;
    private boolean loginStatus = false;
    /**
     * Boxed and starting at 0, so the getter returns 0 rather than null until it is set.
     */
    private Long lastSyncTime = 0L;
    private boolean isAutoUpload = false;
    private boolean isGetRoute = false;
    private boolean isGetCourse = false;

    private List<PartyData_Detail> detailList = new ArrayList<>();

    public String getPartyName() {
        return partyName;
    }
    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public boolean isLoginStatus() {
        return loginStatus;
    }
    /**
     * Logging in (true) leaves the switches as they were, so after a logout they must be set again
     * if needed.
     */
    public void setLoginStatus(boolean loginStatus) {
        this.loginStatus = loginStatus;
        if (!loginStatus) {
            isAutoUpload = false;
            isGetRoute = false;
            isGetCourse = false;
        }
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }
    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isAutoUpload() {
        return isAutoUpload;
    }
    public void setAutoUpload(boolean isAutoUpload) {
        this.isAutoUpload = isAutoUpload;
    }

    public boolean isGetRoute() {
        return isGetRoute;
    }
    public void setGetRoute(boolean isGetRoute) {
        this.isGetRoute = isGetRoute;
    }

    public boolean isGetCourse() {
        return isGetCourse;
    }
    public void setGetCourse(boolean isGetCourse) {
        this.isGetCourse = isGetCourse;
    }

    public List<PartyData_Detail> getDetailList() {
        return detailList;
    }
    /**
     * Stores the given list itself, not a copy; passing null makes getDetailList return null.
     */
    public void setDetailList(List<PartyData_Detail> detailList) {
        this.detailList = detailList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
