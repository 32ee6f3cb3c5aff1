/*
 * Describes a training plan: its descriptive fields, sport and accessory labels, timing values and
 * its topics. Several setters derive extra state from their input. setUpdateDatetime and
 * setStartTime also store the parsed time in milliseconds. setTopics parses a JSON array into
 * Topics objects stamped with the plan id, so setId has to run before setTopics. The fields
 * jsonVersion, TSS and IF start at -1 to mark them unset, and the favorite flag comes in as an
 * integer.
 */
package com.belleria.workoutplus.data;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plan implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TAG = Plan.class.getSimpleName();

    /**
     * Sport name strings; nothing in this class compares the sport field against them.
     */
    public static final String Sport_cycling = "cycling";
    public static final String Sport_running = "running";
    public static final String Sport_swimming = "swimming";

    /**
     * Keys that getAccessoriesType searches for inside the lower-cased accessories text.
     */
    public static final String Accessories_power = "power";
    public static final String Accessories_hrm = "hrm";

    private long id;
    private String title;
    private int week;
    private int level;
    private String duration;
    private int distance;
    private String sport;
    private String accessories;
    private String description;
    private String image;
    private String coach;
    private String topics;
    private String updateDatetime;
    private long updateDatetimeInMillis;
    private String type = "X";
    private String chartString;
    private String startTime = "";
    private long startTimeInMillis;
    private int jsonVersion = -1;
    private String jsonFilePath;
    private float TSS = -1;
    private float IF = -1;
    private boolean isFavorite = false;

    private List<Topics> topicsList = new ArrayList<Topics>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * An empty title falls back to the app's localized Unknown string, read through the
     * application context. The title must have been set first, since isEmpty is called on it.
     */
    public String getTitle() {
        if (title.isEmpty()) {
            return MainApplication.mContext.getString(R.string.Unknown);
        } else {
            return title;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * The duration is stored as JSON text, and only its sec field is read; for example
     * {"sec":3600} gives 3600. A null or empty string gives 0. Malformed JSON or a missing sec key
     * also gives 0, after the stack trace is printed.
     */
    public int getDuration_sec() {
        int nDuration = 0;
        try {
            if (duration != null && !duration.isEmpty()) {
                JSONObject jsonObject = new JSONObject(duration);
                nDuration = jsonObject.getInt("sec");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nDuration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getSport() {
        return sport;
    }

    public void setSport(String sport) {
        this.sport = sport;
    }

    public String getAccessories() {
        return accessories;
    }

    public void setAccessories(String accessories) {
        this.accessories = accessories;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCoach() {
        return coach;
    }

    public void setCoach(String coach) {
        this.coach = coach;
    }

    public String getTopics() {
        return topics;
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public long getUpdateDatetimeInMillis() {
        return updateDatetimeInMillis;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
        // Keeps the text and its millisecond value together; the text is parsed as a date, T, a
        // time and a numeric zone offset.
        this.updateDatetimeInMillis = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", updateDatetime);
    }

    /**
     * Appends one Topics entry per array element to the existing list without clearing it first.
     * The id and items keys are required: if either is missing, getLong or getString throws, the
     * loop stops, topics already added stay, and the rest are skipped. The optional keys fall back
     * to "" or -1.
     */
    public void setTopics(String topics) {
        this.topics = topics;

        try {
            JSONArray Jarray = new JSONArray(topics);
            for (int i = 0; i < Jarray.length(); i++) {
                JSONObject jsonObject = Jarray.getJSONObject(i);

                Topics topicsData = new Topics();
                topicsData.setId(jsonObject.getLong("id"));
                topicsData.setWorkoutDatetime(jsonObject.optString("workoutDatetime", ""));
                topicsData.setWeek(jsonObject.optInt("week", -1));
                topicsData.setDay(jsonObject.optInt("day", -1));
                topicsData.setTitle(jsonObject.optString("title", ""));
                topicsData.setLevel(jsonObject.optInt("level", -1));
                // Each topic records the plan's current id, so it is 0 if setId has not been
                // called yet.
                topicsData.setDataId(String.valueOf(id));
                topicsData.setItems(jsonObject.getString("items"));

                topicsList.add(topicsData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Topics> getTopicsList() {
        return topicsList;
    }

    /**
     * Replaces the list reference outright, unlike setTopics, which adds to the existing list.
     */
    public void setTopicsList(List<Topics> topicsList) {
        this.topicsList = topicsList;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
        // The start time text is eight digits: year, then month, then day. The empty default is
        // never parsed, because the field is assigned directly.
        this.startTimeInMillis = Utils.stringDateToTime("yyyyMMdd", startTime);
    }

    public int getJsonVersion() {
        return jsonVersion;
    }

    public void setJsonVersion(int jsonVersion) {
        this.jsonVersion = jsonVersion;
    }

    public String getJsonFilePath() {
        return jsonFilePath;
    }

    public void setJsonFilePath(String jsonFilePath) {
        this.jsonFilePath = jsonFilePath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Checks "power" before "hrm", so text naming both, such as "HRM, Power", yields power. Null
     * accessories, or text with neither key, also yields power, which makes it the default.
     */
    public String getAccessoriesType() {
        if (accessories != null) {
            if (accessories.toLowerCase().contains(Accessories_power)) {
                return Accessories_power;
            } else if (accessories.toLowerCase().contains(Accessories_hrm)) {
                return Accessories_hrm;
            }
        }
        return Accessories_power;
    }

    public String getLevelSymbolString() {
        return Utils.getDifficultySymbolString(level);
    }

    public float getTSS() {
        return TSS;
    }

    public void setTSS(float TSS) {
        this.TSS = TSS;
    }

    public float getIF() {
        return IF;
    }

    public void setIF(float IF) {
        this.IF = IF;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * 1 marks a favorite; any other integer clears it.
     */
    public void setFavorite(int favorite) {
        this.isFavorite = favorite == 1;
    }
}
