// Stand-in for StravaZpot's Distance (com.teldarix.stravazpot.common.model).
package com.teldarix.stravazpot.common.model;

public class Distance {

    private final float meters;

    public Distance(float meters) {
        this.meters = meters;
    }

    public float getMeters() {
        return meters;
    }
}
