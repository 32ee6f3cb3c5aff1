/*
 * Holds one navigation instruction at a coordinate and reduces maneuver or modifier strings to a
 * direction code from -1 to 4. setManeuver and setModifier both write direction, so the later call
 * wins, and setDirection can override either.
 */
package com.belleria.workoutplus.data;

public class TurnByTurn {

    /**
     * Stored for the caller and never read inside this class.
     */
    private Object marker;
    private String text;
    private double longitude;
    private double latitude;
    private String maneuver;
    private String modifier;
    /**
     * Stays -1 until a recognized string or setDirection changes it.
     */
    private int direction = -1;

    public TurnByTurn(double latitude, double longitude, String text) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /*
        0:straight
        1:turn-slight-left
        2:turn-left
        3:turn_slight_right
        4:turn-right
        -1:unknow
        */
    public void setManeuver(String maneuver) {

        // maneuver must not be null, since equals is called on it; a string that is not listed
        // leaves direction as it was rather than resetting it to -1.
        this.maneuver = maneuver;
        if (maneuver.equals("straight"))
            this.direction = 0;
        else if (maneuver.equals("turn-slight-left"))
            this.direction = 1;
        else if (maneuver.equals("fork-left")
                || maneuver.equals("ramp-left")
                || maneuver.equals("roundabout-left")
                || maneuver.equals("turn-left")
                || maneuver.equals("turn-sharp-left")
                || maneuver.equals("uturn-left"))
            this.direction = 2;
        else if (maneuver.equals("turn-slight-right"))
            this.direction = 3;
        else if (maneuver.equals("fork-right")
                || maneuver.equals("ramp-right")
                || maneuver.equals("roundabout-right")
                || maneuver.equals("turn-right")
                || maneuver.equals("turn-sharp-right")
                || maneuver.equals("uturn-right"))
            this.direction = 4;
    }

    public void setModifier(String modifier) {

        this.modifier = modifier;
        // Takes words separated by spaces rather than the hyphenated maneuver names; any other
        // value keeps the earlier direction, so after setManeuver("turn-left") an unlisted
        // modifier leaves it at 2.
        if (modifier.equals("straight"))
            this.direction = 0;
        else if (modifier.equals("slight left"))
            this.direction = 1;
        else if (modifier.equals("left") || modifier.equals("sharp left"))
            this.direction = 2;
        else if (modifier.equals("slight right"))
            this.direction = 3;
        else if (modifier.equals("sharp right") || modifier.equals("right"))
            this.direction = 4;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }


    public void setMarker(Object object) {
        this.marker = object;
    }

    public Object getMarker() {
        return marker;
    }
}
