/*
 * Holds one workout step: a title, its length by duration or distance, minimum and maximum targets
 * for ftp, hrm, rpm, spd and gear ratio, and identifiers. It only gets and sets values.
 * TopicSteps.setStep fills it from JSON and stores -1 for any target key that is absent.
 */
package com.belleria.workoutplus.data;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;

import java.io.Serializable;

public class Step implements Serializable {
    private static final long serialVersionUID = 5l;
    public static final String TAG = Step.class.getSimpleName();

    /**
     * TopicSteps builds this by joining the topic item id and the topic's id with an underscore,
     * for example "12_3". The id field below holds the step's position in that array.
     */
    private String StepsId;
    private String title;
    /**
     * Stays 0 when TopicSteps finds the duration key missing or null.
     */
    private int duration;
    private int distance;
    private int ftpMin;
    private int ftpMax;
    private int hrmMin;
    private int hrmMax;
    private int rpmMin;
    private int rpmMax;
    private int spdMin;
    private int spdMax;
    private long id;

    /**
     * TopicSteps.setStep does not set these, so steps parsed there keep 0 for both.
     */
    private int gearRatioMin;
    private int gearRatioMax;

    /**
     * For ftpConStart and ftpConEnd, -1 means no value; TopicSteps also stores -1 when either key
     * is absent.
     */
    private int ftpConStart = -1;

    private int ftpConEnd = -1;

    /**
     * An empty title shows the localized Unknown string. A step built by TopicSteps gets "" when
     * its title key is absent, so it shows Unknown.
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getFtpMin() {
        return ftpMin;
    }

    public void setFtpMin(int ftpMin) {
        this.ftpMin = ftpMin;
    }

    public int getFtpMax() {
        return ftpMax;
    }

    public void setFtpMax(int ftpMax) {
        this.ftpMax = ftpMax;
    }

    public int getHrmMin() {
        return hrmMin;
    }

    public void setHrmMin(int hrmMin) {
        this.hrmMin = hrmMin;
    }

    public int getHrmMax() {
        return hrmMax;
    }

    public void setHrmMax(int hrmMax) {
        this.hrmMax = hrmMax;
    }

    public int getSpdMin() {
        return spdMin;
    }

    public void setSpdMin(int spdMin) {
        this.spdMin = spdMin;
    }

    public int getSpdMax() {
        return spdMax;
    }

    public void setSpdMax(int spdMax) {
        this.spdMax = spdMax;
    }

    public int getRpmMin() {
        return rpmMin;
    }

    public void setRpmMin(int rpmMin) {
        this.rpmMin = rpmMin;
    }

    public int getRpmMax() {
        return rpmMax;
    }

    public void setRpmMax(int rpmMax) {
        this.rpmMax = rpmMax;
    }

    public int getGearRatioMin() {
        return gearRatioMin;
    }

    public void setGearRatioMin(int gearRatioMin) {
        this.gearRatioMin = gearRatioMin;
    }

    public int getGearRatioMax() {
        return gearRatioMax;
    }

    public void setGearRatioMax(int gearRatioMax) {
        this.gearRatioMax = gearRatioMax;
    }

    public String getStepsId() {
        return StepsId;
    }

    public void setStepsId(String stepsId) {
        StepsId = stepsId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFtpConStart() {
        return ftpConStart;
    }

    public void setFtpConStart(int ftpConStart) {
        this.ftpConStart = ftpConStart;
    }

    public int getFtpConEnd() {
        return ftpConEnd;
    }

    public void setFtpConEnd(int ftpConEnd) {
        this.ftpConEnd = ftpConEnd;
    }
}
