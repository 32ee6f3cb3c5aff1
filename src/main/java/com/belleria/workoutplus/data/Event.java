/*
 * Carries one event of type route or workout: its name, texts, content link, owner, joined flag,
 * status, server code and time window. It mostly just stores values. Only the two datetime setters
 * do work: they parse the timestamp string into milliseconds so the string and millisecond fields
 * stay paired. id and type are fixed by the constructor and have no setters.
 */
package com.belleria.workoutplus.data;

import com.belleria.workoutplus.common.Utils;

import java.io.Serializable;

public class Event implements Serializable {

    public enum EventType {
        route,
        workout
    }

    public enum EventStatus {
        y,
        s,
        e,
        c
    }

    private String id;
    /**
     * The route default is always replaced, since the only constructor assigns type from its
     * argument.
     */
    private EventType type = EventType.route;
    private String content;
    private String content_id;
    /**
     * 名稱;
     */
    private String name;
    /**
     * 內容;
     */
    private String description;
    /**
     * 是否參加;
     */
    private boolean bIsJoind = false;
    /**
     * 狀態
     */
    private EventStatus status = EventStatus.y;
    /**
     * 開始時間(字串);
     */
    private String start_DATETIME;
    /**
     * 開始時間(毫秒);
     */
    private long start_DATETIMEInMillis;
    /**
     * 結束時間(字串);
     */
    private String end_DATETIME;
    /**
     * 結束時間(毫秒);
     */
    private long end_DATETIMEInMillis;
    /**
     * 伺服器回傳的Code;
     */
    private int serverCode;
    /**
     * Owner id and name are set separately, and neither setter checks that they match.
     */
    private int ownerId;
    private String ownerName;
    /**
     * 伺服器時間(毫秒);
     */
    private long serverTimeMS = -1;
    /**
     * 本地時間(毫秒);
     */
    private long localTimeMS = -1;


    public Event(String id, EventType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public EventType getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public String getContent_id() {
        return content_id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setStart_DATETIME(String start_DATETIME) {
        this.start_DATETIME = start_DATETIME;
        // Parses with pattern yyyy-MM-dd'T'HH:mm:ssZ, whose Z takes a numeric offset such as
        // +0800. Setting the string here is the only way the millisecond copy gets updated.
        start_DATETIMEInMillis = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", start_DATETIME);
    }

    public String getStart_DATETIME() {
        return start_DATETIME;
    }

    public long getStart_DATETIMEInMillis() {
        return start_DATETIMEInMillis;
    }

    public void setEnd_DATETIME(String end_DATETIME) {
        this.end_DATETIME = end_DATETIME;
        // Same pattern and pairing as the start time, so the end string and end milliseconds
        // change together.
        end_DATETIMEInMillis = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", end_DATETIME);
    }

    public String getEnd_DATETIME() {
        return end_DATETIME;
    }

    public long getEnd_DATETIMEInMillis() {
        return end_DATETIMEInMillis;
    }

    public void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }

    public int getServerCode() {
        return serverCode;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setIsJoind(boolean bIsJoind) {
        this.bIsJoind = bIsJoind;
    }

    public boolean getIsJoind() {
        return bIsJoind;
    }

    /**
     * Both time fields hold -1 until a setter is called, which lets callers tell an unset time
     * from a real one.
     */
    public void setServerTimeMS(long serverTimeMS) {
        this.serverTimeMS = serverTimeMS;
    }

    public long getServerTimeMS() {
        return serverTimeMS;
    }

    public void setLocalTimeMS(long localTimeMS) {
        this.localTimeMS = localTimeMS;
    }

    public long getLocalTimeMS() {
        return localTimeMS;
    }

    /**
     * The setter is named setEventStatus but its getter is getStatus, and both use the same status
     * field.
     */
    public void setEventStatus(EventStatus status) {
        this.status = status;
    }

    public EventStatus getStatus() {
        return status;
    }
}
