package com.belleria.workoutplus;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.net.HttpCookie;
import java.util.Date;
import java.util.HashSet;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service {
    public final String TAG = LocalService.class.getSimpleName();
    private Context mContext;
    /**
     * Holds the track IDs whose upload thread is still running, so one track is never uploaded
     * twice at the same time. Each entry is removed only in the thread's finally block.
     */
    public static HashSet<String> uploadSet_Belleria = new HashSet<>();

    /**
     * Returns true once a .fit file is handed to the upload thread, or is already being uploaded.
     * Returns false when there is no saved token, when the file is not a .fit, or when the file is
     * missing. A missing file starts FIT generation instead.
     */
    public boolean UploadToBelleria(final Context context, final File file, final RecordData recordData) {
        Loog.d(TAG, "UploadToBelleria");
        SharedPreferences preferences = context.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
        final String token = preferences.getString("Belleria_Token", null);
        if (token == null) {
            Loog.d(TAG, " token == null");
            return false;
        }
        if (file != null && file.exists()) {
            Loog.d(TAG, " file=" + file.getPath());
            String mimeType = Utils.getMimeType(file.getPath());
            Loog.d(TAG, " mimeType=" + mimeType);
            if (mimeType != null && mimeType.equals("fit")) {
                Loog.d(TAG, "start");
                Log.d("UploadToBelleria", file.getPath());
                final String uploadLog = String.valueOf(recordData.trackID);
                // A track already in the set is skipped, but the method still returns true, so a
                // caller cannot tell a started upload from a duplicate.
                if (token != null && !token.isEmpty() && !uploadSet_Belleria.contains(uploadLog)) {
                    uploadSet_Belleria.add(uploadLog);
                    new Thread() {
                        public void run() {
                            boolean isError = true;
                            // stays false when an Error escapes; the upload status is then not rechecked
                            boolean finished = false;
                            String syncLogConent = Utils.getSyncLogContent(mContext, uploadLog);
                            String TAG_Syncing = "X";
                            String fileName = file.getName();
                            Request<String> request = null;
                            String strResponse = "";
                            String errorCode = "";
                            String rerDateGUID = "";
                            int rerDateId = 0;
                            try {
                                // The activity name is the text before the first dot. For example,
                                // "a.b.fit" is sent as "a".
                                String[] s = file.getName().split("\\.");
                                // Event records go to the events endpoint with the token as a
                                // header. Other records go to record/upload with the token as a
                                // cookie.
                                if (recordData.hasEvenID()) {
                                    String eventID = recordData.getEventID();
                                    request = NoHttp.createStringRequest(Constant.workoutplusapi_url + "/events/" + eventID + "/belleriaActivity", RequestMethod.POST);
                                    request.addHeader("access-token", token);
                                    request.add("name", s[0]);
                                    request.add("privacy", "p");
                                    String finishDatetime = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", recordData.endTime.getTime());
                                    request.add("finishDatetime", finishDatetime);
                                    request.add("uploadFile", file);
                                    request.add("completionRate", recordData.getCompletionRate());
                                    // Fractional moving time is truncated. For example, 125.9
                                    // becomes 125.
                                    int movingTime = (int) recordData.movingTime;
                                    request.add("movingTime", movingTime);
                                    request.add("avgSpeed", recordData.avgSpeed);
                                    request.add("powerWeightRatio", -1);
                                } else {
                                    request = NoHttp.createStringRequest(Constant.webapi_url + "record/upload", RequestMethod.POST);
                                    request.addHeader(new HttpCookie("accessToken", token));
                                    request.add("name", s[0]);
                                    request.add("privacy", "p");
                                    request.add("fileUpload", file);
                                }

                                // This blocks until the server answers, which is why the upload
                                // runs on its own thread.
                                Response<String> response = NoHttp.startRequestSync(request);
                                String body = response.get();
                                if (response != null && response.isSucceed() && !body.isEmpty()) {
                                    Log.d(TAG, body);
                                    String guid = "";
                                    JSONObject resultObj;
                                    try {
                                        JSONObject reObj = new JSONObject(body);
                                        if (reObj.has("error_code")) {
                                            errorCode = reObj.getString("error_code");
                                        }
                                        // A numeric "errorCode" overrides a string "error_code"
                                        // when a response has both.
                                        if (reObj.has("errorCode")) {
                                            errorCode = String.valueOf(reObj.getInt("errorCode"));
                                        }
                                        if (errorCode.equals("0")) {
                                            resultObj = reObj.optJSONObject("result");
                                            guid = resultObj.getString("GUID");
                                            resultObj.optInt("id");
                                        } else if (errorCode.equals("15") || errorCode.equals("204")) {
                                            resultObj = reObj.optJSONObject("data");
                                            guid = resultObj.getString("GUID");
                                            resultObj.optInt("id");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Any other code is kept as the failure text for the sync log.
                                    if (!errorCode.equals("0") && !errorCode.equals("15") && !errorCode.equals("204")) {
                                        strResponse = errorCode;
                                    } else {
                                        rerDateGUID = guid;
                                        isError = false;
                                    }
                                } else {
                                    // This covers both a failed request and an empty body.
                                    strResponse = "ResponseCode: " + response.responseCode();
                                }
                                finished = true;

                            } catch (Exception e) {
                                strResponse = e.getMessage();
                                finished = true;
                            } finally {
                                // This always runs. It writes one sync log (status 1 on error, 0
                                // on success) and frees the track ID, so the same track can be
                                // uploaded again later.
                                long time = new Date().getTime();
                                SyncLog syncLog = new SyncLog(uploadLog, 0, TAG_Syncing, rerDateId, rerDateGUID, syncLogConent, time, isError ? 1 : 0, fileName, strResponse);
                                DataBaseUtils.insertSyncLog(mContext, syncLog);
                                uploadSet_Belleria.remove(uploadLog);
                                if (isError) {
                                    Notification.Builder builder = new Notification.Builder(mContext)
                                            .setSmallIcon(R.drawable.icn_note_normal)
                                            .setColor(getResources().getColor(R.color.colorBlue))
                                            .setTicker("Belleria " + getString(R.string.upload_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setContentTitle("Belleria " + getString(R.string.upload_failed));

                                    showNotification("com.belleria.workoutplus.channel", getString(R.string.belleria_notification_channel), 2, builder.build());
                                }
                                if (finished) {
                                    checkUploadStatus();
                                }
                            }
                        }
                    }.start();

                }
                return true;
            }
        } else {
            try {
                // Exceptions from generation are only printed. The method still returns false.
                startFitCreater(recordData.trackID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
