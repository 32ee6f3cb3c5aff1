// Stand-in for StravaZpot's DataType (com.teldarix.stravazpot.upload.model): the upload file format.
package com.teldarix.stravazpot.upload.model;

public enum DataType {
    FIT("fit");

    private final String rawValue;

    DataType(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
