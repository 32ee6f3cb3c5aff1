/*
 * Four states of a FIT upload: three named stages plus network_error.
 */
package com.belleria.workoutplus.data;

//FIT上傳狀態
public enum FitUploadstatus {
    prepare, network_error, uploading, finish
}
