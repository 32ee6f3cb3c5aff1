// Stand-in for StravaZpot's UploadAPI (com.teldarix.stravazpot.upload.api).
package com.teldarix.stravazpot.upload.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.upload.request.UploadFileRequest;
import com.teldarix.stravazpot.upload.rest.UploadRest;

import java.io.File;

public class UploadAPI extends StravaAPI {

    public UploadAPI(StravaConfig config) {
        super(config);
    }

    public UploadFileRequest uploadFile(File file) {
        return new UploadFileRequest(file, getAPI(UploadRest.class), this);
    }
}
