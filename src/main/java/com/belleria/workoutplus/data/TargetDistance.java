/*
 * Sets a distance target from a whole number in kilometres or miles, keeping both unit values so
 * the display can switch units later.
 */
package com.belleria.workoutplus.data;

import com.belleria.workoutplus.data.target.Target;
import com.belleria.workoutplus.data.target.TargetType;

public class TargetDistance extends Target {

    private double miles;
    private double km;

    public TargetDistance(TargetType targetType) {
        super(targetType);
    }

    /**
     * Target values are in metres. For example, 10 km gives 10000 m and 6.2137 miles, and 5 miles
     * gives 8046.72 m and 8.04672 km. Any other unit value changes nothing.
     */
    public void setUnitValue(Unit unit, int value) {
        if (unit == Unit.METRIC) {
            setTargetDisplay(value);
            setTargetValue(value * 1000);

            setKm(value);
            setMiles(value * (0.62137));
            setUnit("km");

        } else if (unit == Unit.IMPERIAL) {
            setTargetDisplay(value);
            setTargetValue(value * 1609.344);

            setKm(value * 1.609344);
            setMiles(value);
            setUnit("miles");
        }
    }

    /**
     * Truncates toward zero, so a 10 km target shown in miles displays 6.
     */
    void updateDisplay(Unit unit) {
        if (unit == Unit.METRIC) {
            setTargetDisplay((int) km);
        } else if (unit == Unit.IMPERIAL) {
            setTargetDisplay((int) miles);
        }
    }

    void setKm(double km) {
        this.km = km;
    }

    void setMiles(double miles) {
        this.miles = miles;
    }

    double getMiles() {
        return miles;
    }

    double getKm() {
        return km;
    }


}
