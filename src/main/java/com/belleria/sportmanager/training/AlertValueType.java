package com.belleria.sportmanager.training;

/**
 * The target an alert is about: power (percent of FTP), heart rate, cadence or speed.
 */
public enum AlertValueType {
    ftp,
    hrm,
    rpm,
    speed
}
