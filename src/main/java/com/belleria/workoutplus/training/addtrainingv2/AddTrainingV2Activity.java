/*
 * Lets the user build a new single workout or edit a stored one as an ordered list of segments
 * (TopicSteps), each holding timed Steps and a loop count. init binds LocalService and then takes
 * one of two paths. It either loads a plan from its JSON file (modify mode) or seeds a warm-up, an
 * untemplated main set and a cool-down. The list adapter calls back into the template methods,
 * whose dialogs replace a segment's steps and then call refresh to recompute the duration, rebuild
 * mPlan, redraw the chart and update the TSS/IF labels. Saving rebuilds mPlan, serialises it to
 * JSON and hands it to LocalService, whose listener opens the detail screen or closes this one.
 */
package com.belleria.workoutplus.training.addtrainingv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.AddTrainingAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.AddWorkoutActivity;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.belleria.workoutplus.training.ItemSummaryFragment;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.TemplateDialogFragment;
import com.belleria.workoutplus.view.TrainPaintView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's TemplateListener, so taps on a segment row reach onChooseTemplate and
 * onSetTemplateValue with that row's index.
 */
public class AddTrainingV2Activity extends MyAppActivity implements AddTrainingAdapter.TemplateListener {
    public static final String TAG = AddTrainingV2Activity.class.getSimpleName();

    /**
     * Chart of the current plan; after each setData its getMaxValue drives the y-axis labels.
     */
    TrainPaintView trainPaintView;
    private ListView mlistView;
    private EditText metTitle;
    private AddTrainingAdapter mAdapter;
    /**
     * Segments in display order. The same list object is handed to the adapter, so changes made
     * here show after notifyDataSetChanged. Step type 0 marks a segment with no template yet,
     * which blocks saving and makes setOtherInfo show placeholder figures.
     */
    public List<TopicSteps> mtopicStepsList;
    /**
     * Set in onServiceConnected and kept after a disconnect; only mbBindService says whether it is
     * usable.
     */
    private LocalService mService;
    private boolean mbBindService = false;
    /**
     * Total workout length in seconds, recomputed by setDuration and copied into the plan by
     * setPlan.
     */
    private int duration = 0;
    /**
     * Selects which target fields planToJson writes and which accessory setPlan records. Only FTP
     * and HRM are handled, and nothing in this class changes the initial FTP value.
     */
    public AddWorkoutActivity.WorkoutType mWorkoutType = AddWorkoutActivity.WorkoutType.FTP;

    /**
     * Model that is charted and saved: rebuilt from mtopicStepsList by setPlan, or loaded from
     * disk in modify mode.
     */
    private Plan mPlan = null;

    /**
     * New gives the plan a fresh id and a generated title and saves with SAVE_WORKOUT; Modify
     * keeps the loaded plan's id and title and saves with UPDATE_WORKOUT.
     */
    enum AddMode {
        New,
        Modify,
    }

