/*
 * Builds a new workout in a three-page tabbed editor, then saves it through a background service.
 * Three public lists hold the step groups for the first, middle and last parts. init seeds each
 * list with one default group, and setDuration sums their seconds into the cached total shown on
 * screen. On the complete action, saveWorkout joins the three lists in order, nests them as Plan,
 * Topics, TopicItems, TopicSteps and Step, and turns the result into JSON. It sends that JSON to
 * LocalService with the action SAVE_WORKOUT; the listener registered on binding then opens
 * ItemDetailActivity on success, or just finishes on failure.
 */
package com.belleria.workoutplus.ride;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.belleria.workoutplus.view.CustomViewPager;
import com.belleria.workoutplus.view.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWorkoutActivity extends AppCompatActivity {
    public static final String TAG = AddWorkoutActivity.class.getSimpleName();
    private TabLayout tabLayout;
    private ViewPagerAdapter viewPagerAdapter;
    private CustomViewPager viewPager;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or uninit; uninit uses
     * it to decide whether mService may be used to remove the save listener.
     */
    private boolean mbBindService = false;
    private LocalService mService;

    /**
     * Total workout seconds as last computed by setDuration; saveWorkout writes this cached value
     * into the plan instead of summing again.
     */
    private int duration = 0;

    /**
     * Step groups for the first, middle and last pages; init creates them, and saveWorkout appends
     * them in this order.
     */
    public List<TopicSteps> mtopicStepsList1;
    public List<TopicSteps> mtopicStepsList2;
    public List<TopicSteps> mtopicStepsList3;

    private TextView tvDuration;
    private EditText etTitle;

    /**
     * Captured in onCreateOptionsMenu; while it is null, setMenuItem does nothing.
     */
    private Menu menu;

    public enum WorkoutType {
        FTP,
        HRM
    }

    /**
     * Selects which target fields planToJson fills and which accessory name saveWorkout records;
     * the default is FTP.
     */
    public WorkoutType mWorkoutType = WorkoutType.FTP;

    public AddWorkoutActivity() {
    }

    /**
     * Binding is asynchronous, so mService stays null from init until this callback runs.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");
            // The listener is registered only after connecting, so a save result can reach this
            // activity only while it is bound. Both outcomes close the editor; success also passes
            // the saved Plan, its accessories type and a true SaveDataImage flag on to the detail
            // screen.
            mService.setSaveWorkoutListener(new LocalService.SaveWorkoutListener() {
                @Override
                public void onSaveWorkoutSuccess(Plan mPlan) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Plan", mPlan);
                    bundle.putString("Accessories", mPlan.getAccessoriesType());
                    bundle.putBoolean("SaveDataImage", true);
                    Intent intent = new Intent(AddWorkoutActivity.this, ItemDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    // Finishing after starting the detail screen keeps the editor from coming back
                    // when the user presses back.
                    finish();
                }
                @Override
                public void onSaveWorkoutFailed() {
                    finish();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mbBindService = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addworkout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Order matters: listeners need the views found first, and init writes into tvDuration and
        // etTitle through setDuration and setWorkoutTitle.
        findContentView();
        setViewListener();

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Goes through the overridden setTitle, so the text lands in the toolbar's own TextView;
        // the toolbar's built-in title was set empty in onCreate.
        setTitle(getString(R.string.add_workout));
    }

    private void findContentView() {
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab per adapter page (three), each labelled with getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        etTitle = (EditText) findViewById(R.id.etTitle);
        tvDuration = (TextView) findViewById(R.id.tvDuration);

        // Select each tab once, from last to first, ending on the first tab
        for (int i = 2; i >= 0; i--) {
            // The tab listener is not attached yet, because setViewListener runs after this
            // method, so these selections do not change the menu; getTabAt would return null for
            // an index of 3 or more.
            tabLayout.getTabAt(i).select();
        }
    }

    /**
     * The last page (index 2) shows only the complete action and every other page shows only next,
     * so choosing tab 1 shows next and choosing tab 2 shows complete.
     */
    private void setMenuItem(int iPosition) {
        if (menu==null) {
            return;
        }

        if (iPosition==2) {
            menu.findItem(R.id.action_next).setVisible(false);
            menu.findItem(R.id.action_complete).setVisible(true);
        } else {
            menu.findItem(R.id.action_next).setVisible(true);
            menu.findItem(R.id.action_complete).setVisible(false);
        }
    }

    private void setViewListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setMenuItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        SoftKeyboardStateHelper keyboardHelper = new SoftKeyboardStateHelper(etTitle);
        keyboardHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                Log.d("AddActionAdapter", "onSoftKeyboardOpened");
            }

            @Override
            public void onSoftKeyboardClosed(View focusedView) {
                Log.d("AddActionAdapter", "onSoftKeyboardClosed");
                // The check applies to whichever EditText had focus when the keyboard closed. If
                // its text is empty, the workout title is reset to a new generated default, so the
                // title never stays blank.
                if (focusedView instanceof EditText) {
                    EditText et = (EditText) focusedView;
                    if (TextUtils.isEmpty(et.getText().toString())) {
                        setWorkoutTitle();
                    }
                }
            }
        });
    }

    @Override
    public void setTitle(int titleId) {
        // Both setTitle overloads write into the custom toolbar TextView rather than the action
        // bar title.
        TextView tv = (TextView) findViewById(R.id.tvToolbarTitle);
        tv.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(R.id.tvToolbarTitle);
        tv.setText(title);
    }

    private void init() {
        // BIND_AUTO_CREATE creates the service if needed; results arrive later through
        // mConnection.
        bindService(new Intent(this, LocalService.class), mConnection,
                Context.BIND_AUTO_CREATE);

        mtopicStepsList1 = new ArrayList<>();
        // Warm-up seed: one group that loops once and holds a single 300-second step at level 40.
        TopicSteps topicSteps1 = getNewTopicSteps(getString(R.string.warm_up));
        List<Step> topicStepList1 = new ArrayList<>();
        topicStepList1.add(getNewStep(getString(R.string.warm_up), 300, 40));
        topicSteps1.setTopicStepList(topicStepList1);
        mtopicStepsList1.add(topicSteps1);

        mtopicStepsList2 = new ArrayList<>();
        // Middle seed: one untitled group that loops once, with a 240-second step at 80 and a
        // 60-second recovery step at 50.
        TopicSteps topicSteps2 = getNewTopicSteps_withStep();
        mtopicStepsList2.add(topicSteps2);

        mtopicStepsList3 = new ArrayList<>();
        TopicSteps topicSteps3 = getNewTopicSteps(getString(R.string.cool_down));
        List<Step> topicStepList3 = new ArrayList<>();
        topicStepList3.add(getNewStep(getString(R.string.cool_down), 300, 40));
        topicSteps3.setTopicStepList(topicStepList3);
        mtopicStepsList3.add(topicSteps3);

        // With the seeds, the total is 1×300 + 1×(240+60) + 1×300 = 900 seconds.
        setDuration();
        setWorkoutTitle();
    }

    private void uninit() {
        // The listener is removed only when the connection reported success, while mService is
        // still set; the binding made in init is always released.
        if (mbBindService) {
            mService.unRegisterSaveWorkoutListener();
            mbBindService = false;
        }
        unbindService(mConnection);
        Log.d(TAG, "LocalService unbindService");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_addworkout, menu);

        this.menu = menu;
        // Tab selections made before the menu existed were ignored, so the item visibility is
        // synced here to the tab selected now.
        setMenuItem(tabLayout.getSelectedTabPosition());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button acts as a back button through the pages: on the first page it leaves
            // the screen, otherwise it moves back one tab.
            if (tabLayout.getSelectedTabPosition() == 0) {
                onBackPressed();
            } else if (tabLayout.getSelectedTabPosition() == 1) {
                tabLayout.getTabAt(0).select();
            } else {
                tabLayout.getTabAt(1).select();
            }
        } else if (item.getItemId() == R.id.action_next) {
            // Moves forward one page. setMenuItem hides next on tab 2, so the else branch is
            // normally reached from tab 1.
            if (tabLayout.getSelectedTabPosition() == 0) {
                tabLayout.getTabAt(1).select();
            } else {
                tabLayout.getTabAt(2).select();
            }
        } else if (item.getItemId() == R.id.action_complete) {
            saveWorkout();
        }
        // Each branch still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void saveWorkout() {
        // The same id is reused below for the TopicItems, the Topics and the Plan; adding the
        // offset to the current millisecond time stays far below Long.MAX_VALUE, so it does not
        // overflow.
        long id = Calendar.getInstance().getTimeInMillis() + 2000000000000000000L;
        Log.d(TAG, "saveWorkout DbId=" + id);
        String title = etTitle.getText().toString();

        // Shadows the field with the cached total from the last setDuration call; edits to the
        // lists since that call are not counted.
        int duration = this.duration;

        Toast.makeText(this, "saveWorkout", Toast.LENGTH_SHORT).show();

        List<TopicSteps> topicStepsList = new ArrayList<TopicSteps>();

        topicStepsList.addAll(mtopicStepsList1);

        // Only the middle groups are renamed. The renaming changes the TopicSteps objects in
        // place, and those same objects are also in mtopicStepsList2.
        renameTopicStepsList(mtopicStepsList2);
        topicStepsList.addAll(mtopicStepsList2);

        topicStepsList.addAll(mtopicStepsList3);

        Log.d(TAG, "total topicStepsList.size = " + topicStepsList.size());

        TopicItems topicItems1 = new TopicItems();
        topicItems1.setId(id);
        topicItems1.setTitle(title);
        topicItems1.setDescription("");
        // A single item holds every group in order: warm-up, then middle, then cool-down.
        topicItems1.setTopicStepsList_WithoutReverse(topicStepsList);
        topicItems1.setGoal(null);

        List<TopicItems> topicItemsList = new ArrayList<TopicItems>();
        topicItemsList.add(topicItems1);

        Topics topic = new Topics();
        topic.setId(id);
        topic.setWeek(-1);
        topic.setDay(-1);
        topic.setTitle(title);
        topic.setLevel(-1);
        topic.setTopicItemsList_WithoutReverse(topicItemsList);

        List<Topics> topicsList = new ArrayList<Topics>();
        topicsList.add(topic);

        Plan theData = new Plan();
        theData.setId(id);
        theData.setTitle(title);
        theData.setWeek(-1);
        theData.setLevel(-1);
        theData.setSport("");

        if (mWorkoutType == WorkoutType.FTP) {
            // Stored as JSON array text, such as ["power"]; planToJson parses it back into an
            // array, so it has to be valid JSON.
            theData.setAccessories(new JSONArray().put("power").toString());
        } else if (mWorkoutType == WorkoutType.HRM) {
            theData.setAccessories(new JSONArray().put("HRM").toString());
        }

        // Seeded workout example: {"week":-1,"sec":900}; planToJson parses this text back as
        // totalTime.
        JSONObject duration_jobj = new JSONObject();
        try {
            duration_jobj.put("week", -1);
            duration_jobj.put("sec", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        theData.setDuration(duration_jobj.toString());

        theData.setDistance(-1);
        theData.setDescription("");
        theData.setTopicsList(topicsList);

        theData.setUpdateDatetime(Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ",
                Calendar.getInstance().getTimeInMillis()));

        JSONObject PlanJson = planToJson(theData);
        Log.d(TAG, "saveWorkout json =\n" + PlanJson.toString());

        Bundle bundle = new Bundle();
        // The plan travels as one JSON string under planString. The reply does not come back here;
        // it comes through the SaveWorkoutListener set in onServiceConnected.
        bundle.putString("planString", PlanJson.toString());

        Intent mServiceIntent = new Intent(AddWorkoutActivity.this, LocalService.class);
        mServiceIntent.putExtras(bundle);
        mServiceIntent.setAction("SAVE_WORKOUT");

        startService(mServiceIntent);
    }

    /**
     * Wraps the plan as {"version":-1,"data":{...}}, with the topics, items, steps and step levels
     * nested the same way as the objects. It returns null for null input, and also when any step
     * throws, including parsing accessories or duration text that is not valid JSON.
     */
    private JSONObject planToJson(Plan theData) {
        if (theData == null)
            return null;

        try {
            JSONObject jobj_plan = new JSONObject();
            jobj_plan.put("version", -1);

            JSONObject jobj = new JSONObject();
            jobj.put("id", theData.getId());
            jobj.put("title", theData.getTitle());
            jobj.put("week", theData.getWeek());
            jobj.put("level", theData.getLevel());
            jobj.put("sport", theData.getSport());
            // Accessories and duration are stored as JSON text on Plan and parsed back here, so
            // they appear in the output as a nested array and a nested object rather than as
            // strings.
            jobj.put("accessories", new JSONArray(theData.getAccessories()));

            jobj.put("totalTime", new JSONObject(theData.getDuration()));
            jobj.put("totalDistance", theData.getDistance());

            jobj.put("description", theData.getDescription());
            jobj.put("image", theData.getImage());
            jobj.put("coach", theData.getCoach());

            JSONArray jarr = new JSONArray();
            for (Topics topics:theData.getTopicsList()) {
                JSONObject jobj_topics = new JSONObject();
                jobj_topics.put("id", topics.getId());
                jobj_topics.put("workoutDatetime", topics.getWorkoutDatetime());
                jobj_topics.put("week", topics.getWeek());
                jobj_topics.put("day", topics.getDay());
                jobj_topics.put("title", topics.getTitle());

                jobj_topics.put("level", topics.getLevel());

                JSONArray jarr_items = new JSONArray();
                for (TopicItems topicItems:topics.getTopicItemsList()) {
                    JSONObject jobj_items = new JSONObject();
                    jobj_items.put("id", topicItems.getId());
                    jobj_items.put("title", topicItems.getTitle());
                    jobj_items.put("description", topicItems.getDescription());

                    JSONArray jarr_steps = new JSONArray();
                    for (TopicSteps topicSteps:topicItems.getTopicStepsList()) {
                        JSONObject jobj_steps = new JSONObject();
                        jobj_steps.put("loop", topicSteps.getLoop());
                        jobj_steps.put("title", topicSteps.getTitle());

                        JSONArray jarr_step = new JSONArray();
                        for (Step topicStep:topicSteps.getTopicStepList()) {
                            JSONObject jobj_step = new JSONObject();
                            jobj_step.put("title", topicStep.getTitle());
                            jobj_step.put("duration", topicStep.getDuration());
                            jobj_step.put("distance", topicStep.getDistance());
                            // In FTP mode the FTP pair is written and the HRM pair is -1; HRM mode
                            // does the opposite. For example, the warm-up step in FTP mode gives
                            // ftpMin 40, ftpMax -1, hrmMin -1 and hrmMax -1. The rpm and speed
                            // bounds are -1 in both modes.
                            if (mWorkoutType == WorkoutType.FTP) {
                                jobj_step.put("ftpMin", topicStep.getFtpMin());
                                jobj_step.put("ftpMax", topicStep.getFtpMax());
                                jobj_step.put("hrmMin", -1);
                                jobj_step.put("hrmMax", -1);
                            } else if (mWorkoutType == WorkoutType.HRM) {
                                jobj_step.put("ftpMin", -1);
                                jobj_step.put("ftpMax", -1);
                                jobj_step.put("hrmMin", topicStep.getHrmMin());
                                jobj_step.put("hrmMax", topicStep.getHrmMax());
                            }
                            jobj_step.put("rpmMin", -1);
                            jobj_step.put("rpmMax", -1);
                            jobj_step.put("spdMin", -1);
                            jobj_step.put("spdMax", -1);

                            jarr_step.put(jobj_step);
                        }
                        jobj_steps.put("step", jarr_step);

                        jobj_steps.put("break", topicSteps.getStepsBreak());

                        jarr_steps.put(jobj_steps);
                    }
                    jobj_items.put("steps", jarr_steps);
                    jobj_items.put("goal", topicItems.getGoal());

                    jarr_items.put(jobj_items);
                }
                jobj_topics.put("items", jarr_items);

                jarr.put(jobj_topics);
            }
            jobj.put("topics", jarr);
            jobj.put("updateDatetime", theData.getUpdateDatetime());

            jobj_plan.put("data", jobj);

            return jobj_plan;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Public so the total can be recomputed after the lists change; it updates both the cached
     * field and the displayed text.
     */
    public void setDuration() {
        int iSecondTotal = 0;

        iSecondTotal = iSecondTotal + getDuration(mtopicStepsList1);
        iSecondTotal = iSecondTotal + getDuration(mtopicStepsList2);
        iSecondTotal = iSecondTotal + getDuration(mtopicStepsList3);

        duration = iSecondTotal;

        tvDuration.setText(Utils.getDuration(iSecondTotal));
    }

    /**
     * Each group adds loop × the sum of its step durations. For example, loop 3 with steps of 240
     * and 60 gives 3×300 = 900. A null list counts as 0; a group with a null step list would
     * throw.
     */
    private int getDuration(List<TopicSteps> topicStepsList) {
        if (topicStepsList == null) {
            return 0;
        }

        int iSecondTotal = 0;

        for (TopicSteps topicSteps:topicStepsList) {
            int loop = topicSteps.getLoop();

            int iStepsDuration = 0;

            for (Step step:topicSteps.getTopicStepList()) {
                iStepsDuration = iStepsDuration + step.getDuration();
            }

            iSecondTotal = iSecondTotal + (loop * iStepsDuration);
        }

        return iSecondTotal;
    }

    /**
     * Gives a loop of 1 and a title but no step list; each caller in this file sets the list
     * afterwards.
     */
    public static TopicSteps getNewTopicSteps(String title) {
        TopicSteps topicSteps = new TopicSteps();

        topicSteps.setLoop(1);
        topicSteps.setTitle(title);

        return topicSteps;
    }

    /**
     * The single value is stored as the minimum for both FTP and HRM with maximums of -1, so the
     * step works under either WorkoutType; planToJson picks which pair to emit.
     */
    public static Step getNewStep(String title, int duration, int ftpValue) {
        Step step = new Step();

        step.setTitle(title);
        step.setDuration(duration);
        step.setFtpMax(-1);
        step.setFtpMin(ftpValue);

        step.setHrmMax(-1);
        step.setHrmMin(ftpValue);

        return step;
    }

    /**
     * Static, so it reads the recovery label through MainApplication.mContext instead of an
     * activity.
     */
    public static TopicSteps getNewTopicSteps_withStep() {
        TopicSteps topicSteps = getNewTopicSteps("");

        List<Step> topicStepList = new ArrayList<>();
        topicStepList.add(getNewStep("", 240, 80));
        topicStepList.add(getNewStep(MainApplication.mContext.getString(R.string.Step_recovery), 60, 50));

        topicSteps.setTopicStepList(topicStepList);

        return topicSteps;
    }

    /**
     * Titles equal to the Unknown string are replaced by positional names numbered from 1, with no
     * separator. For example, the second group becomes the step string plus "2", and a first step
     * inside it becomes the intervals string plus "1". Any other titles are left as they are.
     */
    private void renameTopicStepsList(List<TopicSteps> topicStepsList) {
        if (topicStepsList == null) {
            return;
        }

        int j = topicStepsList.size();
        for (int i = 0; i < j; i++) {
            TopicSteps topicSteps = topicStepsList.get(i);

            // Group and step titles must not be null, because equals is called on them.
            if (topicSteps.getTitle().equals(MainApplication.mContext.getString(R.string.Unknown))) {
                topicSteps.setTitle(getString(R.string.step) + (i + 1));
            }

            List<Step> topicStepList = topicSteps.getTopicStepList();
            int k = topicStepList.size();
            for (int l = 0; l < k; l++) {
                Step step = topicStepList.get(l);
                if (step.getTitle().equals(MainApplication.mContext.getString(R.string.Unknown)))
                    step.setTitle(getString(R.string.intervals) + (l + 1));
            }
        }
    }

    public void setWorkoutTitle() {
        // The timestamp has minute precision, so two titles generated within the same minute are
        // identical.
        String str = "Workout_" + Utils.getDateTime("yyyyMMddHHmm", Calendar.getInstance().getTimeInMillis());

        etTitle.setText(str);
    }


    /**
     * Three fixed pages, each created once and then served from a map keyed by position.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private int NUM_ITEMS = 3;
        /**
         * Once a position is stored here, getItem returns that same fragment instance every time
         * afterwards.
         */
        HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // If we created this fragment before. Return reference to fragment
            if (mPageReferenceMap.containsKey(position)) {
                return getFragment(position);
            }

            // For a position outside 0–2, f stays null and null is stored for it; getCount limits
            // positions to 0–2.
            Fragment f = null;

            if (position == 0) {
                f = AddWorkout1Fragment.newInstance();
            } else if (position == 1) {
                f = AddWorkout2Fragment.newInstance();
            } else if (position == 2) {
                f = AddWorkout3Fragment.newInstance();
            }

            // Keep reference to fragment for future use
            mPageReferenceMap.put(position, f);

            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Labels come from each page fragment's static tabTitle; any other position gets null.
            if (position == 0) {
                return AddWorkout1Fragment.tabTitle();
            } else if (position == 1) {
                return AddWorkout2Fragment.tabTitle();
            } else if (position == 2) {
                return AddWorkout3Fragment.tabTitle();
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only delegates to the superclass; the entry in mPageReferenceMap is kept, so a later
            // getItem for this position returns the cached instance.
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position that getItem has not yet created.
         */
        public Fragment getFragment(int position) {
            return mPageReferenceMap.get(position);
        }

    }
}
