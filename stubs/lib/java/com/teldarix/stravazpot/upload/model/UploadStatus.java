// Stand-in for StravaZpot's UploadStatus (com.teldarix.stravazpot.upload.model), read from the upload JSON.
package com.teldarix.stravazpot.upload.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatus {

    private final long id;
    private final String error;

    public UploadStatus(JSONObject json) throws JSONException {
        id = json.getLong("id");
        error = json.isNull("error") ? null : json.getString("error");
    }

    public long getId() {
        return id;
    }

    /** null while the upload has no error. */
    public String getError() {
        return error;
    }
}
