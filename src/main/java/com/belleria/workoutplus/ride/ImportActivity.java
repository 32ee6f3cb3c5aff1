/*
 * Imports a route or workout plan file that another app opens through this activity's intent URI.
 * On start, ImportDataTask finds the file's display name. When OK is pressed, getDataStringTask
 * reads the file as text and sends it to a handler chosen by the file's extension. GPX goes
 * through GPXFileRunnable. XPR and XPW JSON are parsed on their own threads. FIT is given to the
 * FitParser singleton, and its registered callback builds a route JSON on another thread. Worker
 * threads write mCurrentPage and mResultCode, then post to mHandler, which redraws views on the
 * main thread. The FIT callback is registered in init and must be unregistered in onDestroy.
 */
package com.belleria.workoutplus.ride;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.FitParserCallback;
import com.belleria.sportmanager.datamanager.datamodel.LatLong;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.sportmanager.datamanager.fitconverter.FitParser;
import com.belleria.sportmanager.datamanager.fitconverter.FitParserStatus;
import com.belleria.sportmanager.datamanager.gpxconverter.GPXFileRunnable;
import com.belleria.sportmanager.datamanager.gpxconverter.GPXListener;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXInputData;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXOutputData;
import com.belleria.sportmanager.datamanager.math.GeographyMath;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.WelcomeActivity;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.view.MyAppActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportActivity extends MyAppActivity
        implements View.OnClickListener
{
    /**
     * Page ids: mCurrentPage holds one of these, and setLayout uses it to pick the text, radio
     * panel and buttons to show.
     */
    private static final int PAGE_IMPORT = 1;
    private static final int PAGE_PROGRESS = 2;
    private static final int PAGE_ERROR = 3;
    private static final int PAGE_CHOOSETYPE = 4;
    private static final int PAGE_SUCCESS = 5;

    /**
     * Result codes given to setResult when leaving the success page. In this class, GPX, XPR and
     * FIT imports set IMPORT_ROUTE, and XPW imports set IMPORT_WORKOUT.
     */
    public static final int IMPORT_ROUTE = 1;
    public static final int IMPORT_WORKOUT_POWER = 2;
    public static final int IMPORT_WORKOUT_HRM = 3;
    public static final int IMPORT_WORKOUT = 4;

    public static final String TAG = ImportActivity.class.getSimpleName();

    private TextView mtvText;
    private FrameLayout mlayoutRadioType;
    private RadioGroup mradioType;
    private Button mbtnOK;
    private Button mbtnCancel;

    /**
     * The incoming URI. It is read once as text by getDataStringTask, and again as bytes when a
     * FIT file is copied to the cache.
     */
    private Uri muriData;
    /**
     * Display name set by importData. It decides dispatch by extension, labels the import page and
     * names the FIT cache copy; it stays null if no name could be found.
     */
    private String mfileName;


    /**
     * Chosen only from the file name's extension by getFileType; content is never inspected.
     */
    public enum FileType
    {
        GPX, // gpx file
        XPR, // xpr file
        XPW,  // xpw file
        FIT // fit file
    }

    /**
     * Written from both the main thread and worker threads; the handler reads it when message 1
     * arrives.
     */
    private int mCurrentPage = PAGE_IMPORT;
    /**
     * Stays 0 until an import succeeds; onBackPressed passes it to setResult only when it is
     * non-zero.
     */
    private int mResultCode;

    // fit
    private FitParser mfitParser;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * posts from worker threads are redrawn on the UI thread. Message 1 redraws whatever page
     * mCurrentPage holds, message 2 forces the success page, and other values are ignored.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                setLayout(mCurrentPage);
            }
            else if (msg.what == 2)
            {
                mCurrentPage = PAGE_SUCCESS;
                setLayout(mCurrentPage);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_import);

        // Views must be found before listeners are attached, and before init posts the message
        // that makes setLayout touch them.
        findContentView();
        setViewListener();
        init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        uninit();
    }

    private void findContentView()
    {
        mtvText = (TextView) findViewById(R.id.tvText);
        mlayoutRadioType = (FrameLayout) findViewById(R.id.layoutRadioType);
        mradioType = (RadioGroup) findViewById(R.id.radioType);
        mbtnOK = (Button) findViewById(R.id.btnOK);
        mbtnCancel = (Button) findViewById(R.id.btnCancel);
    }

    private void setViewListener()
    {
        mbtnOK.setOnClickListener(this);
        mbtnCancel.setOnClickListener(this);
    }

    /**
     * Titles go into the custom toolbar text view, since FEATURE_NO_TITLE removes the window
     * title.
     */
    @Override
    public void setTitle(int strId)
    {
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(strId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(title);
    }

    private void init()
    {
        // The singleton keeps this callback until uninit removes it; both calls must stay paired.
        mfitParser = FitParser.getInstance(MainApplication.mContext);
        // register callbacks
        mfitParser.registerFitParserCallback(m_FitParserCallback);

        String action = getIntent().getAction();
        Log.d(TAG, "action - " + action);
        // An ACTION_VIEW intent without the "import_uri" extra is sent on to WelcomeActivity with
        // the flag added, and this instance closes. Only an ACTION_VIEW intent that already
        // carries the extra goes on to the import below.
        if (action != null && action.equals(Intent.ACTION_VIEW))
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null || !bundle.containsKey("import_uri"))
            {
                Intent intent = getIntent();
                intent.putExtra("import_uri", true);
                intent.setClass(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }
        // With no data URI there is nothing to import, so the activity closes. The first message 1
        // draws the import page while mfileName is still null; ImportDataTask posts message 1
        // again after the name is known.
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            mCurrentPage = PAGE_IMPORT;
            mHandler.sendEmptyMessage(1);
            muriData = uri;
            new ImportDataTask().execute();
        }
        else
        {
            finish();
        }
    }

    private void uninit()
    {
        mfitParser.unregisterFitParserCallback(m_FitParserCallback);
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while a parse is running, so the worker's result always has a live
        // screen to report to.
        if (mCurrentPage == PAGE_PROGRESS)
            return;
        // The result code reaches the caller only when leaving from the success page.
        if (mCurrentPage == PAGE_SUCCESS && mResultCode != 0)
            setResult(mResultCode);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is handled like back, then still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Safe to call repeatedly: the fragment, looked up by tag, is added only if absent and removed
     * only if present. Removal tolerates state loss; addition uses a plain commit.
     */
    public void showProgress(boolean show)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if (fragment == null)
        {
            if (show)
            {
                Fragment f = new MyPregressFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layoutContainer, f, MyPregressFragment.TAG)
                        .commit();
            }
        }
        else
        {
            if (!show)
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Every branch sets all three areas (text, radio panel, buttons), so switching pages leaves
     * nothing over from the previous one; unknown page values change nothing.
     */
    private void setLayout(int page)
    {
        if (page == PAGE_IMPORT)
        {
            showProgress(false);
            mtvText.setText(mfileName);
            mlayoutRadioType.setVisibility(View.GONE);
            mbtnOK.setVisibility(View.VISIBLE);
            mbtnCancel.setVisibility(View.VISIBLE);
        }
        else if (page == PAGE_PROGRESS)
        {
            showProgress(true);
            mtvText.setText(R.string.data_importing);
            mlayoutRadioType.setVisibility(View.GONE);
            // INVISIBLE, unlike GONE, keeps the buttons' space so the layout does not jump while
            // the progress fragment shows.
            mbtnOK.setVisibility(View.INVISIBLE);
            mbtnCancel.setVisibility(View.INVISIBLE);
        }
        else if (page == PAGE_ERROR)
        {
            showProgress(false);
            mtvText.setText(R.string.incompatible_file);
            mlayoutRadioType.setVisibility(View.GONE);
            mbtnOK.setVisibility(View.VISIBLE);
            mbtnCancel.setVisibility(View.GONE);
        }
        else if (page == PAGE_CHOOSETYPE)
        {
            // The radio panel is reset to the power option each time this page is drawn.
            showProgress(false);
            mtvText.setText("");
            mlayoutRadioType.setVisibility(View.VISIBLE);
            mradioType.check(R.id.radioPower);
            mbtnOK.setVisibility(View.VISIBLE);
            mbtnCancel.setVisibility(View.GONE);
        }
        else if (page == PAGE_SUCCESS)
        {
            showProgress(false);
            String text = getString(R.string.msg_import_success) + "\n" + getString(R.string.msg_import_success_delete);
            mtvText.setText(text);
            mlayoutRadioType.setVisibility(View.GONE);
            mbtnOK.setVisibility(View.VISIBLE);
            mbtnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == mbtnOK)
        {
            // From the import page, the progress page is drawn first, then the file is read off
            // the main thread.
            if (mCurrentPage == PAGE_IMPORT)
            {
                mCurrentPage = PAGE_PROGRESS;
                mHandler.sendEmptyMessage(1);
                new getDataStringTask().execute();
            }
            else if (mCurrentPage == PAGE_ERROR)
            {
                finish();
            }
            else if (mCurrentPage == PAGE_CHOOSETYPE)
            {
                mradioType.getCheckedRadioButtonId();
            }
            else if (mCurrentPage == PAGE_SUCCESS)
            {
                onBackPressed();
            }
        }
        // Cancel acts only on the import page; on every other page it is hidden or invisible.
        if (v == mbtnCancel)
        {
            if (mCurrentPage == PAGE_IMPORT)
            {
                finish();
            }
        }
    }

    /**
     * Reads the whole URI as text in the background; onPostExecute runs on the main thread and
     * starts the type-specific parse.
     */
    private class getDataStringTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... params)
        {
            return getDataString(muriData);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            if (s != null)
            {
                // Dispatch uses the file name, not the content. GPX, XPR and XPW parse the text
                // read above, while FIT is given a file copied from the URI and this text goes unused.
                FileType type = getFileType(mfileName);
                // For the four known types, mCurrentPage is still PAGE_PROGRESS when message 1 is
                // posted below, so the progress view stays until the worker posts its own result.
                // For an unknown type, or a failed FIT copy, the error page is shown at once.
                if (type == null)
                    mCurrentPage = PAGE_ERROR;
                else if (type == FileType.GPX)
                    parserGPXData(s);
                else if (type == FileType.XPR)
                    new Thread(new ParserXPRRunnable(s)).start();
                else if (type == FileType.XPW)
                    new Thread(new ParserXPWRunnable(s)).start();
                else if (type == FileType.FIT)
                    parserFITData(muriData);
            }
            else
            {
                // A null string means the stream could not be opened or read.
                mCurrentPage = PAGE_ERROR;
            }

            mHandler.sendEmptyMessage(1);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    /**
     * Finds the display name in the background, then redraws so the import page shows it.
     */
    private class ImportDataTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            importData(muriData);
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);

            mHandler.sendEmptyMessage(1);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    public static FileType getFileType(String fileName)
    {
        // Takes the text after the last dot and compares it ignoring case, so "Ride.Track.GPX"
        // gives GPX. A name with no dot yields lastIndexOf -1, and +1 makes it 0, so the whole
        // name is compared: "README" gives null. Requires a non-null name.
        FileType type = null;

        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (extension.equalsIgnoreCase("gpx"))
            type = FileType.GPX;
        else if (extension.equalsIgnoreCase("xpr"))
            type = FileType.XPR;
        else if (extension.equalsIgnoreCase("xpw"))
            type = FileType.XPW;
        else if (extension.equalsIgnoreCase("fit"))
            type = FileType.FIT;

        return type;
    }

    /**
     * Prefers the content provider's DISPLAY_NAME for content URIs and falls back to the last path
     * segment. An unknown extension moves the page to error. With no name at all it returns early,
     * leaving mfileName null and the page unchanged.
     */
    private void importData(Uri uri)
    {
        Log.d(TAG, "importData Uri - " + uri.toString());
        String fileName;
        String scheme = uri.getScheme();
        Log.d(TAG, "importData scheme - " + scheme);
        final String SCHEME_CONTENT = "content";

        fileName = null;

        if (SCHEME_CONTENT.equals(scheme))
        {
            try
            {
                // Any query failure is caught, and the last-path-segment fallback below then
                // applies.
                Cursor c = getContentResolver().query(uri, null, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    int DISPLAY_NAME = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    Log.d(TAG, " ColumnIndex DISPLAY_NAME = " + DISPLAY_NAME);
                    if (DISPLAY_NAME != -1)
                    {
                        fileName = c.getString(DISPLAY_NAME);
                    }
                }
                else
                {
                    Log.d(TAG, " c = null");
                }
                // Closed whether or not a first row existed.
                if (c != null)
                    c.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, e.toString());
            }
        }
        if (fileName == null)
        {
            fileName = uri.getLastPathSegment();
            Log.d(TAG, "fileName  getLastPathSegment - " + fileName);
        }
        if (fileName == null)
        {
            Log.d(TAG, "fileName == null");
            return;
        }
        Log.d(TAG, "fileName - " + fileName);
        mfileName = fileName;


        FileType type = getFileType(mfileName);
        if (type == null)
            mCurrentPage = PAGE_ERROR;
    }

    /**
     * Reads every line and appends "\n" after each, so CRLF endings become LF and a final newline
     * is always added. Bytes are decoded with InputStreamReader's default charset. A null stream
     * or any exception returns null, while an empty file returns "" and dispatch still goes ahead.
     */
    private String getDataString(Uri uri)
    {
        String fileData = null;

        try
        {
            InputStream is = getContentResolver().openInputStream(uri);

            if (is == null)
            {
                Log.d(TAG, " is == null");
                return null;
            }

            StringBuffer sb = new StringBuffer();
            try
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String s;
                if (is != null)
                {
                    while ((s = br.readLine()) != null)
                    {
                        sb.append(s + "\n");
                    }
                }
            }
            finally
            {
                // Closes the stream even when reading throws; the exception then reaches the outer
                // catch.
                is.close();
            }

            fileData = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }

        if (fileData == null)
        {
            Log.d(TAG, "fileData == null");
        }

        return fileData;
    }


    //--------------------------------------------------------------------------------------------------------
    // GPX file for Route
    //--------------------------------------------------------------------------------------------------------
    private void parserGPXData(String dataString)
    {
        // GPX text and an output folder under the app's external files (route/gpx) are given to
        // GPXFileRunnable on a new thread. Each listener outcome reports only by setting fields
        // and posting to mHandler.
        GPXInputData gpx = new GPXInputData();
        gpx.gpxStr = dataString;
        gpx.outputFolderPath = new File(getExternalFilesDir(null), "route" + File.separator + "gpx").getAbsolutePath();

        GPXFileRunnable gpxRunnable = new GPXFileRunnable(gpx);
        gpxRunnable.setListener(new GPXListener()
        {
            @Override
            public void success(GPXOutputData output)
            {
                Log.v("Chk", "success");
                // saveRoute returns a route on every path, including when the route already
                // exists, so every success here sets IMPORT_ROUTE.
                if (saveRoute(output) != null)
                    mResultCode = IMPORT_ROUTE;
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void writeFileFail(GPXInputData data)
            {
                Log.v("Chk", "writeFileFail");
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void outofLimit(GPXInputData data)
            {
                Log.v("Chk", "outofLimit");
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void parserFail(GPXInputData data)
            {
                Log.v("Chk", "parserFail");
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }

        });
        new Thread(gpxRunnable).start();
    }

    /**
     * Routes are keyed by data.ID with type "EXT". An existing route is returned as is, with no
     * insert or update. The insert result is not checked.
     */
    private MyRoute saveRoute(GPXOutputData data)
    {
        MyRoute route = new MyRoute();
        route.setId(data.ID);
        route.setType("EXT");

        if (DataBaseUtils.isRouteExist(this, route.getId(), route.getType()))
            return route;

        route.setName(data.name);
        route.setDistance(data.distance);
        route.setAscent(data.ascent);
        route.setDescent(data.descent);
        route.setDifficulty(data.difficulty);

        route.setFilePath(data.filePath);

        // The creation time comes from the second "_"-separated part of the ID:
        // "GPX_1700000000000" gives 1700000000000 ms. With no "_" or a non-numeric part, the
        // exception is caught and millis stays 0.
        long millis = 0;
        try
        {
            String s[] = data.ID.split("_");
            millis = Long.parseLong(s[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        route.setDatetimeCreate(Utils.getDateTime("yyyy-MM-dd HH:mm:ss", millis));
        route.setDatetimeUpdate(route.getDatetimeCreate());

        DataBaseUtils.insertRoute(this, route);
        return route;
    }

    //--------------------------------------------------------------------------------------------------------
    // XPR file for Route
    //--------------------------------------------------------------------------------------------------------
    private class ParserXPRRunnable implements Runnable
    {
        /**
         * Whole XPR document text, parsed in run.
         */
        private String json = null;

        public ParserXPRRunnable(String j)
        {
            json = j;
        }

        /**
         * The document must hold a "result" object. It gets a fresh GUID "XPR_"+now, written back
         * into the JSON so the saved file and the database row share it. Because the GUID is new,
         * the existence check is true only for another route made in the same millisecond. That
         * case, like any exception, ends on the error page.
         */
        public void run()
        {
            boolean b = false;
            try
            {
                long time = System.currentTimeMillis();
                String guid = "XPR_" + time;

                JSONObject jObj = new JSONObject(json);
                JSONObject jResult = jObj.getJSONObject("result");
                jResult.put("GUID", guid);


                MyRoute route = new MyRoute();
                route.setId(guid);
                route.setType("EXT");

                // 檢查是否已存在
                if (DataBaseUtils.isRouteExist(MainApplication.mContext, route.getId(), route.getType()))
                    ;
                else
                {
                    // getString also accepts numeric JSON values as text. A missing key or an
                    // unparsable number throws and leads to the error page.
                    String name = jResult.getString("name");
                    double distance = Double.valueOf(jResult.getString("distance"));
                    double ascent = Double.valueOf(jResult.getString("ascent"));
                    double decent = Double.valueOf(jResult.getString("descent"));
                    int difficulty = Integer.valueOf(jResult.getString("difficulty"));
                    String thumb = jResult.getString("thumb");
                    String updateDatetime = jResult.getString("updateDatetime");

                    route.setName(name);
                    route.setDistance(distance);
                    route.setAscent(ascent);
                    route.setDescent(decent);
                    route.setDifficulty(difficulty);
                    route.setPic_url(thumb);

                    // The ISO-style timestamp with an RFC 822 zone offset is turned into epoch
                    // millis, then reformatted in local time as "yyyy-MM-dd HH:mm:ss". A parse
                    // failure falls to the catch.
                    updateDatetime = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).parse(updateDatetime).getTime() + "";

                    updateDatetime = Utils.getDateTime("yyyy-MM-dd HH:mm:ss", Long.valueOf(updateDatetime));
                    route.setDatetimeUpdate(updateDatetime);

                    String datetimeCreate = Utils.getDateTime("yyyy-MM-dd HH:mm:ss", time);
                    route.setDatetimeCreate(datetimeCreate);

                    // The database row, sync log and chart data are written only after the JSON
                    // file is saved to route/xpr/<GUID>.json, and only if the route insert does
                    // not return -1.
                    File path = new File(getExternalFilesDir(null), "route" + File.separator + "xpr");
                    String fileName = route.getId() + ".json";
                    String filePath = new File(path, fileName).getPath();
                    if (Utils.saveJsonFile(jObj, filePath))
                    {
                        route.setFilePath(filePath);

                        // add to db
                        if (DataBaseUtils.insertRoute(MainApplication.mContext, route) != -1)
                        {
                            String mapId = route.getId();
                            String remoteId = route.getId();
                            String name2 = route.getName();
                            long datetime = (new Date()).getTime();
                            SyncLog syncLog = new SyncLog(mapId, 2, "EXT",
                                    1, remoteId, name2, datetime, 0, fileName);
                            DataBaseUtils.insertSyncLog(MainApplication.mContext, syncLog);

                            LocalService.handleRouteChartString(jObj, mapId, "EXT");

                            b = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The outcome is reported only through shared fields and the handler; this thread
            // never touches views.
            if (b)
            {
                mResultCode = IMPORT_ROUTE;
                mHandler.sendEmptyMessage(2);
            }
            else
            {
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------
    // XPW file for Workout
    //--------------------------------------------------------------------------------------------------------
    private class ParserXPWRunnable implements Runnable
    {
        /**
         * Whole XPW document text, parsed in run.
         */
        private String json = null;

        public ParserXPWRunnable(String j)
        {
            json = j;
        }

        public void run()
        {
            boolean b = false;
            try
            {
                long time = System.currentTimeMillis();
                // One id shared by the plan, every topic and every item. With millis 1700000000000
                // it is 3000001700000000000, well below Long.MAX_VALUE.
                long dbId = 3000000000000000000L + time;

                Log.d(TAG, "ParserXPWRunnable DbId=" + dbId);

                JSONObject jObj = new JSONObject(json);
                JSONObject jData = jObj.getJSONObject("data");
                jData.put("id", dbId);

                // "topics" and each topic's "items" are required; a missing array throws and ends
                // on the error page.
                JSONArray jTopics = jData.getJSONArray("topics");
                int length = jTopics.length();
                for (int t = 0; t < length; t++)
                {
                    JSONObject jTopic = jTopics.getJSONObject(t);
                    jTopic.put("id", dbId);

                    JSONArray jItems = jTopic.getJSONArray("items");
                    int itemsLength = jItems.length();
                    for (int i = 0; i < itemsLength; i++)
                    {
                        JSONObject jItem = jItems.getJSONObject(i);
                        jItem.put("id", dbId);
                    }
                }

                // The plan's update time is replaced with the import time, in the same ISO-style
                // format that XPR files use.
                String datetime = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", time);
                jData.put("updateDatetime", datetime);

                // A null plan means the insert failed and leads to the error page.
                Plan plan = LocalService.insertDbPlan(jObj);

                if (plan != null)
                {
                    // 開global service 去自動執行同步
                    Intent intent = new Intent(MainApplication.mContext, LocalService.class);
                    intent.setAction("RE_SYNC_WORKOUT");
                    intent.putExtra("Plan_Id", plan.getId());
                    startService(intent);

                    // The sync log uses the plan id as its map id, with an empty remote id.
                    String mapId = String.valueOf(plan.getId());
                    String name = plan.getTitle();
                    long time1 = (new Date()).getTime();
                    String fileName = LocalService.getPlanFileName(plan);
                    SyncLog syncLog = new SyncLog(mapId, 1, "EXT",
                            1, "", name, time1, 0, fileName);
                    DataBaseUtils.insertSyncLog(MainApplication.mContext, syncLog);

                    b = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Success sets IMPORT_WORKOUT for the caller; any failure shows the error page.
            if (b)
            {
                mResultCode = IMPORT_WORKOUT;
                mHandler.sendEmptyMessage(2);
            }
            else
            {
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------
    // FIT file
    //--------------------------------------------------------------------------------------------------------
    public static void cleanSharedCache(Context context)
    {
        // Deletes only entries directly inside the "shared" cache folder; a missing folder makes
        // listFiles return null, and then nothing happens.
        File dir = new File(context.getExternalCacheDir(), "shared");
        File[] files = dir.listFiles();
        if (files != null && files.length > 0)
        {
            for (File file : files)
                file.delete();
        }
    }

    /**
     * The same folder copyToSharedCache writes into.
     */
    public static String getSharedCachePath(Context context)
    {
        return new File(context.getExternalCacheDir(), "shared").getPath();
    }

    /**
     * Content URIs are copied to a real file first; other schemes use the URI's path directly. A
     * null path sets the error page, and the caller's message 1 then shows it.
     */
    private void parserFITData(Uri uri)
    {
        String path = "content".equals(uri.getScheme()) ? copyToSharedCache(uri) : uri.getPath();
        if (path == null)
        {
            mCurrentPage = PAGE_ERROR;
            return;
        }

        long millis = System.currentTimeMillis();
        // The FIT callback builds its GUID from resultObject as "XPR_"+time, matching this id's
        // form.
        String ID = "XPR_" + millis;
        FitParser.getInstance(MainApplication.mContext).parseForRoute(path, ID, millis);
    }

    /**
     * Streams the URI in 8 KB chunks to shared/<name>. getName strips directory parts, so
     * "a/b/ride.fit" is stored as "ride.fit", and a file of the same name is overwritten. Any
     * exception, or a null stream, returns null.
     */
    private String copyToSharedCache(Uri uri)
    {
        try
        {
            File dir = new File(getSharedCachePath(this));
            dir.mkdirs();
            File file = new File(dir, new File(mfileName).getName());
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null)
                return null;
            try
            {
                OutputStream os = new FileOutputStream(file);
                try
                {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) != -1)
                        os.write(buf, 0, n);
                }
                finally
                {
                    os.close();
                }
            }
            finally
            {
                is.close();
            }
            return file.getPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an XPR-shaped JSON document from FIT record data, so a FIT route is stored, logged
     * and charted like an XPR import, but under route/fit.
     */
    private class RecordDataToRouteRunnable implements Runnable
    {
        private String GUID;
        private long time;
        private RecordData recordData;
        private String name;

        RecordDataToRouteRunnable(String GUID, long time, RecordData recordData, String name)
        {
            this.GUID = GUID;
            this.time = time;
            this.recordData = recordData;
            this.name = name;
        }

        @Override
        public void run()
        {
            boolean b = false;
            try
            {
                //create json object
                JSONObject jObj = new JSONObject();
                JSONObject jResult = new JSONObject();
                JSONArray jVertices = new JSONArray();
                JSONArray jInstructions = new JSONArray();
                JSONArray jSigns = new JSONArray();
                JSONArray jPoints = new JSONArray();

                jObj.put("error_code", 0);
                jObj.put("description", "");
                jObj.put("result", jResult);

                jResult.put("GUID", GUID);

                MyRoute route = new MyRoute();
                route.setId(GUID);
                route.setType("EXT");

                // 檢查是否已存在
                if (DataBaseUtils.isRouteExist(MainApplication.mContext, route.getId(), route.getType()))
                    ;
                else
                {
                    jResult.put("name", name);
                    jResult.put("distance", recordData.distance);
                    jResult.put("ascent", recordData.totalAscent);
                    jResult.put("descent", recordData.totalDescent);
                    // Difficulty is computed from distance and total ascent, and the same value is
                    // stored in both the JSON and the route row.
                    int difficulty = GeographyMath.calculateLevel(recordData.distance, recordData.totalAscent);
                    jResult.put("difficulty", difficulty);
                    jResult.put("memo", "");
                    jResult.put("startAddress", "");
                    jResult.put("endAddress", "");
                    jResult.put("thumb", "");

                    jResult.put("vertices", jVertices);
                    jResult.put("instructions", jInstructions);
                    jResult.put("signs", jSigns);
                    jResult.put("points", jPoints);


                    // Counters are stored as the string "0", not as numbers.
                    jResult.put("countBookmark", "0");
                    jResult.put("countBiking", "0");
                    jResult.put("countBiked", "0");

                    jResult.put("behavior", "");

                    jResult.put("countRecord", "0");

                    // Uses the same ISO-style pattern that ParserXPRRunnable parses, so both
                    // importers store comparable timestamps.
                    String updateDatetime = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).format(time);
                    jResult.put("updateDatetime", updateDatetime);

                    // JSON Object for chart data
                    List<Float> altiList = recordData.mAltitudeList;
                    List<LatLong> locationList = recordData.mLocationList;
                    int altiSize = altiList.size();
                    int locationSize = locationList.size();
                    Log.d(TAG, " ecordData.mAltitudeList size=" + altiSize);
                    Log.d(TAG, " ecordData.mLocationList size=" + locationSize);
                    // Vertices are filled only when the altitude and location lists have equal
                    // length. With 120 locations and 119 altitudes the array stays empty, and the
                    // route is still saved.
                    if (altiSize == locationSize)
                    {
                        for (int i = 0; i < locationSize; i++)
                        {
                            LatLong ll = locationList.get(i);
                            float v = altiList.get(i);

                            JSONObject jPoint = new JSONObject();
                            jPoint.put("lat", ll.latitude);
                            jPoint.put("lng", ll.longitude);
                            jPoint.put("alt", String.valueOf(v));

                            jVertices.put(jPoint);
                        }
                    }

                    route.setName(name);
                    route.setDistance(recordData.distance);
                    route.setAscent(recordData.totalAscent);
                    route.setDescent(recordData.totalDescent);
                    route.setDifficulty(difficulty);
                    route.setPic_url("");

                    // Update and create times both come from the parser's time value, so they are
                    // equal.
                    String datetimeUpdate = Utils.getDateTime("yyyy-MM-dd HH:mm:ss", time);
                    route.setDatetimeUpdate(datetimeUpdate);
                    String datetimeCreate = Utils.getDateTime("yyyy-MM-dd HH:mm:ss", time);
                    route.setDatetimeCreate(datetimeCreate);

                    // write to file
                    File path = new File(getExternalFilesDir(null), "route" + File.separator + "fit");
                    String fileName = route.getId() + ".json";
                    String filePath = new File(path, fileName).getPath();

                    if (Utils.saveJsonFile(jObj, filePath))
                    {
                        route.setFilePath(filePath);

                        // add to db
                        if (DataBaseUtils.insertRoute(MainApplication.mContext, route) != -1)
                        {
                            String mapId = route.getId();
                            String remoteId = route.getId();
                            String name = route.getName();
                            long datetime = (new Date()).getTime();
                            SyncLog syncLog = new SyncLog(mapId, 2, "EXT", 1, remoteId, name, datetime, 0, fileName);
                            DataBaseUtils.insertSyncLog(MainApplication.mContext, syncLog);

                            LocalService.handleRouteChartString(jObj, mapId, "EXT");

                            b = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (b)
            {
                mResultCode = IMPORT_ROUTE;
                mHandler.sendEmptyMessage(2);
            }
            else
            {
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }
        }

    }

    /**
     * Runs FIT results through the same error and success paths as the other formats. Only
     * Success, Fail and FailOutOfLimit are handled; any other status leaves the page unchanged.
     */
    private FitParserCallback m_FitParserCallback = new FitParserCallback()
    {

        @Override
        public void onRouteResult(long trackID, String fitPath, RecordData recordData,
                                  Object resultObject, FitParserStatus status)
        {
            Log.d(TAG, "FitParserCallback");
            Log.d(TAG, " trackID=" + trackID);
            Log.d(TAG, " fitPath=" + fitPath);
            Log.d(TAG, " recordData " + ((recordData == null) ? "= null" : "not null"));
            Log.d(TAG, " FitParserStatus=" + status.name());

            if (status == FitParserStatus.Success)
            {
                // On Success, resultObject must be a Long, or the cast throws.
                long time = (Long) resultObject;
                // The route name is the file name without directory or extension:
                // "/cache/shared/ride.fit" gives "ride".
                String fileName = fitPath.substring(fitPath.lastIndexOf("/") + 1);
                String name = fileName.substring(0, fileName.lastIndexOf("."));
                String GUID = "XPR_" + time;

                Log.d(TAG, " GUID=" + GUID);
                Log.d(TAG, " name=" + name);

                // The JSON build and database writes run on a new thread; a null record is shown
                // as an error.
                if (recordData != null)
                    new Thread(new RecordDataToRouteRunnable(GUID, time, recordData, name)).start();
                else
                {
                    mCurrentPage = PAGE_ERROR;
                    mHandler.sendEmptyMessage(1);
                }
            }
            else if (status == FitParserStatus.Fail || status==FitParserStatus.FailOutOfLimit)
            {
                mCurrentPage = PAGE_ERROR;
                mHandler.sendEmptyMessage(1);
            }

        }
    };
}
