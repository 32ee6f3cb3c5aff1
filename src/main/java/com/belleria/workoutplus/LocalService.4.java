package com.belleria.workoutplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.fitconverter.FitCreater;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.FileSource;
import com.belleria.workoutplus.data.FitUploadstatus;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.data.TrainerFitCreater;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that builds FIT files for recorded tracks and uploads them to the linked
 * third-party accounts, then reports completion to a registered UploadListener.
 */
public class LocalService extends Service {

    public final String TAG=LocalService.class.getSimpleName();

    private UploadListener mUploadListener;
    private FitCreatedListener mFitCreatedListener;
    private DownloadStravaRouteListener mDownloadStravaRouteListener;

    /*--Online data upload to third-party server--*/
    private FitUploadstatus mUploadStatus = FitUploadstatus.finish;

    /**
     * Static in-flight sets, one per party, keyed by the uploadLog string (the track ID as text).
     * An entry is added before an upload thread starts and removed when it ends; checkUploadStatus
     * waits until all five are empty.
     */
    public static HashSet<String> uploadSet_Strava = new HashSet<>();
    public static HashSet<String> uploadSet_Belleria = new HashSet<>();
    public static HashSet<String> uploadSet_Trainingpeaks = new HashSet<>();
    public static HashSet<String> uploadSet_BelleriaCN = new HashSet<>();
    public static HashSet<String> uploadSet_Xingzhe = new HashSet<>();
    /**
     * Track IDs that already have a FitCreater started, so the same track is never converted twice
     * at once.
     */
    public static HashSet<Long> setFitCreater = new HashSet<>();

    private Context mContext;
    List<RecordData> noUploadFile_Strava = new ArrayList<RecordData>();
    List<RecordData> noUploadFile_Belleria = new ArrayList<RecordData>();
    List<RecordData> noUploadFile_Trainingpeaks = new ArrayList<RecordData>();
    List<RecordData> noUploadFile_BelleriaCN = new ArrayList<RecordData>();
    List<RecordData> noUploadFile_Xingzhe = new ArrayList<RecordData>();

    public static boolean isNetworkOn = false;

    interface ResponseListener{
        void response(int code);
    }

    public interface UploadListener{
        void uploadFinished(boolean success);
    }

    public interface FitCreatedListener{
        void onFitCreated();
    }

    public void setFitCreatedListener(FitCreatedListener listener){
        mFitCreatedListener=listener;
    }

    public void unRegisterFitCreatedListener(){
        mFitCreatedListener=null;
    }

    private void startFitCreater(long trackID){
        // The ID is added only after execute() is called; a second call for the same track while
        // it is in the set does nothing.
        if (!setFitCreater.contains(trackID)) {
            Log.d(TAG, "startFitCreater:" + trackID);

            Profile profile=ProfileActivity.getProfile(this);
            TrainerFitCreater fitCreater=new TrainerFitCreater(trackID,profile);
            FitCreater creater=new FitCreater(this,fitCreater);
            creater.setFitCreaterListener(m_FitCreaterListener);
            creater.execute();
            setFitCreater.add(trackID);
        }
    }

    public interface DownloadStravaRouteListener{
        void onUpdateSuccess();
        void onUpdateFailed();
    }

    public void setDownloadStravaRouteListener(DownloadStravaRouteListener listener){
        mDownloadStravaRouteListener=listener;
    }

    public void unRegisterDownloadStravaRouteListener(){
        mDownloadStravaRouteListener=null;
    }

