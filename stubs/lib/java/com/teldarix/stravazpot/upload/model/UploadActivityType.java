// Stand-in for StravaZpot's UploadActivityType (com.teldarix.stravazpot.upload.model).
package com.teldarix.stravazpot.upload.model;

public enum UploadActivityType {
    VIRTUAL_RIDE("virtualride");

    private final String rawValue;

    UploadActivityType(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
