/*
 * Edits one workout template before it is saved. init reads a Plan, a TopicItems and a template
 * type from the fragment arguments and puts an editable title header above the list. refreshUI
 * then flattens the TopicItems into group-title and step rows, while the paint view draws the
 * Plan. A tap on a row is mapped back to its group in onItemClick, and changeTopicStep opens a
 * TemplateDialogFragment whose callback replaces that group's steps and calls refresh. The save
 * action stamps the Plan with an id, the header title and a time, serializes it in planToJson and
 * passes the JSON string to LocalService.
 */
package com.belleria.workoutplus.training.addtraining;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.TrainingItemAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.data.TrainingItem;
import com.belleria.workoutplus.data.TrainingStep;
import com.belleria.workoutplus.data.TrainingTitle;
import com.belleria.workoutplus.ride.AddWorkoutActivity;
import com.belleria.workoutplus.view.TemplateDialogFragment;
import com.belleria.workoutplus.view.TrainPaintView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own root view, where onClick does nothing, and for list row clicks,
 * which drive all editing.
 */
public class TemplateDetailFragment extends Fragment implements View.OnClickListener,  AdapterView.OnItemClickListener {

    public static final String TAG = TemplateDetailFragment.class.getSimpleName();
    /**
     * Draws mPlan: refreshUI hands it the plan, and refresh invalidates it after each edit.
     */
    TrainPaintView trainPaintView;

    /**
     * Chooses the dialog for middle groups in changeTopicStep. It stays Interval when the
     * arguments carry no "TemplateType".
     */
    private TemplateListFragment.TemplateType mTemplateType = TemplateListFragment.TemplateType.Interval;
    /**
     * Chooses which target fields planToJson writes for each step. It is only assigned here, so
     * the FTP branch is the one taken.
     */
    private AddWorkoutActivity.WorkoutType mWorkoutType = AddWorkoutActivity.WorkoutType.FTP;
    /**
     * Set from the "Plan" argument. The fragment changes this object: refresh replaces its first
     * topic's item list and its duration, and a save sets its id, title and update time.
     */
    private Plan mPlan;
    /**
     * The item being edited, taken from the "TopicItems" argument. Its step groups feed both the
     * list rows and the duration total.
     */
    private TopicItems mTopicItems;
    private ListView mlvTopic;
    private TrainingItemAdapter mTrainingItemAdapter;
    /**
     * Editable title in the list header. init fills it from mTopicItems and saveWorkout reads it.
     */
    private EditText metTitle;

