package com.belleria.sportmanager.datamanager;

/**
 * The clock every recording uses. In a team ride it follows the server clock: the offset between
 * server time and this device is kept until resetDiffTime.
 */
public class ActivityTime {
    private static long s_DiffTimeMS = 0;

    public static long currentTime() {
        return System.currentTimeMillis() + s_DiffTimeMS;
    }

    /**
     * serverTimeMS is the server's time now, in epoch milliseconds.
     */
    public static void calculateDiffTime(long serverTimeMS) {
        s_DiffTimeMS = serverTimeMS - System.currentTimeMillis();
    }

    public static void resetDiffTime() {
        s_DiffTimeMS = 0;
    }
}
