/*
 * Callback reporting whether a course download update succeeded or failed.
 */
package com.belleria.workoutplus.training.trainingpeaks;

public interface TPDownloadFinishedListener {

    void onUpdateSuccess(boolean isDownloadTpCourseSucceed);
    void onUpdateFailed();
}
