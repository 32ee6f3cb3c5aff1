package com.belleria.sportmanager.datamanager.datamodel;

import java.io.Serializable;

/**
 * One training zone. A bound of -1 is open: the first zone has only a max, the last only a min.
 */
public class FitnessRankData implements Serializable {
    public int minValue = -1;
    public int maxValue = -1;

    public FitnessRankData(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public boolean hasMinValue() {
        return minValue >= 0;
    }

    public boolean hasMaxValue() {
        return maxValue >= 0;
    }
}
