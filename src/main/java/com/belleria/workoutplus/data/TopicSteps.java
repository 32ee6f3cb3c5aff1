/*
 * Represents one topic item made of steps, with a title, a loop count, a break value and a step
 * type inherited from StepType. setStep keeps the raw JSON text and parses each array element into
 * a Step. Each Step's ids come from this object's topicItemId and id, so those two must be set
 * first. The parsed steps are appended to topicStepList, and the resulting count is written to the
 * debug log.
 */
package com.belleria.workoutplus.data;

import android.util.Log;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.training.addtrainingv2.StepType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicSteps extends StepType implements Serializable {
    private static final long serialVersionUID = 4l;
    public static final String TAG = TopicSteps.class.getSimpleName();

    private String title;
    private int loop;
    private String step;
    private String stepsBreak;
    private String topicItemId;
    /**
     * Backs the StepType accessors overridden at the end of the class, and starts at 0.
     */
    private int type = 0;

    private List<Step> topicStepList = new ArrayList<Step>();
    private long id;

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public String getStep() {
        return step;
    }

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

    /**
     * Each call appends to topicStepList without clearing it. A malformed array or a non-object
     * element throws JSONException, which stops the loop and keeps the steps added so far. Missing
     * keys do not throw, since every field is read with a default or guarded by isNull.
     */
    public void setStep(String step) {
        this.step = step;

        try {
            JSONArray Jarray = new JSONArray(step);
            for (int i = 0; i < Jarray.length(); i++) {
                JSONObject jsonObject = Jarray.getJSONObject(i);

                Step topicStepData = new Step();

                // The step id is its index in this array, so ids restart at 0 on every call.
                topicStepData.setId(i);
                // With topicItemId "7" and id 2 this gives "7_2"; an unset topicItemId gives
                // "null_2".
                topicStepData.setStepsId(topicItemId + "_" + String.valueOf(id));

                topicStepData.setTitle(jsonObject.optString("title", ""));
                // getInt would throw on an explicit null, so a null or absent duration leaves the
                // step's duration at 0.
                if (!jsonObject.isNull("duration")) {
                    topicStepData.setDuration(jsonObject.getInt("duration"));
                }
                topicStepData.setDistance(jsonObject.optInt("distance", -1));

                topicStepData.setFtpMin(jsonObject.optInt("ftpMin", -1));
                topicStepData.setFtpMax(jsonObject.optInt("ftpMax", -1));
                topicStepData.setHrmMin(jsonObject.optInt("hrmMin", -1));
                topicStepData.setHrmMax(jsonObject.optInt("hrmMax", -1));
                topicStepData.setRpmMin(jsonObject.optInt("rpmMin", -1));
                topicStepData.setRpmMax(jsonObject.optInt("rpmMax", -1));
                topicStepData.setSpdMin(jsonObject.optInt("spdMin", -1));
                topicStepData.setSpdMax(jsonObject.optInt("spdMax", -1));

                topicStepData.setFtpConStart(jsonObject.optInt("ftpConStart", -1));
                topicStepData.setFtpConEnd(jsonObject.optInt("ftpConEnd", -1));

                topicStepList.add(topicStepData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG + "_num", "" + topicStepList.size());
    }

    public String getStepsBreak() {
        return stepsBreak;
    }

    public void setStepsBreak(String stepsBreak) {
        this.stepsBreak = stepsBreak;
    }

    public List<Step> getTopicStepList() {
        return topicStepList;
    }

    public void setTopicStepList(List<Step> topicStepList) {
        this.topicStepList = topicStepList;
    }

    public String getTopicItemId() {
        return topicItemId;
    }

    public void setTopicItemId(String topicItemId) {
        this.topicItemId = topicItemId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getStepType() {
        return type;
    }

    @Override
    public void setStepType(int type) {
        this.type = type;
    }
}