    /**
     * Re-sends one track to a single party. The party code "S", "X" or "TP" must match the codes
     * used for the upload history and the sync log.
     */
    private void reUploadLogThirtyParty(long trackID, String party){
        Log.d(TAG, "reUploadLogThirtyParty");

        RecordData data=new DatabaseHelper(this).readSummaryRecordDataForTrackID(trackID);
        if(data==null){
            return;
        }

        // Set before any upload starts so the closing checkUploadStatus can move the status back
        // to finish. If no branch starts an upload, the sets are empty and that happens at once.
        mUploadStatus = FitUploadstatus.uploading;
        File fitfile;

        if (party.contentEquals("S")){
            PartyData dataParty= DataBaseUtils.queryParty_name(mContext,"Strava");
            if ((dataParty!=null)&&(dataParty.isLoginStatus())&&(dataParty.isAutoUpload())){
                fitfile=newUploadFile(FileSource.WORKOUTPLUS,data.fitPath);
                UploadToStrava(this,fitfile,String.valueOf(data.trackID));
            }
        }

        if (party.contentEquals("X")){
            PartyData dataParty= DataBaseUtils.queryParty_name(mContext,"Belleria");
            if ((dataParty!=null)&&(dataParty.isLoginStatus())&&(dataParty.isAutoUpload())){
                fitfile=newUploadFile(FileSource.WORKOUTPLUS,data.fitPath);
                UploadToBelleria(this,fitfile, data);
            }
        }

        if (party.contentEquals("TP")){
            PartyData dataParty= DataBaseUtils.queryParty_name(mContext,"TrainingPeaks");
            if ((dataParty!=null)&&(dataParty.isLoginStatus())&&(dataParty.isAutoUpload())){
                fitfile=newUploadFile(FileSource.WORKOUTPLUS,data.fitPath);
                UploadToTrainingPeaks(this,fitfile, String.valueOf(data.trackID));
            }
        }

        checkUploadStatus();
    }

    /**
     * Fills the per-party pending lists with every record from time 0 up to now that has no upload
     * entry for that party. Parties that are not logged in or have auto-upload off keep their
     * lists as they are.
     */
    private void prepareUploadData(){
        mUploadStatus = FitUploadstatus.prepare;

        /*Query data of party */
        PartyData dataStrava = DataBaseUtils.queryParty_name(mContext, "Strava");
        PartyData dataBelleria = DataBaseUtils.queryParty_name(mContext, "Belleria");
        PartyData dataTP = DataBaseUtils.queryParty_name(mContext, "TrainingPeaks");
        DataBaseUtils.queryParty_name(mContext, "BelleriaCN");

        if ((dataStrava!=null)&&(dataStrava.isLoginStatus())&&(dataStrava.isAutoUpload())) {
            noUploadFile_Strava = filterNoUploadedList(new DatabaseHelper(mContext).readSummaryRecordDataForDate(0, new Date().getTime()), DataBaseUtils.queryUploadedRecordId(mContext, "S"));
        }

        if ((dataBelleria!=null)&&(dataBelleria.isLoginStatus())&&(dataBelleria.isAutoUpload())) {
            noUploadFile_Belleria = filterNoUploadedList(new DatabaseHelper(mContext).readSummaryRecordDataForDate(0, new Date().getTime()), DataBaseUtils.queryUploadedRecordId(mContext, "X"));
        }

        if ((dataTP!=null)&&(dataTP.isLoginStatus())&&(dataTP.isAutoUpload())){
            noUploadFile_Trainingpeaks=filterNoUploadedList(new DatabaseHelper(mContext).readSummaryRecordDataForDate(0,new Date().getTime()),DataBaseUtils.queryUploadedRecordId(mContext,"TP"));
        }
    }

    /*
    *This is prepare start upload data
    * */
    private void uploadLogThirtyParty(){
        // Runs only when the previous round has finished, so two rounds never overlap.
        if (mUploadStatus==FitUploadstatus.finish) {

            prepareUploadData();

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            Log.v(TAG, "FitReceiver network_status chang");

            if (networkInfo != null && networkInfo.isAvailable()) {
                isNetworkOn = true;
                Log.d(TAG, "當前網路名稱：" +
                        networkInfo.getTypeName());
                startUploadFit();
            } else {
                // With no network the status becomes network_error. checkUploadStatus still treats
                // this as done once the in-flight sets are empty.
                mUploadStatus = FitUploadstatus.network_error;
                isNetworkOn = false;
                Log.d(TAG, "無網路");
            }

            checkUploadStatus();
        }
    }

    public void setUploadListener(UploadListener listener){
        mUploadListener =listener;
    }

    public void unRegisterUploadListener(){
        mUploadListener=null;
    }

