package com.belleria.workoutplus;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.training.ItemSummaryFragment;
import com.belleria.workoutplus.training.TrainingFrom;
import com.belleria.workoutplus.training.trainingpeaks.TPDownloadFinishedListener;
import com.belleria.workoutplus.view.TrainPaintView;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class LocalService extends Service {

    private Context mContext;

    public static HashSet<String> uploadSet_Strava = new HashSet<String>();

    public final String TAG = LocalService.class.getSimpleName();

    /**
     * Writes the plan and its whole tree to the database using the application context. Returns
     * null if parsing, the plan insert or the JSON file save fails.
     */
    public static Plan insertDbPlan(JSONObject jsonObject) {
        Log.d("LocalService", "insertDbPlan");
        Plan plan = jsonToPlan(jsonObject);
        if (plan == null) {
            return null;
        }

        long row = DataBaseUtils.insertData(MainApplication.mContext, plan).longValue();
        // A row of -1 means the plan insert failed, so no child rows are written.
        if (row == -1) {
            Log.d("LocalService", " insertData rows=-1");
            return null;
        }


        // Rows are inserted parent first, then topics, items, step groups and steps, each level
        // before its children.
        List<Topics> topicsList = plan.getTopicsList();
        for (Topics topics : topicsList) {
            DataBaseUtils.insertTopics(MainApplication.mContext, topics);
            List<TopicItems> topicItemsList = topics.getTopicItemsList();
            for (TopicItems topicItems : topicItemsList) {
                DataBaseUtils.insertItems(MainApplication.mContext, topicItems);
                List<TopicSteps> topicStepsList = topicItems.getTopicStepsList();
                for (TopicSteps topicSteps : topicStepsList) {
                    DataBaseUtils.insertSteps(MainApplication.mContext, topicSteps);
                    List<Step> stepList = topicSteps.getTopicStepList();
                    for (Step step : stepList) {
                        DataBaseUtils.insertStep(MainApplication.mContext, step);
                    }
                }
            }
        }

        // For week -1 plans, the start time is taken from the first topic's workout time as
        // yyyyMMdd, and TSS/IF comes from its first item. Exceptions are swallowed so the plan is
        // still saved.
        if (plan.getWeek() == -1) {
            try {
                List<Topics> _topicsList = plan.getTopicsList();
                if (_topicsList != null && !_topicsList.isEmpty()) {

                    plan.setStartTime(Utils.getDateTime("yyyyMMdd", _topicsList.get(0).getWorkoutDatetimeInMillis()));
                    DataBaseUtils.updateDataStartTime(MainApplication.mContext, plan.getId(), plan.getStartTime());


                    List<TopicItems> items = _topicsList.get(0).getTopicItemsList();
                    if (items != null && !items.isEmpty()){
                        TopicItems item = items.get(0);
                        if (item != null)
                            ItemSummaryFragment.calculationTSSIF(MainApplication.mContext,plan, item);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Points are joined as "x,y" pairs separated by ";". For example, (0.0, 1.5) and (2.0,
        // 3.0) give "0.0,1.5;2.0,3.0". With no points the stored chart string is left unchanged.
        String chartPath = "";
        List<Map<String, Float>> pathList = TrainPaintView.getPathValues(plan);
        if (pathList != null) {
            int count = pathList.size();
            for (int j = 0; j < count; j++) {
                Map<String, Float> map = pathList.get(j);
                chartPath += (map.get("X") + "," + map.get("Y"));
                if (j != (count - 1))
                    chartPath += ";";
            }
        }
        if (!chartPath.isEmpty()) {
            DataBaseUtils.updateDataChartString(MainApplication.mContext, plan.getId(), chartPath);
        }

        String filename = getPlanFileName(plan);
        File planFile = new File(MainApplication.mContext.getExternalFilesDir(null), "plan");
        File targetFile = new File(planFile, filename);
        String savePath = targetFile.getPath();
        // If the JSON file can't be written, null is returned even though the database rows are
        // already in place.
        if (Utils.saveJsonFile(jsonObject, savePath)) {
            DataBaseUtils.updateDatajsonFilePath(MainApplication.mContext, plan.getId(), savePath);
            plan.setJsonFilePath(savePath);
            return plan;
        } else
            return null;
    }


    /**
     * Same steps as insertDbPlan, except the existing topic rows are deleted first and then
     * inserted again from the parsed plan.
     */
    private Plan updateDbPlan(JSONObject jsonObject) {
        Plan plan = jsonToPlan(jsonObject);
        if (plan == null)
            return null;

        DataBaseUtils.updateData(mContext, plan);
        DataBaseUtils.deleteTopics(mContext, plan);
        List<Topics> topicsList = plan.getTopicsList();
        for (Topics topics : topicsList) {
            DataBaseUtils.insertTopics(mContext, topics);
            List<TopicItems> topicItemsList = topics.getTopicItemsList();
            for (TopicItems topicItems : topicItemsList) {
                DataBaseUtils.insertItems(mContext, topicItems);
                List<TopicSteps> topicStepsList = topicItems.getTopicStepsList();
                for (TopicSteps topicSteps : topicStepsList) {
                    DataBaseUtils.insertSteps(mContext, topicSteps);
                    List<Step> stepList = topicSteps.getTopicStepList();
                    for (Step step : stepList) {
                        DataBaseUtils.insertStep(mContext, step);
                    }
                }
            }
        }
        if (plan.getWeek() == -1){
            try {
                List<Topics> _topicsList = plan.getTopicsList();
                if (_topicsList != null && !_topicsList.isEmpty()) {
                    plan.setStartTime(Utils.getDateTime("yyyyMMdd", _topicsList.get(0).getWorkoutDatetimeInMillis()));
                    DataBaseUtils.updateDataStartTime(this, plan.getId(), plan.getStartTime());
                    List<TopicItems> itemList = _topicsList.get(0).getTopicItemsList();
                    if (itemList != null && !itemList.isEmpty()) {
                        TopicItems item = itemList.get(0);
                        if (item != null)
                            ItemSummaryFragment.calculationTSSIF(this,plan, item);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String chartPath = "";
        List<Map<String, Float>> pathList = TrainPaintView.getPathValues(plan);
        if (pathList != null) {
            int count = pathList.size();
            for (int j = 0; j < count; j++) {
                Map<String, Float> map = pathList.get(j);
                chartPath += (map.get("X") + "," + map.get("Y"));
                if (j != (count - 1))
                    chartPath += ";";
            }
        }
        if (!chartPath.isEmpty()) {
            DataBaseUtils.updateDataChartString(mContext, plan.getId(), chartPath);
        }

        String filename = getPlanFileName(plan);
        File planFile = new File(getExternalFilesDir(null), "plan");
        File targetFile = new File(planFile, filename);
        String savePath = targetFile.getPath();
        if(Utils.saveJsonFile(jsonObject, savePath)){
            DataBaseUtils.updateDatajsonFilePath(mContext, plan.getId(), savePath);
            plan.setJsonFilePath(savePath);
            return plan;
        }
        else
            return null;
    }

    /**
     * The default name is "<id>.json", so id 42 gives "42.json". Trainingpeaks plans become
     * "tp_<id>_<yyyyMMddHHmmss>.json", using the first topic's workout time. Such a plan must
     * therefore have at least one topic, or get(0) throws.
     */
    public static String getPlanFileName(Plan plan) {
        String filename = plan.getId() + ".json";
        if (TrainingFrom.getTrainningFrom(plan.getId()) == TrainingFrom.Trainingpeaks) {
            Topics topics = plan.getTopicsList().get(0);
            long dateTime = Utils.stringDateToTime("yyyy-MM-dd'T'HH:mm:ssZ", topics.getWorkoutDatetime());
            String time = Utils.getDateTime("yyyyMMddHHmmss", dateTime);
            filename = "tp_" + plan.getId() + "_" + time + ".json";
        }
        return filename;
    }

    private TPDownloadFinishedListener tpDownloadFinishedListener;

    public void setTPDownloadFinishedListener(TPDownloadFinishedListener tpDownloadFinishedListener) {
        this.tpDownloadFinishedListener = tpDownloadFinishedListener;
    }

    /**
     * Clears the listener so later downloads do not call back into it.
     */
    public void unRegisterTPDownloadFinishedListener() {
        this.tpDownloadFinishedListener = null;
    }


    public boolean UploadToStrava(Context context, final File file, final String uploadLog) {

      Loog.d(TAG,"UploadToStrava");

        final SharedPreferences sp = context.getSharedPreferences("PartyDetail", MODE_PRIVATE);
        String token = sp.getString("Strava_Token", null);
        // Without a stored token the method returns false before checking or creating the file.
        if (token == null) {

           Loog.d(TAG," token == null");

            return false;
        }
        if (file != null && file.exists()) {
           Loog.d(TAG," file=" + file.getPath());
            String mimeType = Utils.getMimeType(file.getPath());
           Loog.d(TAG," mimeType=" + mimeType);
            // Only files whose mime type is reported as "fit" are sent, matching DataType.FIT
            // below.
            if (mimeType == null || !mimeType.equals("fit"))
                return false;
        } else {
            // file does not exist, start creating the fit file
            try {
                startFitCreater(Long.parseLong(uploadLog));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return false;
        }


      Loog.d(TAG,"start");
        Log.d("UploadToStrava",file.getPath());

        new Thread(new Runnable() {
            @Override
            public void run() {
                  checkStravaToken();

                // The token is read again here rather than reusing the earlier value, so anything
                // checkStravaToken stored in "Strava_Token" is used.
                StravaConfig config = StravaConfig.withToken(sp.getString("Strava_Token", null))
                        .debug()
                        .build();

               UploadAPI uploadAPI = new UploadAPI(config);

                final String channelId = "com.belleria.workoutplus.channel";

                // The set holds the sync-log ids whose upload is in progress, so a second call for
                // the same id skips the upload. The id is removed in the finally block, so a
                // failed upload can be retried.
                if (!uploadSet_Strava.contains(uploadLog)) {
                    uploadSet_Strava.add(uploadLog);

                    String file_id = uploadLog;
                    String m_id = "";
                    String wod = Utils.getSyncLogContent(mContext, file_id);
                    String file_name = file.getName();

                    // counts as failed unless the upload or a duplicate activity is confirmed
                    boolean isFailed = true;
                    String msg = "";

                    try {
                          UploadStatus uploadStatus = uploadAPI.uploadFile(file)
                                  .withDataType(DataType.FIT)
                                  .withActivityType(UploadActivityType.VIRTUAL_RIDE)
                                  .withName("A complete ride around the city")
                                  .withDescription("No description")
                                  .isPrivate(false)
                                  .hasTrainer(false)
                                  .isCommute(false)
                                  .withExternalID(file.getName())
                                  .execute();

                          if (uploadStatus.getError() == null) {
                            m_id = String.valueOf(uploadStatus.getId());
                              isFailed = false;
                         } else {
                            Log.e("UploadToStrava","error: " + uploadStatus.getError());
                            msg = uploadStatus.getError();
                              isFailed = true;
                        }
                    } catch(StravaAPIException stravaAPIException)  {

                        String errmsg = stravaAPIException.getMessage();

                        Log.e("UploadToStrava","StravaAPIException: " + errmsg);

                        // A duplicate is counted as a success. The existing activity id and the
                        // error text are read from the message as JSON. If that parse fails, m_id
                        // stays empty but the log is still recorded as not failed.
                        if (errmsg.contains("duplicate of activity")) {
                            Log.e("UploadToStrava","StravaAPIException: "+ file.getName() + " duplicate of activity");

                            try {
                                JSONObject jsonObject = new JSONObject(errmsg);
                                m_id = String.valueOf(jsonObject.getLong("id"));
                                msg = jsonObject.getString("error");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isFailed = false;

                        } else {
                            msg = errmsg;
                            isFailed = true;
                        }

                    } catch(Exception e) {

                        e.printStackTrace();
                        Log.e("UploadToStrava","uploadFile error: " + e.getMessage());

                        msg = e.getMessage();
                        isFailed = true;

                    } finally {

                        long updateDate = (new Date()).getTime();
                        // The failed column is stored as 1 for failed and 0 for success.
                        SyncLog syncLog = new SyncLog(file_id, 0, "S", 0, m_id, wod, updateDate, isFailed? 1 : 0, file_name, msg);

                        DataBaseUtils.insertSyncLog(mContext, syncLog);

                        uploadSet_Strava.remove(uploadLog);

                        if (isFailed) {

                            Notification.Builder builder = null;
                            builder = new Notification.Builder(mContext)
                                    .setSmallIcon(R.drawable.icn_note_normal)
                                    .setColor(getResources().getColor(R.color.colorBlue))
                                    .setTicker("Strava " + getString(R.string.upload_failed))
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setContentTitle("Strava " + getString(R.string.upload_failed));

                            showNotification(channelId, getString(R.string.belleria_notification_channel),
                                         1, builder.build());
                        }

                    }

                    // This runs only when this call performed the upload, not when it was skipped
                    // as already in progress.
                    checkUploadStatus();
                }

            }
        }).start();

        // True only means the upload thread was started. The result is written to the sync log
        // and, on failure, shown as a notification.
        return true;
    }
}
