package com.belleria.sportmanager.training;

/**
 * One second of sensor values for the plan: userDistanceM is the distance covered in that second.
 */
public class TrainingSensorData {
    public int power;
    public int heartRate;
    public int RPM;
    public double speedMeterSecond;
    public double userDistanceM;
}
