package com.belleria.sportmanager.datamanager.math;

import com.belleria.sportmanager.datamanager.datamodel.FitnessRankData;
import com.belleria.sportmanager.datamanager.datamodel.TrackData;

import java.util.ArrayList;

/**
 * Training-load figures from the one-per-second power samples in TrackData.m_ListPower20Min.
 */
public class FitnessMath {

    private static final int NP_ROLLING_SEC = 30;
    /**
     * Zone bounds in percent of FTP (7 power zones) and of the HR base (5 heart-rate zones).
     */
    private static final int[] POWER_ZONE_PERCENT = {55, 75, 90, 105, 120, 150};
    private static final int[] HR_ZONE_PERCENT = {60, 70, 80, 90};

    /**
     * Adds the newest sample to the normalized power and returns it: the 30-second rolling average
     * power is raised to the 4th power, those values are averaged over every call so far, and the
     * 4th root of that mean is NP. isLap uses the lap sums, which the caller resets at each lap.
     */
    public static double calculateNormalPower(boolean isLap, TrackData trackData) {
        long fourthPower = (long) Math.pow(recentAvgPower(NP_ROLLING_SEC, trackData), 4);
        if (isLap) {
            trackData.lapElementCount++;
            trackData.lapTheFourthPowerSum += fourthPower;
            return Math.pow((double) trackData.lapTheFourthPowerSum / trackData.lapElementCount, 0.25);
        }
        trackData.elementCount++;
        trackData.theFourthPowerSum += fourthPower;
        return Math.pow((double) trackData.theFourthPowerSum / trackData.elementCount, 0.25);
    }

    /**
     * TSS = seconds x NP x IF / (FTP x 3600) x 100, with IF = NP / FTP and NP taken from
     * trackData.mNP. An hour at FTP gives 100.
     */
    public static double calculateTSS(double ftp, TrackData trackData) {
        double sec = trackData.getTotalTimerTime() / 1000d;
        double intensityFactor = trackData.mNP / ftp;
        return sec * trackData.mNP * intensityFactor / (ftp * 3600d) * 100d;
    }

    /**
     * Mean of the newest sec samples, or of all when there are fewer; 0 with none.
     */
    public static int getRecentAvgPower(int sec, TrackData trackData) {
        return (int) Math.round(recentAvgPower(sec, trackData));
    }

    private static double recentAvgPower(int sec, TrackData trackData) {
        ArrayList<Integer> list = trackData.m_ListPower20Min;
        int count = Math.min(sec, list.size());
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = list.size() - count; i < list.size(); i++) {
            sum += list.get(i);
        }
        return sum / count;
    }

    /**
     * Seven power zones for an FTP in watts: below 55 %, then 55-75, 76-90, 91-105, 106-120,
     * 121-150 and above 150 %. With 100 the bounds are the percentages themselves.
     */
    public static ArrayList<FitnessRankData> getPowerRank(int ftp) {
        return getRank(ftp, POWER_ZONE_PERCENT);
    }

    /**
     * Five heart-rate zones: below 60 %, then 60-70, 71-80, 81-90 and above 90 % of the given HR.
     */
    public static ArrayList<FitnessRankData> getHRRank(int hr) {
        return getRank(hr, HR_ZONE_PERCENT);
    }

    private static ArrayList<FitnessRankData> getRank(int base, int[] percents) {
        ArrayList<FitnessRankData> rank = new ArrayList<>();
        int[] bound = new int[percents.length];
        for (int i = 0; i < percents.length; i++) {
            bound[i] = Math.round(base * percents[i] / 100f);
        }
        rank.add(new FitnessRankData(-1, bound[0]));
        for (int i = 1; i < bound.length; i++) {
            // The first bounded zone starts at the first bound, because the open zone below it
            // is exclusive; the others start one above the previous zone's max.
            rank.add(new FitnessRankData(i == 1 ? bound[0] : bound[i - 1] + 1, bound[i]));
        }
        rank.add(new FitnessRankData(bound[bound.length - 1], -1));
        return rank;
    }

    /**
     * The FTP stored with a training track wins over the user's FTP; -1 means none stored.
     */
    public static int getTargetFTP(int trainingFTP, int userFTP) {
        return trainingFTP > -1 ? trainingFTP : userFTP;
    }

    /**
     * Same order as UserData.getCalculatorHR: training threshold HR, training max HR, then the
     * user's max HR.
     */
    public static int getTargetHR(int trainingThresholdHR, int trainingMaxHR, int userMaxHR) {
        if (trainingThresholdHR > -1) {
            return trainingThresholdHR;
        }
        if (trainingMaxHR > -1) {
            return trainingMaxHR;
        }
        return userMaxHR;
    }
}
