/*
 * Holds two public integer fields, hr and ftp, with no behaviour.
 */
package com.belleria.workoutplus.data;

public class Profile {
    public int hr;
    public int ftp;
}
