package com.belleria.workoutplus.data;

import java.io.File;

/**
 * A file handed to an upload, together with where it came from. A null path throws
 * NullPointerException, as File does.
 */
public class UploadFile extends File {

    private final FileSource mSource;

    public UploadFile(FileSource source, String path) {
        super(path);
        mSource = source;
    }
}