    /**
     * Completes a round only from uploading or network_error, and only when no party has an upload
     * in flight. The status prepare is left alone. The listener is always told true, whatever the
     * outcomes of the single uploads were.
     */
    public void checkUploadStatus(){

        if (((mUploadStatus==FitUploadstatus.uploading)||(mUploadStatus== FitUploadstatus.network_error)) &&
                ((uploadSet_Belleria.size()==0)&&(uploadSet_Trainingpeaks.size()==0)&&(uploadSet_Strava.size()==0)&&(uploadSet_BelleriaCN.size()==0)&&(uploadSet_Xingzhe.size()==0))){

            noUploadFile_Strava.clear();
            noUploadFile_Belleria.clear();
            noUploadFile_Trainingpeaks.clear();
            noUploadFile_BelleriaCN.clear();
            noUploadFile_Xingzhe.clear();

            mUploadStatus = FitUploadstatus.finish;
            if (mUploadListener!=null){
                mUploadListener.uploadFinished(true);
            }
        }
    }

    /**
     * Returns true when the file is a FIT file and either a new upload thread was started or the
     * same uploadLog is already in flight. If the file is missing, it starts FIT creation for
     * uploadLog as a track ID and returns false.
     */
    private boolean UploadToTrainingPeaks(final Context context,final File file,final String uploadLog){
        Loog.d(TAG,"UploadToTrainingPeaks");

        final SharedPreferences sharedPreferences= context.getSharedPreferences("PartyDetail",MODE_PRIVATE);
        String access_token = sharedPreferences.getString("TrainingPeaks_access_token", null);
        String token_type = sharedPreferences.getString("TrainingPeaks_token_type", "");
        // Built before the null check. Token type "Bearer" with token "abc" gives "Bearer abc". A
        // missing token type gives " abc", with a leading space.
        final String authorization = token_type + " " + access_token;

        if (access_token == null){
            return false;
        }

        if ((file != null) && file.exists()) {

            Loog.d(TAG," file="+file.getPath());

            String mime = Utils.getMimeType(file.getPath());
            Loog.d(TAG," mimeType="+mime);

            if ((mime != null) && (mime.equals("fit"))) {

                Loog.d(TAG,"start");
                // An empty token gets past the null check above, so nothing is uploaded here, yet
                // the method still returns true.
                if ((access_token != null) && (!access_token.isEmpty()) && (!uploadSet_Trainingpeaks.contains(uploadLog))) {

                    // Claimed on the caller's thread before the worker starts, so a second call
                    // for the same log is turned away at once.
                    uploadSet_Trainingpeaks.add(uploadLog);

                    new Thread() {
                        public void run() {

                            String message="";
                            String id = "";
                            int errorState=1;

                            String payload=Utils.getSyncLogContent(mContext,uploadLog);
                            String fileName=file.getName();

                            try {
                                // Only the count bytes returned by this single read are
                                // Base64-encoded. The 100 spare bytes are never sent.
                                byte content[] = new byte[(int) file.length() + 100];

                                FileInputStream inputStream = new FileInputStream(file);
                                int count = inputStream.read(content);

                                String myContent = new String(Base64.encode(content, 0, count, Base64.DEFAULT));

                                Request<String> request = NoHttp.createStringRequest("https://api.trainingpeaks.com/v1/file" , RequestMethod.POST);
                                request.addHeader("Authorization", authorization);
                                request.setPriority(Priority.DEFAULT);

                                request.add("UploadClient", "Belleria");
                                request.add("FileName", file.getName());
                                request.add("Data", myContent);

                                Response<String> response = NoHttp.startRequestSync(request);
                                Log.d(TAG, "Upload file:" + file.getName());

                                // The result is taken from a "ResponseCode" header, not from the
                                // HTTP status line. A null value is handled as a failed request.
                                String m = response.getHeaders().getValue("ResponseCode");
                                if (m != null) {
                                    Log.d(TAG, "ResponseCode=" + m);

                                    if (m.equals("200")) {
                                        errorState=0;
                                        m = "200 Ok";
                                        Log.d(TAG, "success!!");

                                        String body = response.get();
                                        Log.d(TAG, body);
                                        try {
                                            // A success body is read as a JSON array whose first
                                            // object carries "Id". If parsing fails, the upload
                                            // still counts as a success with an empty id.
                                            JSONArray bodyArray = new JSONArray(body);
                                            JSONObject bodyObject = bodyArray.getJSONObject(0);
                                            id = bodyObject.getString("Id");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (m.equals("422")) {
                                        // The server already has this file, so it is logged as a
                                        // success and no failure notification is shown.
                                        errorState=0;
                                        m = "422 duplicate";
                                    } else if (m.equals("401")) {
                                        errorState=1;
                                        m = "401 Token Unavailable";

                                        // On 401 the refresh token is used to get a new access
                                        // token. If the refresh returns 200, the whole upload is
                                        // started again.
                                        String ref_token = sharedPreferences.getString("TrainingPeaks_refresh_token",null);

                                        String tokenURL="https://oauth.trainingpeaks.com/oauth/token";

                                        RefreshTPTokenTask refreshTPTokenTask = new RefreshTPTokenTask();
                                        refreshTPTokenTask.setListener(new ResponseListener() {
                                            @Override
                                            public void response(int code) {
                                                // By the time this callback runs, the finally block
                                                // has normally removed the entry already. Removing
                                                // it again here lets the retry claim it afresh.
                                                uploadSet_Trainingpeaks.remove(uploadLog);
                                                if (code==200){
                                                    UploadToTrainingPeaks(context, file,uploadLog);
                                                }
                                            }
                                        });
                                        refreshTPTokenTask.execute(tokenURL,ref_token);
                                    } else if (m.equals("415")) {
                                        errorState=1;
                                        m = "415 Unsupported Media Type";
                                    } else if (m.equals("501")) {
                                        errorState=1;
                                        m = "501 Not Implemented";
                                    } else if (m.equals("503")) {
                                        errorState=1;
                                        m = "503 Service Unavailable";
                                    } else {
                                        errorState=1;
                                    }
                                    message = m;

                                } else {
                                    Exception e = response.getException();
                                    Log.d(TAG, "Exception m=" + e.getMessage());
                                    errorState=1;
                                    message = e.getMessage();
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                Log.e(TAG,"UploadToTrainingPeaks err:"+e1.toString());
                                errorState=1;
                                message=e1.getMessage();
                            }catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "UploadToTrainingPeaks err2:" + e.toString());
                                errorState=1;
                                message=e.getMessage();
                            }finally {
                                // Runs for every outcome, so each attempt leaves exactly one sync
                                // log row, with errorState 0 for success or duplicate and 1
                                // otherwise.
                                long time = new Date().getTime();
                                SyncLog syncLog=new SyncLog(uploadLog,0,"TP",0,id,payload,time,errorState,fileName,message);
                                DataBaseUtils.insertSyncLog(mContext,syncLog);

                                uploadSet_Trainingpeaks.remove(uploadLog);

                                // A 401 also shows a failure notice here, even though a retry may
                                // follow after the token refresh.
                                if (errorState==1){
                                    Notification.Builder m_Builder = new Notification.Builder(mContext)
                                            .setSmallIcon(R.drawable.icn_note_normal)
                                            .setColor(getResources().getColor(R.color.colorBlue))
                                            .setTicker("TrainingPeaks " + getString(R.string.upload_failed))
                                            .setContentTitle("TrainingPeaks " + getString(R.string.upload_failed))
                                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                                    showNotification("com.belleria.workoutplus.channel", getString(R.string.belleria_notification_channel), NotificationManager.IMPORTANCE_DEFAULT, m_Builder.build());
                                }
                            }
                            // Called from the worker thread after the entry has been released, so
                            // the last upload to finish closes the round.
                            checkUploadStatus();
                        }
                    }.start();
                }
                return true;
            } else {

                return false;

            }
        } else {

            // A missing file means the FIT file has not been built yet. An uploadLog that is not
            // numeric only prints a stack trace.
            try {
                startFitCreater(Long.parseLong(uploadLog));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

}