    /**
     * The arguments are only read later in init, so the keys "TemplateType", "Plan" and
     * "TopicItems" take effect once the activity is created.
     */
    public static TemplateDetailFragment newInstance(Bundle args) {
        TemplateDetailFragment fragment = new TemplateDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Title shown in the TabWidget.
     *
     * @return title text
     */
    public static String tabTitle() {
       // Being static, it uses the application context held by MainApplication rather than a
       // fragment context.
       return MainApplication.mContext.getString(R.string.tab_ItemDetail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save action never appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are looked up here because init, run later from onActivityCreated, needs both
        // the list and the paint view.
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the fragment instance across activity re-creation. onCreateView and
        // onActivityCreated still run again for each new view.
        setRetainInstance(true);
        // Relies on mlvTopic, which was found in onViewCreated; that callback runs before this
        // one.
        setViewListener();
        init();
    }

    private void findContentView() {
        trainPaintView = (TrainPaintView) getView().findViewById(R.id.trainPaintView);
        mlvTopic = (ListView) getView().findViewById(R.id.list);
    }

    private void setViewListener() {
        // Because onClick is empty, taps on the bare background are consumed without effect.
        getView().setOnClickListener(this);
        mlvTopic.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // uninit is empty, so nothing is released when the view goes away.
        uninit();
    }

    private void init() {
        Bundle args = getArguments();

        if ((args != null) && args.containsKey("TemplateType")) {
            // valueOf throws IllegalArgumentException if the stored string names no constant of
            // the enum.
            mTemplateType = TemplateListFragment.TemplateType.valueOf(args.getString("TemplateType"));
        }

        if ((args != null) && args.containsKey("Plan")) {
            mPlan = (Plan) args.getSerializable("Plan");
        }

        // Without a plan or topic items the method stops before adding the header, so the list
        // stays empty and metTitle stays unset.
        if (mPlan == null) {
            return;
        }

        if ((args != null) && args.containsKey("TopicItems")) {
            mTopicItems = (TopicItems) args.getSerializable("TopicItems");
        }

        if (mTopicItems == null) {
            return;
        }

        // Header and footer are added before refreshUI sets the adapter, which older ListView
        // versions require.
        View header = getActivity().getLayoutInflater().inflate(R.layout.item_training_header_edit, null);
        metTitle = (EditText) header.findViewById(R.id.etTitle);
        metTitle.setText(mTopicItems.getTitle());
        // The false flag makes the header non-selectable, so it takes no item clicks. It still
        // holds list position 0, which onItemClick subtracts.
        mlvTopic.addHeaderView(header, null, false);

        View footer = getActivity().getLayoutInflater().inflate(R.layout.item_training_footer, null);
        // Like the header, the footer cannot be selected; it sits after the last step row.
        mlvTopic.addFooterView(footer, null, false);

        this.refreshUI();
    }

    /**
     * Builds a new adapter on every call. A null or empty group list leaves the previous adapter
     * and paint data as they were.
     */
    private void refreshUI() {
        List<TopicSteps> lTopicSteps = mTopicItems.getTopicStepsList();
        if ((lTopicSteps == null) || (lTopicSteps.isEmpty() == true)) {
            return;
        }


        // Row order is each group's title row followed by its step rows. For example, groups of 1
        // and 2 steps give T0, S, T1, S, S. onItemClick depends on exactly this layout.
        List<TrainingItem> lTrainingItem = new ArrayList<TrainingItem>();
        for (TopicSteps topicSteps : lTopicSteps) {
            // Title rows carry the group's loop count for display.
            lTrainingItem.add(new TrainingTitle(topicSteps.getTitle(), topicSteps.getLoop()));

            for (Step step : topicSteps.getTopicStepList()) {
                lTrainingItem.add(new TrainingStep(step));
            }
        }

        mTrainingItemAdapter = new TrainingItemAdapter(this.getActivity(), lTrainingItem);
        mlvTopic.setAdapter(mTrainingItemAdapter);


        // set PaintView
        trainPaintView.setData(mPlan);
    }



    /**
     * Walks the groups, counting title rows passed (index) and steps passed (stepCounter); a row
     * belongs to the current group when position equals stepCounter plus index. Example: groups of
     * 1, 2 and 1 steps give rows T0,S,T1,S,S,T2,S. A tap at list position 5 becomes 4. Group 0
     * ends with stepCounter 1 and index 1, and group 1's second step reaches 3+1=4, so group 1 at
     * index 1 is passed on. A title row and any of its steps both select the whole group.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // skip the header row
        position--;

        List<TopicSteps> lTopicSteps = mTopicItems.getTopicStepsList();
        if ((lTopicSteps == null) || (lTopicSteps.isEmpty() == true)) {
            return;
        }
        List<TrainingItem> lTrainingItem = new ArrayList<TrainingItem>();

        // index counts titles passed, stepCounter counts steps passed
        int index = 0;
        int stepCounter = 0;
        TopicSteps targetTopicStep = null;
        for (TopicSteps topicSteps : lTopicSteps) {
            targetTopicStep = topicSteps;
            // Matches the group's own title row before its steps are counted.
            if (position == (stepCounter + index)) {
                break;
            }

            for (Step step : targetTopicStep.getTopicStepList()) {
                stepCounter++;
                // This break only leaves the step loop. The same test is repeated below to leave
                // the group loop while index still points at this group.
                if (position == (stepCounter + index)) {
                    break;
                }
            }

            if (position == (stepCounter + index)) {
                break;
            }

            // index grows only after a group is fully passed, so at the break it equals that
            // group's position in lTopicSteps.
            index++;
        }

        Log.d(TAG, "" + position + ") " + index + ") " + targetTopicStep.getTitle());

        changeTopicStep(index, targetTopicStep);
    }


    /**
     * Gives the first and last groups a dialog for one intensity and one duration. Every other
     * group gets the dialog for mTemplateType, and if no type matches nothing opens. Dialog fields
     * are filled in advance from the group's current steps, so the group must have at least the
     * steps each branch reads. Each callback replaces the group at indexTopicStep in the list from
     * mTopicItems and then calls refresh.
     */
    public void changeTopicStep(final int indexTopicStep, final TopicSteps targetTopicStep) {
        final List<TopicSteps> topicStepsList = mTopicItems.getTopicStepsList();
        if ((topicStepsList == null) || (topicStepsList.isEmpty() == true)) {
            return;
        }
        int topicStepSize = topicStepsList.size();
        // With 5 groups, indices 0 and 4 take this branch, and 1 to 3 go by template type.
        if ((indexTopicStep == 0) || (indexTopicStep == (topicStepSize-1))) {
            // Only the first step is read, and only its ftpMin is offered for editing.
            int ftp = targetTopicStep.getTopicStepList().get(0).getFtpMin();
            int duration = targetTopicStep.getTopicStepList().get(0).getDuration();

            TemplateDialogFragment.TemplateWarmUpDialogCallback callback = new TemplateDialogFragment.TemplateWarmUpDialogCallback() {
                @Override
                public void set(int ftp, int duration) {
                    List<Step> newTopicStepList = new ArrayList<Step>();
                    // The rebuilt group always has one step titled like the group, whatever steps
                    // it had before, and its loop is left as it was.
                    newTopicStepList.add(getNewStep(targetTopicStep.getTitle(), duration, ftp));
                    topicStepsList.get(indexTopicStep).setTopicStepList(newTopicStepList);

                    refresh();
                }
            };

            TemplateDialogFragment templateDialogFragment = new TemplateDialogFragment(
                    callback,
                    ftp,
                    duration);
            templateDialogFragment.show(getFragmentManager(), "TemplateDialog");
        } else {
            // An Interval group is read as two steps: the work step at 0 and the recovery step at
            // 1.
            if (mTemplateType == TemplateListFragment.TemplateType.Interval) {
                int loop = targetTopicStep.getLoop();
                int FtpMin = targetTopicStep.getTopicStepList().get(0).getFtpMin();
                int Duration = targetTopicStep.getTopicStepList().get(0).getDuration();
                // The recovery intensity comes from the second step's ftpMin, even though it fills
                // the dialog argument named FtpMax.
                int FtpMax = targetTopicStep.getTopicStepList().get(1).getFtpMin();
                int RecoveryDuration = targetTopicStep.getTopicStepList().get(1).getDuration();

                TemplateDialogFragment.TemplateIntervalDialogCallback callback = new TemplateDialogFragment.TemplateIntervalDialogCallback() {
                    @Override
                    public void set(int loop, int FtpMin, int Duration, int FtpMax, int RecoveryDuration) {
                        List<Step> newTopicStepList = new ArrayList<Step>();
                        newTopicStepList.add(getNewStep("Activity", Duration, FtpMin));
                        // The recovery intensity goes back into ftpMin of the second step through
                        // getNewStep, matching how it was read above.
                        newTopicStepList.add(getNewStep("Recovery", RecoveryDuration, FtpMax));
                        topicStepsList.get(indexTopicStep).setTopicStepList(newTopicStepList);
                        // Unlike the first/last branch, this writes the dialog's loop count to the
                        // group.
                        topicStepsList.get(indexTopicStep).setLoop(loop);

                        refresh();
                    }
                };

                TemplateDialogFragment templateDialogFragment = new TemplateDialogFragment(
                        callback,
                        loop,
                        FtpMin,
                        Duration,
                        FtpMax,
                        RecoveryDuration);
                templateDialogFragment.show(getFragmentManager(), "TemplateDialog");
            } else if (mTemplateType == TemplateListFragment.TemplateType.RampUp) {
                int loop = targetTopicStep.getLoop();
                int FtpMin = targetTopicStep.getTopicStepList().get(0).getFtpMin();
                int Duration = targetTopicStep.getTopicStepList().get(0).getDuration();
                // A ramp group's step count is its repeat count, and its increment is the ftpMin
                // gap between the first two steps. With a single step the increment stays 0.
                int Repeat = targetTopicStep.getTopicStepList().size();
                int increment = 0;
                if (Repeat > 1) {
                    increment = targetTopicStep.getTopicStepList().get(1).getFtpMin()- FtpMin;
                }

                TemplateDialogFragment.TemplateRampUpDialogCallback callback = new TemplateDialogFragment.TemplateRampUpDialogCallback() {
                    @Override
                    public void set(int loop, int FtpMin, int increment, int Duration, int Repeat) {
                        List<Step> newTopicStepList = new ArrayList<>();
                        int ftp = FtpMin;
                        // Builds evenly spaced steps. FtpMin 100, increment 10 and Repeat 3 give
                        // Intervals1 at 100, Intervals2 at 110 and Intervals3 at 120, all with the
                        // same Duration. A Repeat of 0 leaves the group with no steps.
                        for (int  i = 0; i < Repeat; i++) {
                            newTopicStepList.add(getNewStep("Intervals"+(i+1), Duration, ftp));
                            ftp += increment;
                        }

                        topicStepsList.get(indexTopicStep).setTopicStepList(newTopicStepList);
                        topicStepsList.get(indexTopicStep).setLoop(loop);

                        refresh();
                    }
                };

                TemplateDialogFragment templateDialogFragment = new TemplateDialogFragment(
                        callback,
                        loop,
                        FtpMin,
                        increment,
                        Duration,
                        Repeat);
                templateDialogFragment.show(getFragmentManager(), "TemplateDialog");
            } else if (mTemplateType == TemplateListFragment.TemplateType.Continuous) {

                int loop = targetTopicStep.getLoop();
                // A continuous group is one step that holds ftpConStart and ftpConEnd instead of
                // ftpMin.
                int FtpConStart = targetTopicStep.getTopicStepList().get(0).getFtpConStart();
                int FtpConEnd = targetTopicStep.getTopicStepList().get(0).getFtpConEnd();
                int Duration = targetTopicStep.getTopicStepList().get(0).getDuration();
                TemplateDialogFragment.TemplateContinuousDialogCallback callback = new TemplateDialogFragment.TemplateContinuousDialogCallback() {
                    @Override
                    public void set(int loop, int FtpConStart, int FtpConEnd, int Duration) {
                        List<Step> newTopicStepList = new ArrayList<>();
                        // Built with getNewContinuous, so ftpMin is -1 and the range lives in
                        // ftpConStart and ftpConEnd.
                        newTopicStepList.add(getNewContinuous("Intervals1", Duration, FtpConStart, FtpConEnd));

                        topicStepsList.get(indexTopicStep).setTopicStepList(newTopicStepList);
                        topicStepsList.get(indexTopicStep).setLoop(loop);

                        refresh();
                    }
                };

                TemplateDialogFragment templateDialogFragment = new TemplateDialogFragment(
                        callback,
                        loop,
                        FtpConStart,
                        FtpConEnd,
                        Duration);
                templateDialogFragment.show(getFragmentManager(), "TemplateDialog");
            } else if (mTemplateType == TemplateListFragment.TemplateType.Customized) {
                // The dialog always opens with a loop of 1 and zeros for its eight remaining
                // values.
                int loop = 1;
                int FtpMin = targetTopicStep.getTopicStepList().get(0).getFtpMin();
                int Duration = targetTopicStep.getTopicStepList().get(0).getDuration();
                TemplateDialogFragment.TemplateCustomizedDialogCallback callback = new TemplateDialogFragment.TemplateCustomizedDialogCallback() {
                    @Override
                    public void set(int loop, int FtpMin, int Duration, int FtpConEnd, int RampFtp1Start, int RampFtp1End, int RampFtp1Duration, int RampFtp2Start, int RampFtp2End, int RampFtp2Duration, int RampRepeat) {
                        List<Step> newTopicStepList = new ArrayList<>();
                        newTopicStepList.add(getNewStep("Intervals1", Duration, FtpMin));

                        topicStepsList.get(indexTopicStep).setTopicStepList(newTopicStepList);

                        refresh();
                    }
                };

                TemplateDialogFragment templateDialogFragment = new TemplateDialogFragment(
                        callback,
                        loop,
                        FtpMin,
                        Duration,
                        0,0,0,0,0,0,0,0);
                templateDialogFragment.show(getFragmentManager(), "TemplateDialog");
            }
        }

    }

    /**
     * Sets mTopicItems as the only item of the plan's first topic, so the plan needs at least one
     * topic, and any other items there are dropped. setDuration runs before refreshUI so the plan
     * holds the new total when it is drawn again.
     */
    private void refresh() {
        List<TopicItems> topicItemsList = new ArrayList<>();
        topicItemsList.add(mTopicItems);
        // set Plan
        mPlan.getTopicsList().get(0).setTopicItemsList(topicItemsList);

        setDuration();

        // refresh UI
        refreshUI();
        // refreshUI has just handed the plan to the paint view; invalidate makes it redraw with
        // the edited steps.
        trainPaintView.invalidate();
    }

    /**
     * Makes a fixed-intensity step: ftpMin carries the intensity and every other min/max target is
     * -1. It is static and touches no fragment state.
     */
    public static Step getNewStep(String title, int duration, int ftp) {
        Step newStep = new Step();

        newStep.setTitle(title);
        newStep.setDuration(duration);
        newStep.setFtpMax(-1);
        newStep.setFtpMin(ftp);
        newStep.setHrmMax(-1);
        newStep.setHrmMin(-1);
        newStep.setSpdMax(-1);
        newStep.setSpdMin(-1);
        newStep.setRpmMax(-1);
        newStep.setRpmMin(-1);
        newStep.setGearRatioMax(-1);
        newStep.setGearRatioMin(-1);

        return newStep;
    }

    /**
     * Uses the same -1 defaults as getNewStep, but ftpMin is -1 too and the range goes into
     * ftpConStart and ftpConEnd.
     */
    public static Step getNewContinuous(String title, int duration, int FtpConStart, int FtpConEnd) {
        Step newStep = new Step();

        newStep.setTitle(title);
        newStep.setDuration(duration);
        newStep.setFtpMax(-1);
        newStep.setFtpMin(-1);
        newStep.setHrmMax(-1);
        newStep.setHrmMin(-1);
        newStep.setSpdMax(-1);
        newStep.setSpdMin(-1);
        newStep.setRpmMax(-1);
        newStep.setRpmMin(-1);
        newStep.setGearRatioMax(-1);
        newStep.setGearRatioMin(-1);

        newStep.setFtpConStart(FtpConStart);
        newStep.setFtpConEnd(FtpConEnd);

        return newStep;
    }


    /**
     * Stores the total as JSON text such as {"week":-1,"sec":660}. planToJson later parses this
     * string back into an object for "totalTime".
     */
    public void setDuration() {

        int totalTime = getDuration(mTopicItems.getTopicStepsList());

        JSONObject json = new JSONObject();
        try {
            json.put("week", -1);
            json.put("sec", totalTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mPlan.setDuration(json.toString());
    }

    /**
     * Adds up each group's step durations and multiplies by its loop count. A warm-up of 300 with
     * loop 1 plus a group of 60 and 30 with loop 4 gives 300 + 90*4 = 660. A null list gives 0,
     * and a loop of 0 leaves that group out of the total.
     */
    private int getDuration(List<TopicSteps> topicStepsList) {
        if (topicStepsList == null) {
            return 0;
        }

        int totalTime = 0;
        for (TopicSteps topicSteps : topicStepsList) {
            int loop = topicSteps.getLoop();
            int duration = 0;
            for (Step step : topicSteps.getTopicStepList()) {
                duration += step.getDuration();
            }
            totalTime += (duration * loop);
        }

        return totalTime;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the save action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_addtraining, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                // After the save runs, the item still goes on to the superclass handler.
                saveWorkout();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveWorkout() {
        // The id is the current epoch milliseconds plus a fixed offset, so two saves in the same
        // millisecond get the same id. The sum stays far below Long.MAX_VALUE.
        final long DbId = Calendar.getInstance().getTimeInMillis() + 2000000000000000000L;
        Log.d(TAG, "saveWorkout DbId=" + DbId);
        // Reads the header title that init creates. planToJson uses this title for the plan, its
        // topics and its items.
        String Title = metTitle.getText().toString();
        mPlan.setId(DbId);
        mPlan.setTitle(Title);
        // The pattern puts a literal T between date and time and ends with the zone offset.
        mPlan.setUpdateDatetime(Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", Calendar.getInstance().getTimeInMillis()));

        JSONObject json = planToJson(mPlan);

        Log.d(TAG, "saveWorkout json =\n" + json.toString());
        Bundle bundle = new Bundle();
        // LocalService gets the plan only as this JSON string under "planString", with
        // SAVE_WORKOUT as the action. startService returns without waiting for the save.
        bundle.putString("planString", json.toString());
        Intent localService = new Intent(getActivity(), LocalService.class);
        localService.putExtras(bundle);
        localService.setAction("SAVE_WORKOUT");
        getActivity().startService(localService);
    }

    /**
     * Builds {"version":-1,"data":{...}}, where data holds the plan fields, then topics, items,
     * step groups under "steps" and steps under "step". Topic and item titles are both taken from
     * the plan title rather than their own. Any exception, including a duration string that is not
     * a JSON object, prints its trace and returns null, as does a null plan.
     */
    private JSONObject planToJson(Plan plan) {
        if (plan == null) {
            return null;
        }
        JSONObject json;

        try {
            json = new JSONObject();

            json.put("version", -1);

            JSONObject jData = new JSONObject();

            jData.put("id", plan.getId());
            jData.put("title", plan.getTitle());
            jData.put("week", plan.getWeek());
            jData.put("level", plan.getLevel());
            jData.put("sport", plan.getSport());
            jData.put("accessories", new JSONArray(plan.getAccessories()));
            // Parses the JSON text stored by setDuration, so it must be a valid JSON object
            // string.
            jData.put("totalTime", new JSONObject(plan.getDuration()));
            jData.put("totalDistance", plan.getDistance());
            jData.put("description", plan.getDescription());
            jData.put("image", plan.getImage());
            jData.put("coach", plan.getCoach());

            JSONArray jArrayTopics = new JSONArray();
            for (Topics topics : plan.getTopicsList()) {
                JSONObject jTopics = new JSONObject();

                jTopics.put("id", topics.getId());
                jTopics.put("workoutDatetime", topics.getWorkoutDatetime());
                jTopics.put("week", topics.getWeek());
                jTopics.put("day", topics.getDay());
                jTopics.put("title", plan.getTitle());
                jTopics.put("level", topics.getLevel());

                JSONArray jArrayItems = new JSONArray();
                for (TopicItems items : topics.getTopicItemsList()) {
                    JSONObject jItems = new JSONObject();
                    jItems.put("id", items.getId());
                    jItems.put("title", plan.getTitle());
                    jItems.put("description", items.getDescription());

                    JSONArray jArraySteps = new JSONArray();
                    for (TopicSteps step : items.getTopicStepsList()) {
                        JSONObject jStep = new JSONObject();
                        jStep.put("loop", step.getLoop());
                        jStep.put("title", step.getTitle());

                        JSONArray jArrayStep = new JSONArray();
                        for (Step s : step.getTopicStepList()) {
                            JSONObject js = new JSONObject();

                            js.put("title", s.getTitle());
                            js.put("duration", s.getDuration());
                            js.put("distance", s.getDistance());

                            // Only the fields of the chosen workout type carry step values. The
                            // other type's min/max fields and rpm/spd are written as -1, whatever
                            // the step holds.
                            if (mWorkoutType == AddWorkoutActivity.WorkoutType.FTP) {
                                js.put("ftpMin", s.getFtpMin());
                                js.put("ftpMax", s.getFtpMax());

                                js.put("ftpConStart", s.getFtpConStart());
                                js.put("ftpConEnd", s.getFtpConEnd());

                                js.put("hrmMin", -1);
                                js.put("hrmMax", -1);
                            } else if (mWorkoutType == AddWorkoutActivity.WorkoutType.HRM) {
                                js.put("ftpMin", -1);
                                js.put("ftpMax", -1);
                                js.put("hrmMin", s.getHrmMin());
                                js.put("hrmMax", s.getHrmMax());
                            }

                            js.put("rpmMin", -1);
                            js.put("rpmMax", -1);
                            js.put("spdMin", -1);
                            js.put("spdMax", -1);

                            jArrayStep.put(js);
                        }
                        jStep.put("step", jArrayStep);
                        // "break" takes the group's stepsBreak value and is written after the step
                        // array.
                        jStep.put("break", step.getStepsBreak());

                        jArraySteps.put(jStep);
                    }
                    jItems.put("steps", jArraySteps);
                    jItems.put("goal", items.getGoal());

                    jArrayItems.put(jItems);
                }

                jTopics.put("items", jArrayItems);

                jArrayTopics.put(jTopics);
            }
            jData.put("topics", jArrayTopics);

            jData.put("updateDatetime", plan.getUpdateDatetime());

            json.put("data", jData);

            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    private void uninit() {

    }

}
