/*
 * Shows a read-only summary of one training plan as a list of title/value rows. The plan and its
 * topic items come in as serializable arguments under "Plan" and "TopicItems". onViewCreated
 * locates the ListView first, then init, run from onActivityCreated, builds the rows in a fixed
 * order and hands them to a Summary2Adapter. For power plans without TSS or IF, calculationTSSIF
 * derives both from the step targets, stores them and a level through DataBaseUtils, and returns
 * the plan object it was given.
 */
package com.belleria.workoutplus.training;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.Summary2Adapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.db.DataBaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemSummaryFragment extends Fragment {
    public static final String TAG = ItemSummaryFragment.class.getSimpleName();

    private ListView summaryList;
    private Summary2Adapter summaryAdapter;

    private Plan mPlan;
    private TopicItems mTopicItems;

    /**
     * The bundle should carry "Plan" and "TopicItems"; if either is missing, init returns before
     * setting an adapter and the list stays empty.
     */
    public static ItemSummaryFragment newInstance(Bundle bundle) {
        ItemSummaryFragment fragment = new ItemSummaryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Being static, it resolves the label through the application-wide MainApplication.mContext,
     * so no attached fragment instance is needed.
     */
    public static String tabTitle() {
        return MainApplication.mContext.getString(R.string.tab_ItemSummary);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_summary, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance survives configuration changes, but onActivityCreated runs again
        // for each new activity, so init rebuilds the rows for the new view.
        setRetainInstance(true);

        setViewListener();
        // init must follow findContentView, because it ends by setting the adapter on summaryList.
        init();
    }

    private void findContentView() {
        // getView() is only available once onCreateView has returned, which is why this runs from
        // onViewCreated.
        summaryList = (ListView) getView().findViewById(R.id.summary_list);
    }

    private void setViewListener() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        uninit();
    }

    private void init() {
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("Plan")) {
            mPlan = (Plan) bundle.getSerializable("Plan");
        }
        // A missing plan stops here, before TopicItems is even read.
        if (mPlan == null) {
            return;
        }
        if (bundle != null && bundle.containsKey("TopicItems")) {
            mTopicItems = (TopicItems) bundle.getSerializable("TopicItems");
        }
        if (mTopicItems == null) {
            return;
        }

        // Each row is a HashMap with "title" and "text1" keys; the first row holds the plan title
        // with an empty value.
        List<HashMap> planList = new ArrayList<HashMap>();
        {
            HashMap item = new HashMap();
            item.put("title", mPlan.getTitle());
            item.put("text1", "");
            planList.add(item);
        }
        // Only "Self" plans get a type row: "power" shows the FTP label, "hrm" shows the HR label,
        // and any other accessory type leaves the value empty.
        if (mPlan.getType().contentEquals("Self")) {
            HashMap item = new HashMap();
            item.put("title", getString(R.string.type));
            item.put("text1", "");
            String type = mPlan.getAccessoriesType();
            if (type.contentEquals("power")) {
                item.put("text1", getString(R.string.profile_ftp));
            } else if (type.contentEquals("hrm")) {
                item.put("text1", getString(R.string.profile_hr));
            }

            planList.add(item);
        }
        {
            // Joins whichever totals are positive: both give "duration / distance", one alone has
            // no separator, and with neither the row is still added with an empty value.
            double distance = mPlan.getDistance();
            int duration = mPlan.getDuration_sec();
            String totalValue = "";
            if (duration > 0) {
                totalValue = Utils.getDuration(duration);
            }
            if (distance > 0) {
                if (!TextUtils.isEmpty(totalValue)) {
                    totalValue += " / ";
                }
                totalValue += Utils.getDistance(distance);
            }

            HashMap item = new HashMap();
            item.put("title", getString(R.string.record_round_toatil_value));
            item.put("text1", totalValue);
            planList.add(item);
        }
        if (mPlan.getAccessoriesType().contentEquals("power")) {
            float TSS = mPlan.getTSS();
            float IF = mPlan.getIF();
            // -1 marks a value not yet computed, so a missing TSS or IF triggers a recompute that
            // also writes the results to the database.
            if (TSS == -1 || IF == -1) {
                mPlan = calculationTSSIF(getActivity(), mPlan, mTopicItems);
            }

            {
                int level = mPlan.getLevel();
                // A level of -1 hides this row entirely.
                if (level != -1) {
                    HashMap item = new HashMap();
                    item.put("title", getString(R.string.route_level));
                    item.put("text1", mPlan.getLevelSymbolString());
                    planList.add(item);
                }
            }
            if (mPlan.getTSS() != -1) {
                HashMap item = new HashMap();
                item.put("title", getString(R.string.trainingStressScore));
                // Rounds to one decimal: a TSS of 72.46 becomes round(724.6) = 725, shown as 72.5.
                // IF below is rounded to two decimals the same way, so 0.8567 shows as 0.86.
                item.put("text1", "" + (float) (Math.round(mPlan.getTSS() * 10) / 10.0));
                planList.add(item);
            }
            if (mPlan.getIF() != -1) {
                HashMap item = new HashMap();
                item.put("title", getString(R.string.intensityFactor));
                item.put("text1", "" + (float) (Math.round(mPlan.getIF() * 100) / 100.0));
                planList.add(item);
            }
        }
        // "Self" plans show their last edit time and last successful sync; every other type shows
        // a receive time instead.
        if (mPlan.getType().contentEquals("Self")) {
            {
                HashMap item = new HashMap();
                item.put("title", getString(R.string.last_edited_time));
                item.put("text1", Utils.getDateTime("yyyy-MM-dd HH:mm:ss", mPlan.getUpdateDatetimeInMillis()));
                planList.add(item);
            }
            String plan_id = String.valueOf(mPlan.getId());
            List<SyncLog> syncLog = DataBaseUtils.querySyncLog(getActivity(), plan_id, 1, "Self");
            if (syncLog != null && !syncLog.isEmpty()) {
                // Takes the first log entry with status 0 and stops there; if there is none, no
                // sync row is added.
                for (SyncLog log : syncLog) {
                    if (log.status == 0) {
                        long last_time = log.syncTime;
                        {
                            HashMap item = new HashMap();
                            item.put("title", getString(R.string.last_synced_time));
                            item.put("text1", Utils.getDateTime("yyyy-MM-dd HH:mm:ss", last_time));
                            planList.add(item);
                        }
                        break;
                    }
                }
            }
        } else {
            HashMap item = new HashMap();
            item.put("title", getString(R.string.get_time));
            item.put("text1", DataBaseUtils.readDataReceiveTime(getActivity(), mPlan.getId()));
            planList.add(item);
        }

        {
            // The default is "-". Each type string is compared on its own, so a type matching none
            // of them keeps "-".
            HashMap item = new HashMap();
            item.put("title", getString(R.string.source));
            item.put("text1", "-");
            if (mPlan.getType().contentEquals("Self")) {
                item.put("text1", getString(R.string.source_createself));
            }
            if (mPlan.getType().contentEquals("X")) {
                item.put("text1", "Northwind");
            }
            if (mPlan.getType().contentEquals("TP")) {
                item.put("text1", "TrainingPeaks");
            }
            if (mPlan.getType().contentEquals("EXT")) {
                item.put("text1", getString(R.string.source_imported));
            }
            if (mPlan.getType().contentEquals("EVENT")) {
                item.put("text1", "Northwind");
            }
            planList.add(item);
        }
        // The adapter is created only once every row is in place.
        summaryAdapter = new Summary2Adapter(getActivity(), planList);
        summaryList.setAdapter(summaryAdapter);
    }

    private void uninit() {
    }

    /**
     * Sums each step's contribution within a TopicSteps group, then multiplies the group total by
     * its loop count. Example: a 1200 s step at 80% repeated twice, with a 3600 s workout: TSS =
     * 1200/3600 × 0.8² × 100 × 2 ≈ 42.7, and IF = 1200/3600 × 0.8 × 2 ≈ 0.53.
     */
    public static Plan calculationTSSIF(Context context, Plan plan, TopicItems topicItems) {

        int workoutTime = plan.getDuration_sec();
        List<TopicSteps> topicStepsList = topicItems.getTopicStepsList();
        float index_IF = 0;
        float index_TSS = 0;
        if (topicStepsList != null && !topicStepsList.isEmpty()) {
            for (TopicSteps topicSteps : topicStepsList) {
                float localIF = 0;
                float localTSS = 0;
                int loops = topicSteps.getLoop();
                for (Step step : topicSteps.getTopicStepList()) {
                    int duration = step.getDuration();
                    // A zero-duration step returns the plan untouched at once, with no database
                    // writes and no level change.
                    if (duration == 0) {
                        return plan;
                    }
                    float ftp = step.getFtpMin();
                    // -1 means there is no single target, so the midpoint of the range is used
                    // instead: 70 and 90 give 80.
                    if (ftp == -1) {
                        int ftpmin = step.getFtpConStart();
                        int ftpmax = step.getFtpConEnd();
                        if (ftpmin != -1 && ftpmax != -1) {
                            ftp = (ftpmin + ftpmax) / 2.0F;
                        }
                    }
                    // Steps without a positive target add nothing to either sum.
                    if (ftp > 0) {
                        float rate = (ftp / 100);
                        localTSS += (float) duration / 3600 * rate * rate * 100;
                        // With no workout duration, IF stays 0, which later sets the level to -1.
                        if (workoutTime > 0) {
                            localIF += ((float) duration / workoutTime) * rate;
                        }
                    }
                }
                index_TSS += localTSS * loops;
                index_IF += loops * localIF;
            }
        }
        // The plan's TSS and IF are replaced only when the TSS sum is nonzero; the database update
        // below runs either way, with whatever values the plan now holds.
        if (index_TSS != 0) {
            plan.setTSS(index_TSS);
            plan.setIF(index_IF);
        }
        DataBaseUtils.updateDataTSSIF(context, plan.getId(), plan.getTSS(), plan.getIF());

        // Maps IF to bands: 0.55 gives 1, 0.65 gives 2, 0.85 gives 4 and 0.95 gives 5; an IF of 0
        // or less gives -1.
        if (index_IF > 0) {
            double if_data = index_IF;
            if (if_data < 0.6) {
                plan.setLevel(1);
            }
            if (if_data >= 0.6 && if_data < 0.7) {
                plan.setLevel(2);
            }
            if (if_data >= 0.7 && if_data < 0.8) {
                plan.setLevel(3);
            }
            if (if_data >= 0.8 && if_data < 0.9) {
                plan.setLevel(4);
            }
            if (if_data > 0.9) {
                plan.setLevel(5);
            }
        } else {
            plan.setLevel(-1);
        }
        DataBaseUtils.updateDataLevel(context, plan.getId(), plan.getLevel());
        return plan;
    }

}
