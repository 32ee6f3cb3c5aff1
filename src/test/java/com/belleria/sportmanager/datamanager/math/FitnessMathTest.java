package com.belleria.sportmanager.datamanager.math;

import static org.junit.Assert.assertEquals;

import com.belleria.sportmanager.datamanager.datamodel.TrackData;

import org.junit.Test;

/**
 * An hour of 30 minutes at 300 W then 30 minutes at 100 W, fed the way ActivityRecordService
 * does: NP is about (0.5 x 300^4 + 0.5 x 100^4)^(1/4) = 253 W, and TSS = IF^2 x 100 for one hour.
 */
public class FitnessMathTest {

    @Test
    public void normalPowerAndTssOfKnownHour() {
        TrackData track = new TrackData();
        track.mStartTime = 0;
        track.mEndTime = 3600 * 1000;
        double np = 0;
        for (int sec = 0; sec < 3600; sec++) {
            track.addPower20Min(sec < 1800 ? 300 : 100);
            if (sec >= 30) {
                np = FitnessMath.calculateNormalPower(false, track);
            }
        }
        assertEquals(253, np, 2);
        assertEquals(100, FitnessMath.getRecentAvgPower(30, track));
        track.mNP = np;
        assertEquals(np / 250 * np / 250 * 100, FitnessMath.calculateTSS(250, track), 1e-9);
        assertEquals(100, FitnessMath.calculateTSS(np, track), 1e-9);
    }
}
