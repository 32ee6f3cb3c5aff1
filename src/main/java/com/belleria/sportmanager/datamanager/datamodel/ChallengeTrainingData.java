package com.belleria.sportmanager.datamanager.datamodel;

/**
 * What the challenged training record showed at the current timer time.
 */
public class ChallengeTrainingData {
    public float completionRate;
    public float speedMS;
    public float speedKMH;
    public float distM;
    public int heartRate;
    public int power;
}
