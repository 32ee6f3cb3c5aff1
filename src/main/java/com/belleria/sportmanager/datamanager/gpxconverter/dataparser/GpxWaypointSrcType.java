package com.belleria.sportmanager.datamanager.gpxconverter.dataparser;

/**
 * A waypoint is a turn-by-turn instruction when its src says so, otherwise a smart sign.
 */
public enum GpxWaypointSrcType {
    smartSign,
    turnByTurn
}
