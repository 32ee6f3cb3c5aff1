/*
 * Holds one session of a workout plan and derives values as fields are set: the datetime string
 * becomes epoch millis, the items JSON becomes TopicItems, and a numeric yyyyMMdd start value
 * becomes a day of the month. Setters read fields set earlier, so setId and setDataId must come
 * before setItems, and setWeek and setDay must come before setMonDay. Derived values are not
 * recomputed when their inputs change later.
 */
package com.belleria.workoutplus.data;

import android.util.Log;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topics implements Serializable {

    public static final String TAG = Topics.class.getSimpleName();

    private static final long serialVersionUID = 2L;
    private long id;
    private String workoutDatetime;
    private long workoutDatetimeInMillis;
    private int week;
    private int day;
    private String title;
    private int level;
    private String items;
    /**
     * Starts empty and setItems appends to it without clearing, so a second setItems call adds the
     * same items again.
     */
    private List<TopicItems> topicItemsList = new ArrayList<TopicItems>();
    private String dataId;
    private int monDay;
    public Topics()
    {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWorkoutDatetime() {
        return workoutDatetime;
    }

    public long getWorkoutDatetimeInMillis() {

        return workoutDatetimeInMillis;
    }

    public void setWorkoutDatetime(String workoutDatetime) {

        this.workoutDatetime = workoutDatetime;
        this.workoutDatetimeInMillis = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", workoutDatetime);
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getTitle() {
        if (title.isEmpty())
            return MainApplication.mContext.getString(R.string.Unknown);
        else
            return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;

        try {
            JSONArray itemsJSON = new JSONArray(items);
            for(int i = 0, size = itemsJSON.length(); i < size; i++)
            {
                JSONObject jsonObjectItem = itemsJSON.getJSONObject(i);
                TopicItems topicItems = new TopicItems();
                // id and steps are required: getLong and getString throw JSONException when they
                // are missing, which ends the loop and leaves the items added so far in the list.
                topicItems.setId(jsonObjectItem.getLong("id"));
                topicItems.setTitle(jsonObjectItem.optString("title", ""));
                topicItems.setDescription(jsonObjectItem.optString("description", ""));
                // Builds the link key from dataId and id as they are at this moment, e.g. dataId
                // "A" and id 5 give "A_5".
                topicItems.setTopicsId(dataId + "_" + String.valueOf(this.id));
                topicItems.setSteps(jsonObjectItem.getString("steps"));
                // isNull is true for both a missing key and a JSON null, so either case leaves
                // goal null.
                topicItems.setGoal(jsonObjectItem.isNull("goal") ? null : jsonObjectItem.getString("goal"));
                topicItemsList.add(topicItems);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<TopicItems> getTopicItemsList() {
        return topicItemsList;
    }

    public void setTopicItemsList(List<TopicItems> topicItemsList) {
        // Reverses the caller's list in place and keeps that same list, so the caller sees the new
        // order too; the WithoutReverse setter keeps the given order.
        Collections.reverse(topicItemsList);
        this.topicItemsList = topicItemsList;
    }

    public void setTopicItemsList_WithoutReverse(List<TopicItems> topicItemsList)
    {
        this.topicItemsList = topicItemsList;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public int getMonDay() {
        return monDay;
    }

    public void setMonDay(String monDay) {
        if(monDay!=null && !monDay.equals("")) {

            Date d = new Date();
            // The day is set to 1 before the month and year so that a current day such as 31
            // cannot roll into the following month when a shorter month is set.
            d.setDate(1);
            d.setMonth(Integer.valueOf(monDay) % 10000/100 - 1);
            d.setYear(Integer.valueOf(monDay) /10000- 1900);
            // Adds (day-1) plus (week-1)*7 to the start day, and Date rolls any overflow into
            // later months: start day 30 in a 31-day month with week 1 and day 3 gives 32, which
            // becomes day 1.
            d.setDate(Integer.valueOf(monDay)%100+(day-1)+((week-1)*7));

            Log.d("TAG_StartTime", d+"/"+d.getDate());

            this.monDay = d.getDate();
        }
    }
}