    private AddMode mAddMode = AddMode.New;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtrainingv2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked; titles go to tvToolbarTitle through the setTitle
        // overrides below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Views must be looked up before init, which writes to the title field, the chart and the
        // list.
        findContentView();
        setViewListener();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding made in init and removes the save listener, whose callbacks
        // would otherwise finish this activity.
        uninit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findContentView() {
        trainPaintView = (TrainPaintView) findViewById(R.id.trainPaintView);
        mlistView = (ListView) findViewById(R.id.list);
        metTitle = (EditText) findViewById(R.id.etTitle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Focus is read before dispatching, so the keyboard logic runs only when an EditText
        // already had focus as the touch arrived.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            // Focus is read again after dispatch because the touch may have moved it to another
            // view.
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the focused view's parent coordinates so they
            // can be compared with getLeft/getRight. Example: view left 20, on-screen x 100, raw x
            // 50 gives 50 + 20 - 100 = -30, which is left of 20 and so outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // hide the keyboard when touching outside the focused EditText
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                // Only the title field's focus is cleared; it is the only EditText this activity
                // looks up.
                metTitle.clearFocus();
            }
        }
        // The result of the normal dispatch is returned unchanged, so the touch still reaches its
        // target.
        return ret;
    }

    /**
     * Both setTitle overloads write to the custom TextView instead of the action bar title.
     */
    @Override
    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(title);
    }

    /**
     * Chooses the flow by the Plan_Id extra, then sets the duration and title before building the
     * plan, chart and list, because setPlan copies both. The service binding starts here and is
     * released in uninit.
     */
    private void init() {
        Intent mIntent = new Intent(AddTrainingV2Activity.this, LocalService.class);
        // BIND_AUTO_CREATE creates LocalService if needed. The connection arrives later in
        // onServiceConnected, not during init.
        bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("Plan_Id")) {
            // modify training flow
            long planId = b.getLong("Plan_Id");

            // The plan is read from the JSON file stored for this id, not passed in the intent.
            // Text that does not parse as JSON closes the screen before any view is filled.
            try {
                // get json string from json file
                String planString = Utils.readTextFile(DataBaseUtils.readDatajsonFilePath(this, planId));

                // convert json string to plan object
                JSONObject data = new JSONObject(planString);

                mPlan = LocalService.jsonToPlan(data);
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
                return;
            }

            // only a single workout (week == -1) is modified here
            if (mPlan != null && mPlan.getWeek() == -1) {
                // get topics list
                List<Topics> topicsList = mPlan.getTopicsList();
                if (topicsList == null || topicsList.isEmpty()) {
                    return;
                }

                // get topic
                List<TopicItems> topicItemsList = topicsList.get(0).getTopicItemsList();
                if (topicItemsList == null || topicItemsList.isEmpty()) {
                    return;
                }

                // get topic item
                TopicItems topicItem = topicItemsList.get(0);
                if (topicItem != null) {
                    // set mtopicStepsList with topic item's topic step list
                    mtopicStepsList = topicItem.getTopicStepsList();

                    // Modify mode is entered only for a plan with week -1 that has a first item;
                    // otherwise the mode stays New. TSS and IF are computed from the loaded mPlan,
                    // since setPlan is skipped in this mode.
                    mAddMode = AddMode.Modify;

                    // update TSS and IF
                    updateTSSAndIF();
                }
            }
        } else {
            // add training flow

            // add default data
            // step types: 0 none, 1 warm up, 2 cool down, 3 interval, 4 ramp up, 5 continuous, 6 customized
            mtopicStepsList = new ArrayList<>();
            // Default segments: a warm-up of 300 s at 40, a main set of 1800 s at 100 and a
            // cool-down of 300 s at 40, each looping once, so setDuration gives 300 + 1800 + 300 =
            // 2400 s.
            TopicSteps warmUpTopicSteps = AddTrainingV2Activity.getNewTopicSteps(getString(R.string.warm_up));

            warmUpTopicSteps.setStepType(1);
            List<Step> warmUpStepList = new ArrayList<Step>();
            warmUpStepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.warm_up), 300, 40));
            warmUpTopicSteps.setTopicStepList(warmUpStepList);
            mtopicStepsList.add(warmUpTopicSteps);

            TopicSteps mainSetTopicSteps = AddTrainingV2Activity.getNewTopicSteps("");
            // Type 0 keeps the workout incomplete until a template is chosen for this row, so save
            // shows an error dialog and back leaves without asking.
            mainSetTopicSteps.setStepType(0);
            List<Step> mainSetStepList = new ArrayList<Step>();
            mainSetStepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.warm_up), 1800, 100));
            mainSetTopicSteps.setTopicStepList(mainSetStepList);
            mtopicStepsList.add(mainSetTopicSteps);

            TopicSteps coolDownTopicSteps = AddTrainingV2Activity.getNewTopicSteps(getString(R.string.cool_down));
            coolDownTopicSteps.setStepType(2);
            List<Step> coolDownStepList = new ArrayList<Step>();
            coolDownStepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.cool_down), 300, 40));
            coolDownTopicSteps.setTopicStepList(coolDownStepList);
            mtopicStepsList.add(coolDownTopicSteps);

            mAddMode = AddMode.New;
        }

        // update duration
        setDuration();

        // update workout title
        setWorkoutTitle();

        // In modify mode mPlan is the loaded plan, and setOtherInfo already ran through
        // updateTSSAndIF. In new mode the plan must be built here, after the duration and title it
        // copies have been set.
        if (mAddMode != AddMode.Modify) {
            // update plan and info data
            setPlan();
            setOtherInfo();
        }

        // update trainPaintView
        trainPaintView.setDrawNoneStep(true);
        // The chart draws mPlan, so in new mode setPlan has to run before this. The flag set just
        // above is turned off in onChooseTemplate once any template is picked.
        trainPaintView.setData(mPlan);

        // update y axis
        setYAxis(trainPaintView.getMaxValue());

        // update ListView
        mAdapter = new AddTrainingAdapter(this, mtopicStepsList, this);
        // The adapter shares mtopicStepsList and gets this activity as its TemplateListener, so
        // its row callbacks land in onChooseTemplate and onSetTemplateValue.
        mlistView.setAdapter(mAdapter);
    }

    /**
     * Labels five ticks from 0 to the chart maximum. The quarter is truncated while the top label
     * uses the maximum itself: ftpMax 150 gives a quarter of 37 and labels 0, 37, 74, 111 and 150.
     */
    private void setYAxis(float ftpMax) {
        TextView y4 = (TextView) findViewById(R.id.tvYAxis4);
        TextView y3 = (TextView) findViewById(R.id.tvYAxis3);
        TextView y2 = (TextView) findViewById(R.id.tvYAxis2);
        TextView y1 = (TextView) findViewById(R.id.tvYAxis1);
        TextView y0 = (TextView) findViewById(R.id.tvYAxis0);

        int quarter = (int) (ftpMax / 4.0f);

        y0.setText(String.format("%d", 0));
        y1.setText(String.format("%d", quarter * 1));
        y2.setText(String.format("%d", quarter * 2));
        y3.setText(String.format("%d", quarter * 3));
        y4.setText(String.format("%d", (int) ftpMax));
    }

    private void uninit() {
        // The flag is set only once the connection is up and cleared on disconnect, so the
        // listener is removed only while there is a live connection. The binding made in init is
        // always released.
        if (mbBindService) {
            mService.unRegisterSaveWorkoutListener();

            mbBindService = false;
        }
        unbindService(mConnection);

        Log.d(TAG, "LocalService unbindService");
    }

    /* ActionBar related */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds action_save, which is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_addtraining, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it gets the same discard prompt as the
            // back key.
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save) {
            boolean isComplete = true;
            // Any segment still of type 0 makes the workout incomplete; the loop has no break, but
            // the outcome is the same.
            for (TopicSteps topicSteps : mtopicStepsList) {
                if (topicSteps.getStepType() == 0)
                    isComplete = false;
            }

            // setPlan runs again before saving, so the saved plan carries the current title text
            // and renamed untitled segments.
            if (isComplete) {
                // update plan data
                setPlan();

                // save workout
                saveWorkout();
            } else {
                MyDialogFragment.OneBtnDialogCallback saveErrorCallback = new MyDialogFragment.OneBtnDialogCallback() {
                    @Override
                    public void clickButton() {
                        // Nothing to do
                    }
                };

                HashMap<String, String> saveErrorOption = new HashMap<>();
                saveErrorOption.put("title_text", MainApplication.mContext.getString(R.string.hint_add_training_not_completed));
                saveErrorOption.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));

                MyDialogFragment saveErrorFragment = new MyDialogFragment(saveErrorCallback, saveErrorOption);
                // Not cancelable, so the dialog closes only through its OK button, whose callback
                // does nothing.
                saveErrorFragment.setCancelable(false);
                saveErrorFragment.show(getSupportFragmentManager(), "SaveErrorDialog");
            }

        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds mPlan as a single-workout plan: one Topics holding one TopicItems that holds the
     * current segments. Week, day and level are -1, and the id, title, duration and update time
     * come from current state. It reads the title field and the duration field, so setWorkoutTitle
     * and setDuration must run first.
     */
    private void setPlan() {
        // set plan id
        long id;
        if (mAddMode != AddMode.Modify) {
            // New mode draws a fresh id on each call, so every refresh gives the unsaved plan a
            // new id: 2000000000000000000 plus the current epoch milliseconds. Example: 1000 ms
            // gives 2000000000000001000, far below Long.MAX_VALUE for any realistic clock.
            id = 2000000000000000000L + Calendar.getInstance().getTimeInMillis();
        } else {
            // Modify mode reuses the loaded id, so the id sent with UPDATE_WORKOUT matches the
            // loaded plan.
            id = mPlan.getId();
        }

        Log.d(TAG, "setPlan DbId=" + id);

        String title = metTitle.getText().toString();

        int durationSec = duration;

        List<TopicSteps> topicStepsList = new ArrayList<>();
        // Untitled segments and steps are renamed in place on the shared list before it is copied,
        // so the new names persist on mtopicStepsList too.
        renameTopicStepsList(mtopicStepsList);
        // addAll copies references, so the plan holds the same TopicSteps objects and later edits
        // to them show in this plan until the next rebuild.
        topicStepsList.addAll(mtopicStepsList);

        Log.d(TAG, "total topicStepsList.size = " + topicStepsList.size());

        TopicItems topicItem = new TopicItems();
        topicItem.setId(id);
        topicItem.setTitle(title);
        topicItem.setDescription(""); // cannot be null
        topicItem.setTopicStepsList_WithoutReverse(topicStepsList);
        topicItem.setGoal(null);

        List<TopicItems> topicItemList = new ArrayList<>();
        topicItemList.add(topicItem);

        Topics topics = new Topics();
        topics.setId(id);
        topics.setWeek(-1);
        topics.setDay(-1);
        topics.setTitle(title);
        topics.setLevel(-1);
        topics.setTopicItemsList_WithoutReverse(topicItemList);

        List<Topics> topicsList = new ArrayList<>();
        topicsList.add(topics);

        Plan plan = new Plan();
        plan.setId(id);
        plan.setTitle(title);
        plan.setWeek(-1);
        plan.setLevel(-1);
        plan.setSport("");

        // The accessory is stored as a JSON array string with one entry; planToJson parses it back
        // into a JSONArray.
        if (mWorkoutType == AddWorkoutActivity.WorkoutType.FTP) {
            plan.setAccessories(new JSONArray().put("power").toString());
        } else if (mWorkoutType == AddWorkoutActivity.WorkoutType.HRM) {
            plan.setAccessories(new JSONArray().put("HRM").toString());
        }

        // This local shadows the duration field. It holds {"week":-1,"sec":N}, stored as a string
        // and parsed again by planToJson into totalTime.
        JSONObject duration = new JSONObject();
        try {
            duration.put("week", -1);
            duration.put("sec",  durationSec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        plan.setDuration(duration.toString());
        plan.setDistance(-1);
        plan.setDescription("");
        plan.setTopicsList(topicsList);
        // The update time is formatted with a numeric zone offset, from the clock at the moment of
        // the rebuild.
        plan.setUpdateDatetime(Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", Calendar.getInstance().getTimeInMillis()));
        mPlan = plan;
    }

    /**
     * Sends the plan to LocalService instead of writing it here. The outcome comes back through
     * the SaveWorkoutListener set in onServiceConnected, so the screen moves on only once that
     * listener is registered.
     */
    private void saveWorkout() {
        if (mPlan == null) {
            return;
        }

        JSONObject content = planToJson(mPlan);

        Log.d(TAG, "saveWorkout json =\n" + content.toString());

        // send json via startService, LocalService handles the save/update action
        String action = mAddMode == AddMode.Modify ? "UPDATE_WORKOUT" : "SAVE_WORKOUT";

        // The whole JSON document travels as one string extra under planString.
        Bundle b = new Bundle();
        b.putString("planString", content.toString());

        Intent intent = new Intent(AddTrainingV2Activity.this, LocalService.class);
        intent.putExtras(b);
        intent.setAction(action);

        // startService delivers the action to the service independently of the binding made in
        // init.
        startService(intent);
    }

    /**
     * Serialises the plan into {"version":-1,"data":{...}}, nesting topics, then items, then steps
     * (segments), then step (sets). Accessories and duration are stored as JSON strings and parsed
     * back here. Any exception, including a malformed string, makes it return null instead of a
     * partial object.
     */
    private JSONObject planToJson(Plan plan) {
        if (plan == null) {
            return null;
        }

        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("version", -1);

            // create data object.
            JSONObject data = new JSONObject();
            data.put("id", plan.getId());
            data.put("title", plan.getTitle());
            data.put("week", plan.getWeek());
            data.put("level", plan.getLevel());
            data.put("sport", plan.getSport());

            // write accessories to jsonArray
            data.put("accessories", new JSONArray(plan.getAccessories()));

            // generate duration json object
            JSONObject durationObj = new JSONObject(plan.getDuration());
            // Duration is written as a nested object under totalTime, e.g. {"week":-1,"sec":2400}
            // for the default workout.
            data.put("totalTime", durationObj);

            data.put("totalDistance", plan.getDistance());

            data.put("description", plan.getDescription());

            data.put("image", plan.getImage());

            data.put("coach", plan.getCoach());

            // generate topics jsonArray
            JSONArray topicsJArray = new JSONArray();

            // generate topics content
            // Because there is just one topics object, there is just one loop operation.
            List<Topics> topicsList = plan.getTopicsList();
            for (Topics topics : topicsList) {
                JSONObject topicsJson = new JSONObject();

                topicsJson.put("id", topics.getId());
                topicsJson.put("workoutDatetime", topics.getWorkoutDatetime());
                topicsJson.put("week", topics.getWeek());
                topicsJson.put("day", topics.getDay());
                topicsJson.put("title", topics.getTitle());
                topicsJson.put("level", topics.getLevel());

                // put topicItems to topics json array
                JSONArray topicItemsJArray = new JSONArray();

                // generate topic items content
                List<TopicItems> topicItemsList = topics.getTopicItemsList();
                for (TopicItems item : topicItemsList) {
                    JSONObject topicItemJson = new JSONObject();

                    topicItemJson.put("id", item.getId());
                    topicItemJson.put("title", item.getTitle());
                    topicItemJson.put("description", item.getDescription());

                    // put topic steps (segments) to topic items json array
                    JSONArray topicStepsJArray = new JSONArray();

                    // generate topic steps content
                    List<TopicSteps> topicStepsList = item.getTopicStepsList();
                    for (TopicSteps topicSteps : topicStepsList) {
                        JSONObject topicStepJson = new JSONObject();
                        // Each segment records its loop count; its steps are listed once, and
                        // getDuration multiplies them by the loop.
                        topicStepJson.put("loop", topicSteps.getLoop());
                        topicStepJson.put("title", topicSteps.getTitle());

                        // put the steps (sets) of this topic steps to a json array
                        JSONArray topicStepStepsJArray = new JSONArray();

                        // generate topic step steps content
                        List<Step> topicStepList = topicSteps.getTopicStepList();
                        for (Step step : topicStepList) {
                            JSONObject stepJson = new JSONObject();
                            stepJson.put("title", step.getTitle());
                            stepJson.put("duration", step.getDuration());
                            stepJson.put("distance", step.getDistance());

                            // FTP writes power targets and the continuous start/end values, with
                            // heart-rate fields at -1. HRM writes heart-rate targets with power
                            // fields at -1 and omits the continuous fields. Any other type writes
                            // no target fields.
                            if (mWorkoutType == AddWorkoutActivity.WorkoutType.FTP) {
                                stepJson.put("ftpMin", step.getFtpMin());
                                stepJson.put("ftpMax", step.getFtpMax());
                                stepJson.put("hrmMin", -1);
                                stepJson.put("hrmMax", -1);
                                stepJson.put("ftpConStart", step.getFtpConStart());
                                stepJson.put("ftpConEnd", step.getFtpConEnd());
                            } else if (mWorkoutType == AddWorkoutActivity.WorkoutType.HRM) {
                                stepJson.put("ftpMin", -1);
                                stepJson.put("ftpMax", -1);
                                stepJson.put("hrmMin", step.getHrmMin());
                                stepJson.put("hrmMax", step.getHrmMax());
                            }

                            // Cadence and speed targets are always written as -1.
                            stepJson.put("rpmMin", -1);
                            stepJson.put("rpmMax", -1);
                            stepJson.put("spdMin", -1);
                            stepJson.put("spdMax", -1);

                            topicStepStepsJArray.put(stepJson);
                        }

                        topicStepJson.put("step", topicStepStepsJArray);

                        topicStepJson.put("break", topicSteps.getStepsBreak());

                        // mode carries the step type code listed in init, e.g. 3 for an interval
                        // segment.
                        topicStepJson.put("mode", topicSteps.getStepType());

                        topicStepsJArray.put(topicStepJson);
                    }

                    topicItemJson.put("steps", topicStepsJArray);

                    topicItemJson.put("goal", item.getGoal());

                    topicItemsJArray.put(topicItemJson);
                }
                topicsJson.put("items", topicItemsJArray);

                topicsJArray.put(topicsJson);
            }
            data.put("topics", topicsJArray);

            data.put("updateDatetime", plan.getUpdateDatetime());

            // write object to content.
            content.put("data", data);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return content;
    }

    /**
     * Resets before adding, so repeated calls don't accumulate.
     */
    public void setDuration() {
        duration = 0;

        duration += getDuration(mtopicStepsList);
    }

    /**
     * Each segment contributes its loop count times the sum of its step durations. Example: the
     * interval template gives 5 × (240 + 120) = 1800 s. A null list gives 0, and a loop of 0 drops
     * that segment.
     */
    private int getDuration(List<TopicSteps> topicStepsList) {
        if (topicStepsList == null) {
            return 0;
        }

        int totalDuration = 0;

        for (TopicSteps topicSteps : topicStepsList) {
            int loop = topicSteps.getLoop();
            int tempDuration = 0;
            for (Step topicStep : topicSteps.getTopicStepList()) {
                tempDuration += topicStep.getDuration();
            }

            totalDuration += (loop * tempDuration);
        }

        return totalDuration;
    }

    /**
     * New segments loop once; the caller sets the step type and the step list.
     */
    public static TopicSteps getNewTopicSteps(String title) {
        TopicSteps topicSteps = new TopicSteps();
        topicSteps.setLoop(1);
        topicSteps.setTitle(title);
        return topicSteps;
    }

    /**
     * The single target value goes into both ftpMin and hrmMin, so the same number serves
     * whichever workout type planToJson writes. Both maxima are -1.
     */
    public static Step getNewStep(String title, int duration, int ftpMin) {
        Step step = new Step();
        step.setTitle(title);
        step.setDuration(duration);
        step.setFtpMin(ftpMin);
        step.setFtpMax(-1);
        step.setHrmMin(ftpMin);
        step.setHrmMax(-1);
        return step;
    }

    /**
     * For continuous steps every min/max target is -1, and the start and end values travel in
     * ftpConStart/ftpConEnd, which planToJson writes only for FTP workouts.
     */
    public static Step getNewContinuous(String title, int duration, int ftpMin, int ftpMax) {
        Step step = new Step();
        step.setTitle(title);
        step.setDuration(duration);
        step.setFtpMin(-1);
        step.setFtpMax(-1);
        step.setHrmMin(-1);
        step.setHrmMax(-1);
        step.setSpdMin(-1);
        step.setSpdMax(-1);
        step.setRpmMin(-1);
        step.setRpmMax(-1);
        step.setGearRatioMin(-1);
        step.setGearRatioMax(-1);
        step.setFtpConStart(ftpMin);
        step.setFtpConEnd(ftpMax);
        return step;
    }

    /**
     * Gives a numbered default title to any segment or step whose title equals the Unknown string.
     * A segment at index i gets the step string plus i + 1, and a step at index k gets the
     * intervals string plus k + 1, in every branch. Example: the third segment becomes the step
     * string followed by 3.
     */
    private void renameTopicStepsList(List<TopicSteps> topicStepsArrayList) {
        if (topicStepsArrayList == null)
            return;

        int size = topicStepsArrayList.size();
        for (int i = 0; i < size; i++) {
            TopicSteps topicSteps = topicStepsArrayList.get(i);

            // Titles must be non-null here, since equals is called on them.
            if (topicSteps.getTitle().equals(MainApplication.mContext.getString(R.string.Unknown))) {
                if (i == 0) {
                    topicSteps.setTitle(getString(R.string.step) + (i + 1));
                } else if (i == (size - 1)) {
                    topicSteps.setTitle(getString(R.string.step) + (i + 1));
                } else {
                    topicSteps.setTitle(getString(R.string.step) + (i + 1));
                }
            }

            List<Step> stepList = topicSteps.getTopicStepList();
            int stepListSize = stepList.size();
            for (int k = 0; k < stepListSize; k++) {
                Step step = stepList.get(k);
                if (step.getTitle().equals(MainApplication.mContext.getString(R.string.Unknown))) { // Rename
                    if (stepListSize == 1) {
                        step.setTitle(getString(R.string.intervals) + (k + 1));
                    } else if (k == (stepListSize - 1)) {
                        step.setTitle(getString(R.string.intervals) + (k + 1));
                    } else {
                        step.setTitle(getString(R.string.intervals) + (k + 1));
                    }
                }
            }
        }
    }

    /**
     * New mode suggests "Workout_" followed by the current time to the minute (yyyyMMddHHmm);
     * modify mode shows the stored title. setPlan later reads this field, so this must run first.
     */
    public void setWorkoutTitle() {
        if (mAddMode != AddMode.Modify) {
            String title = "Workout_" + Utils.getDateTime("yyyyMMddHHmm", Calendar.getInstance().getTimeInMillis());
            metTitle.setText(title);
        } else {
            metTitle.setText(mPlan.getTitle());
        }

    }

    private void setViewListener() {

    }

    /**
     * Opens the template chooser for the segment at position. On choice 3 to 6 it replaces that
     * segment's steps, loop, type and title with the template defaults, then refreshes. Any other
     * choice changes only the chart flag.
     */
    @Override
    public void onChooseTemplate(final int position) {
        TemplateDialogFragment.TemplateChooseDialogCallback templateChooseDialogCallback = new TemplateDialogFragment.TemplateChooseDialogCallback() {
            @Override
            public void chooseTemplate(int templateType) {
                // Any pick turns off the chart flag set in init, even one that matches no branch
                // below.
                trainPaintView.setDrawNoneStep(false);

                if (templateType == 3) {
                    // interval: List<Step> 1.activity distance duration
                    //                      2.recovery distance duration
                    List<Step> stepList = new ArrayList<>();
                    // Interval default: an activity step of 240 s at 80 and a recovery step of 120
                    // s at 50, looped 5 times, for 1800 s.
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.Step_activity), 240, 80));
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.Step_recovery), 120, 50));

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    mtopicStepsList.get(position).setLoop(5);
                    mtopicStepsList.get(position).setStepType(3);
                    mtopicStepsList.get(position).setTitle(getString(R.string.Pattern_Interval));

                    refresh();
                } else if (templateType == 4) {
                    // ramp up: List<Step> 6 step
                    List<Step> stepList = new ArrayList<>();
                    // Ramp-up default: six 300 s steps climbing by 10 from 60 (60, 70, 80, 90,
                    // 100, 110), looped once, for 1800 s.
                    int ftp = 60;
                    for (int i = 0; i < 6; i++) {
                        stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.intervals) + (i + 1), 300, ftp));
                        ftp += 10;
                    }

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    mtopicStepsList.get(position).setLoop(1);
                    mtopicStepsList.get(position).setStepType(4);
                    mtopicStepsList.get(position).setTitle(getString(R.string.Pattern_RampUp));

                    refresh();
                } else if (templateType == 5) {
                    // continuous
                    List<Step> stepList = new ArrayList<>();
                    // Continuous default: one 1800 s step going from 60 to 110.
                    stepList.add(AddTrainingV2Activity.getNewContinuous(getString(R.string.intervals)+"1", 1800, 60, 110));

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    mtopicStepsList.get(position).setLoop(1);
                    mtopicStepsList.get(position).setStepType(5);
                    mtopicStepsList.get(position).setTitle(getString(R.string.Pattern_Continuous));

                    refresh();
                } else if (templateType == 6) {
                    // customized: List<Step> 1.task1 distance duration
                    //                        2.task2 distance duration
                    //                        3.task3 distance duration
                    List<Step> stepList = new ArrayList<>();
                    // Customized default: three 600 s tasks at 70, 90 and 80, for 1800 s.
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "1", 600, 70));
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "2", 600, 90));
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "3", 600, 80));

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    // Loop is reset to 1, since the customized dialog has no loop field.
                    mtopicStepsList.get(position).setLoop(1);
                    mtopicStepsList.get(position).setStepType(6);
                    mtopicStepsList.get(position).setTitle(getString(R.string.Pattern_Customized));

                    refresh();
                }
            }
        };

        TemplateDialogFragment templateChooseFragment = new TemplateDialogFragment(templateChooseDialogCallback);
        templateChooseFragment.show(getSupportFragmentManager(), "TemplateDialog");
    }

    /**
     * Prefills an edit dialog from the segment's current steps according to its step type; the
     * dialog callback then replaces the step list and refreshes. The loop is replaced only where
     * the dialog has one. The segment's type and title are kept, and type 0 opens nothing.
     */
    @Override
    public void onSetTemplateValue(final int position) {
        final TopicSteps topicSteps = mtopicStepsList.get(position);
        int stepType = topicSteps.getStepType();

        if (stepType == 1 || stepType == 2) {
            // warm up or cool down
            int setFtp = topicSteps.getTopicStepList().get(0).getFtpMin();
            // Warm-up and cool-down read only the first step, which init and the callback below
            // always create as the single step.
            int setDuration = topicSteps.getTopicStepList().get(0).getDuration();

            TemplateDialogFragment.TemplateWarmUpDialogCallback templateWarmUpDialogCallback = new TemplateDialogFragment.TemplateWarmUpDialogCallback() {
                @Override
                public void set(int ftp, int duration) {
                    // The parameter duration shadows the field here; refresh brings the field up
                    // to date. The new step keeps the segment's title.
                    List<Step> stepList = new ArrayList<>();
                    stepList.add(AddTrainingV2Activity.getNewStep(topicSteps.getTitle(), duration, ftp));

                    mtopicStepsList.get(position).setTopicStepList(stepList);

                    refresh();
                }
            };

            TemplateDialogFragment templateWarmUpFragment = new TemplateDialogFragment(templateWarmUpDialogCallback, setFtp, setDuration);
            templateWarmUpFragment.show(getSupportFragmentManager(), "TemplateDialog");
        } else if (stepType == 3) {
            // interval
            int setLoop = topicSteps.getLoop();
            // Reads steps 0 and 1, so an interval segment must hold at least two steps, as the
            // interval template and its callback always build.
            int setActivityFtp = topicSteps.getTopicStepList().get(0).getFtpMin();
            int setActivityDuration = topicSteps.getTopicStepList().get(0).getDuration();
            int setRecoveryFtp = topicSteps.getTopicStepList().get(1).getFtpMin();
            int setRecoveryDuration = topicSteps.getTopicStepList().get(1).getDuration();

            TemplateDialogFragment.TemplateIntervalDialogCallback templateIntervalDialogCallback = new TemplateDialogFragment.TemplateIntervalDialogCallback() {
                @Override
                public void set(int inputLoop, int inputActivityFtp, int inputActivityDuration, int inputRecoveryFtp, int inputRecoveryDuration) {
                    // List<Step> 1.activity distance duration
                    //            2.recovery distance duration
                    List<Step> stepList = new ArrayList<>();
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.Step_activity), inputActivityDuration, inputActivityFtp));
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.Step_recovery), inputRecoveryDuration, inputRecoveryFtp));

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    mtopicStepsList.get(position).setLoop(inputLoop);

                    refresh();
                }
            };

            TemplateDialogFragment templateIntervalFragment = new TemplateDialogFragment(templateIntervalDialogCallback, setLoop, setActivityFtp, setActivityDuration, setRecoveryFtp, setRecoveryDuration);
            templateIntervalFragment.show(getSupportFragmentManager(), "TemplateDialog");
        } else if (stepType == 4) {
            // ramp up
            int setLoop = topicSteps.getLoop();
            int setStartFtp = topicSteps.getTopicStepList().get(0).getFtpMin();
            int setStartDuration = topicSteps.getTopicStepList().get(0).getDuration();
            // The span is the difference between the first two targets; with a single step it
            // stays 0. Example: the default ramp gives start 60, span 70 - 60 = 10, duration 300
            // and 6 intervals.
            int setSpan = 0;
            if (topicSteps.getTopicStepList().size() > 1)
                setSpan = topicSteps.getTopicStepList().get(1).getFtpMin() - setStartFtp;
            int setInterval = topicSteps.getTopicStepList().size();

            TemplateDialogFragment.TemplateRampUpDialogCallback templateRampUpDialogCallback = new TemplateDialogFragment.TemplateRampUpDialogCallback() {
                @Override
                public void set(int inputLoop, int inputStartFtp, int inputSpan, int inputStartDuration, int inputInterval) {
                    List<Step> stepList = new ArrayList<>();
                    int ftp = inputStartFtp;
                    // Rebuilds inputInterval steps of equal length, each one span higher than the
                    // last. Example: start 60, span 15 and 4 intervals give 60, 75, 90, 105.
                    for (int i = 0; i < inputInterval; i++) {
                        stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.intervals) + (i + 1), inputStartDuration, ftp));
                        ftp += inputSpan;
                    }

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    mtopicStepsList.get(position).setLoop(inputLoop);

                    refresh();
                }
            };

            TemplateDialogFragment templateRampUpFragment = new TemplateDialogFragment(templateRampUpDialogCallback, setLoop, setStartFtp, setSpan, setStartDuration, setInterval);
            templateRampUpFragment.show(getSupportFragmentManager(), "TemplateDialog");
        } else if (stepType == 5) {
            // continuous
            int setLoop = topicSteps.getLoop();
            // Continuous targets come from the start and end fields, not ftpMin, matching
            // getNewContinuous.
            int setStartFtp = topicSteps.getTopicStepList().get(0).getFtpConStart();
            int setEndFtp = topicSteps.getTopicStepList().get(0).getFtpConEnd();
            int setDuration = topicSteps.getTopicStepList().get(0).getDuration();

            TemplateDialogFragment.TemplateContinuousDialogCallback templateContinuousDialogCallback = new TemplateDialogFragment.TemplateContinuousDialogCallback() {
                @Override
                public void set(int inputLoop, int inputStartFtp, int inputEndFtp, int inputDuration) {
                    List<Step> stepList = new ArrayList<>();
                    stepList.add(AddTrainingV2Activity.getNewContinuous(getString(R.string.intervals)+"1", inputDuration, inputStartFtp, inputEndFtp));

                    mtopicStepsList.get(position).setTopicStepList(stepList);
                    mtopicStepsList.get(position).setLoop(inputLoop);

                    refresh();
                }
            };

            TemplateDialogFragment templateContinuousFragment = new TemplateDialogFragment(templateContinuousDialogCallback, setLoop, setStartFtp, setEndFtp, setDuration);
            templateContinuousFragment.show(getSupportFragmentManager(), "TemplateDialog");
        } else if (stepType == 6) {
            // customized
            int stepInterval = topicSteps.getTopicStepList().size();
            // Set task 1
            int set_task1_Ftp = topicSteps.getTopicStepList().get(0).getFtpMin();
            int set_task1_Duration = topicSteps.getTopicStepList().get(0).getDuration();
            // Set task 2
            int set_task2_Ftp = 0;
            int set_task2_Duration = 0;
            // At most five tasks are read; tasks the segment doesn't have are sent to the dialog
            // as 0.
            if (stepInterval >= 2) {
                set_task2_Ftp = topicSteps.getTopicStepList().get(1).getFtpMin();
                set_task2_Duration = topicSteps.getTopicStepList().get(1).getDuration();
            }
            // Set task 3
            int set_task3_Ftp = 0;
            int set_task3_Duration = 0;
            if (stepInterval >= 3) {
                set_task3_Ftp = topicSteps.getTopicStepList().get(2).getFtpMin();
                set_task3_Duration = topicSteps.getTopicStepList().get(2).getDuration();
            }
            // Set task 4
            int set_task4_Ftp = 0;
            int set_task4_Duration = 0;
            if (stepInterval >= 4) {
                set_task4_Ftp = topicSteps.getTopicStepList().get(3).getFtpMin();
                set_task4_Duration = topicSteps.getTopicStepList().get(3).getDuration();
            }
            // Set task 5
            int set_task5_Ftp = 0;
            int set_task5_Duration = 0;
            if (stepInterval >= 5) {
                set_task5_Ftp = topicSteps.getTopicStepList().get(4).getFtpMin();
                set_task5_Duration = topicSteps.getTopicStepList().get(4).getDuration();
            }

            TemplateDialogFragment.TemplateCustomizedDialogCallback templateCustomizedDialogCallback = new TemplateDialogFragment.TemplateCustomizedDialogCallback() {
                @Override
                public void set(int inputInterval, int inputTask1_Ftp, int inputTask1_Duration, int inputTask2_Ftp, int inputTask2_Duration, int inputTask3_Ftp, int inputTask3_Duration, int inputTask4_Ftp, int inputTask4_Duration, int inputTask5_Ftp, int inputTask5_Duration) {
                    // List<Step> 1.task1 distance duration
                    //            2.task2 distance duration
                    //            3.task3 distance duration
                    List<Step> stepList = new ArrayList<>();
                    // Task 1 is always kept, and task n is added only when inputInterval exceeds n
                    // - 1. Example: an interval of 2 keeps tasks 1 and 2. The loop is left as it
                    // was.
                    stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "1", inputTask1_Duration, inputTask1_Ftp));
                    if (inputInterval > 1)
                        stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "2", inputTask2_Duration, inputTask2_Ftp));
                    if (inputInterval > 2)
                        stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "3", inputTask3_Duration, inputTask3_Ftp));
                    if (inputInterval > 3)
                        stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "4", inputTask4_Duration, inputTask4_Ftp));
                    if (inputInterval > 4)
                        stepList.add(AddTrainingV2Activity.getNewStep(getString(R.string.task) + "5", inputTask5_Duration, inputTask5_Ftp));

                    mtopicStepsList.get(position).setTopicStepList(stepList);

                    refresh();
                }
            };

            TemplateDialogFragment templateCustomizedFragment = new TemplateDialogFragment(templateCustomizedDialogCallback, stepInterval, set_task1_Ftp, set_task1_Duration, set_task2_Ftp, set_task2_Duration, set_task3_Ftp, set_task3_Duration, set_task4_Ftp, set_task4_Duration, set_task5_Ftp, set_task5_Duration);
            templateCustomizedFragment.show(getSupportFragmentManager(), "TemplateDialog");
        }
    }

    /**
     * Order matters. setDuration must precede setPlan so the plan gets the new total, and setPlan
     * must precede the chart and TSS/IF steps that read mPlan. The y axis is read from the chart
     * only after setData.
     */
    private void refresh() {
        // update duration
        setDuration();

        // update list view by adapter
        mAdapter.notifyDataSetChanged();

        // update plan
        setPlan();

        // update paintView by plan
        trainPaintView.setData(mPlan);
        // repaint
        trainPaintView.invalidate();

        // set Y axis
        setYAxis(trainPaintView.getMaxValue());

        // update TSS and IF
        updateTSSAndIF();
    }

    /**
     * Computes TSS and IF for the plan's first item through ItemSummaryFragment, then setOtherInfo
     * shows the plan's values. It reads the first Topics entry unchecked, so mPlan must hold at
     * least one, as setPlan always builds.
     */
    private void updateTSSAndIF() {
        // get topic
        List<TopicItems> topicItemsList = mPlan.getTopicsList().get(0).getTopicItemsList();
        if (topicItemsList != null && !topicItemsList.isEmpty()) {
            // get topic item
            TopicItems topicItem = topicItemsList.get(0);
            if (topicItem != null) {
                ItemSummaryFragment.calculationTSSIF(this, mPlan, topicItem);
            }
        }

        // set text views
        setOtherInfo();
    }

    /**
     * Shows total time, TSS and IF. While any segment is type 0 it shows fixed placeholders of 600
     * s, 2.7 and 0.4 instead of plan values.
     */
    public void setOtherInfo() {
        TextView tvContext1 = (TextView) findViewById(R.id.tv_context1);
        TextView tvContext2 = (TextView) findViewById(R.id.tv_context2);
        TextView tvContext3 = (TextView) findViewById(R.id.tv_context3);

        boolean isComplete = true;
        for (TopicSteps topicSteps : mtopicStepsList) {
            if (topicSteps.getStepType() == 0) {
                isComplete = false;
                break;
            }
        }

        // defaults shown while the main set has no template yet
        int totalTime           = 600;      // sec
        float trainingStressScore = 2.7f;
        float intensityFactor   = 0.4f;

        if (isComplete) {
            totalTime           = mPlan.getDuration_sec(); // sec

            trainingStressScore = mPlan.getTSS();
            // Rounds to one decimal: 45.67 becomes round(456.7) = 457, then 45.7.
            trainingStressScore = (float)(Math.round(trainingStressScore * 10) / 10.0);

            intensityFactor     = mPlan.getIF();
            // Rounds to two decimals: 0.756 becomes round(75.6) = 76, then 0.76.
            intensityFactor     = (float) (Math.round(intensityFactor * 100) / 100.0);
        }

        // A value of -1 is shown as a dash instead of a number.
        tvContext1.setText(getString(R.string.record_round_toatil_value) + " " + ((totalTime != -1 ? Utils.getDuration(totalTime) : "-")));
        tvContext2.setText(getString(R.string.trainingStressScore) + " " + (trainingStressScore != -1 ? trainingStressScore + "" : "-"));
        tvContext3.setText(getString(R.string.intensityFactor) + " " + (intensityFactor != -1 ? intensityFactor + "" : "-"));
    }

    /**
     * A workout with any type-0 segment closes at once. A complete one asks before leaving, since
     * leaving drops the unsaved plan.
     */
    @Override
    public void onBackPressed() {
        boolean isSuccess = true;
        for (TopicSteps topicSteps : mtopicStepsList) {
            if (topicSteps.getStepType() == 0)
                isSuccess = false;
        }

        if (!isSuccess) {
            super.onBackPressed();
        } else {
            MyDialogFragment.TwoBtnDialogCallback TwoBtnCallback = new MyDialogFragment.TwoBtnDialogCallback() {
                @Override
                public void clickPositiveButton() {
                    finish();
                }

                @Override
                public void clickNegativeButton() {
                    // Nothing to do
                }
            };

            HashMap<String, String> TwoBtnOption = new HashMap<>();
            TwoBtnOption.put("title_text", MainApplication.mContext.getString(R.string.hint_add_training_discard));
            TwoBtnOption.put("pos_btn_text", MainApplication.mContext.getString(R.string.discard));
            TwoBtnOption.put("neg_btn_text", MainApplication.mContext.getString(R.string.cancel));

            MyDialogFragment BackDialogFragment = new MyDialogFragment(TwoBtnCallback, TwoBtnOption);
            // Not cancelable, so only Discard (finish) or Cancel (stay) closes it.
            BackDialogFragment.setCancelable(false);
            BackDialogFragment.show(getSupportFragmentManager(), "BackDialog");
        }
    }

    /**
     * Connection related
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalService.LocalBinder to reach the service object directly.
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();

            // uninit relies on this flag to decide whether to remove the listener.
            mbBindService = true;

            Log.d(TAG, "LocalService onServiceConnected");

            // Registered on every connection; uninit removes it only while the flag is set.
            mService.setSaveWorkoutListener(new LocalService.SaveWorkoutListener() {
                @Override
                public void onSaveWorkoutSuccess(Plan plan) {
                    // The saved plan is passed whole to the detail screen, with its accessories
                    // type and a SaveDataImage flag set to true.
                    Bundle b = new Bundle();
                    b.putSerializable("Plan", plan);
                    b.putString("Accessories", plan.getAccessoriesType());
                    b.putBoolean("SaveDataImage", true);

                    Intent intent = new Intent(AddTrainingV2Activity.this, ItemDetailActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);

                    // Finishing after starting the detail screen keeps the editor off the back
                    // stack.
                    finish();
                }

                @Override
                public void onSaveWorkoutFailed() {
                    // A failed save closes the editor without opening the detail screen.
                    finish();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mService keeps its old reference.
            mbBindService = false;
        }
    };
}
