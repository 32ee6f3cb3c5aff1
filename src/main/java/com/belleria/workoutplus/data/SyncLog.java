/*
 * Records one sync attempt as public fields: ids, the data, source and transmission types,
 * content, time, status, file name and an error message.
 */
package com.belleria.workoutplus.data;

public class SyncLog {

    public String id;

    public int dataType;

    public String sourceType;

    public int transmissionType;

    public String externalId;

    public String content;

    public long syncTime;

    public int status;

    public String fileName;

    public String errMsg;

    /**
     * Shorter form for entries without an error. It delegates to the full constructor with an
     * empty errMsg, so this path never leaves errMsg null.
     */
    public SyncLog(String id, int dataType, String sourceType, int transmissionType, String externalId, String content, long syncTime, int status, String fileName) {
        this(id, dataType, sourceType, transmissionType, externalId, content, syncTime, status, fileName, "");
    }

    public SyncLog(String id, int dataType, String sourceType, int transmissionType, String externalId, String content, long syncTime, int status, String fileName, String errMsg) {
        this.id = id;
        this.dataType = dataType;
        this.sourceType = sourceType;
        this.transmissionType = transmissionType;
        this.externalId = externalId;
        this.content = content;
        this.syncTime = syncTime;
        this.status = status;
        this.fileName = fileName;
        this.errMsg = errMsg;
    }
}
