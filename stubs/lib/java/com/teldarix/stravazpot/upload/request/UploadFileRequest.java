// Stand-in for StravaZpot's UploadFileRequest (com.teldarix.stravazpot.upload.request): the fields of POST /uploads.
package com.teldarix.stravazpot.upload.request;

import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;
import com.teldarix.stravazpot.upload.rest.UploadRest;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileRequest {

    private final File file;
    private final UploadRest restService;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public UploadFileRequest(File file, UploadRest restService, UploadAPI api) {
        this.file = file;
        this.restService = restService;
    }

    public UploadFileRequest withDataType(DataType dataType) {
        fields.put("data_type", dataType.toString());
        return this;
    }

    public UploadFileRequest withActivityType(UploadActivityType activityType) {
        fields.put("activity_type", activityType.toString());
        return this;
    }

    public UploadFileRequest withName(String name) {
        fields.put("name", name);
        return this;
    }

    public UploadFileRequest withDescription(String description) {
        fields.put("description", description);
        return this;
    }

    public UploadFileRequest isPrivate(boolean isPrivate) {
        fields.put("private", isPrivate ? "1" : "0");
        return this;
    }

    public UploadFileRequest hasTrainer(boolean hasTrainer) {
        fields.put("trainer", hasTrainer ? "1" : "0");
        return this;
    }

    public UploadFileRequest isCommute(boolean isCommute) {
        fields.put("commute", isCommute ? "1" : "0");
        return this;
    }

    public UploadFileRequest withExternalID(String externalID) {
        fields.put("external_id", externalID);
        return this;
    }

    public UploadStatus execute() {
        String body = restService.upload(file, fields);
        try {
            return new UploadStatus(new JSONObject(body));
        } catch (JSONException e) {
            throw new StravaAPIException(body, e);
        }
    }
}
