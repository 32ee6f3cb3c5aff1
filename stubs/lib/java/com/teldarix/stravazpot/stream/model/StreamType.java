// Stand-in for StravaZpot's StreamType (com.teldarix.stravazpot.stream.model): the stream types the app reads.
package com.teldarix.stravazpot.stream.model;

public enum StreamType {
    LATLNG("latlng"),
    ALTITUDE("altitude");

    private final String rawValue;

    StreamType(String rawValue) {
        this.rawValue = rawValue;
    }

    /** null for a type not listed here. */
    public static StreamType of(String rawValue) {
        for (StreamType type : values()) {
            if (type.rawValue.equals(rawValue)) return type;
        }
        return null;
    }
}
