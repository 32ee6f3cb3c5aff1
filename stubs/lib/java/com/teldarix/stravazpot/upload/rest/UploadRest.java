// Stand-in for StravaZpot's UploadRest (com.teldarix.stravazpot.upload.rest): multipart POST /uploads, answering raw JSON.
package com.teldarix.stravazpot.upload.rest;

import java.io.File;
import java.util.Map;

public interface UploadRest {
    String upload(File file, Map<String, String> fields);
}
