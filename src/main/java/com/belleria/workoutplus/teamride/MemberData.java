/*
 * Serializable record for one team member, with defaults set by the constructor and a static
 * lookup from a list position to a map bike marker drawable.
 */
package com.belleria.workoutplus.teamride;

import com.belleria.workoutplus.R;

import java.io.Serializable;

public class MemberData implements Serializable {

    public int number;
    public String name;
    public MemberType memberType;
    public float S;
    public int P;
    public long T;
    public float D;


    /**
     * Every numeric field starts at -1, the name starts empty, and the type starts as Others.
     */
    public MemberData() {
        number = -1;
        name = "";
        memberType = MemberType.Others;
        S = -1;
        P = -1;
        T = -1;
        D = -1;
    }


    public enum MemberType {
        Me,
        Others
    }

    /**
     * Positions 0, 1 and 2 each get their own drawable; any other position, such as 5 or -1, gets
     * icon_map_bike_07.
     */
    public static int getMarkerRes(int position) {
        switch (position) {
            case 0:
                return R.drawable.icon_map_bike_01;
            case 1:
                return R.drawable.icon_map_bike_03;
            case 2:
                return R.drawable.icon_map_bike_05;
            default:
                return R.drawable.icon_map_bike_07;
        }
    }
}
