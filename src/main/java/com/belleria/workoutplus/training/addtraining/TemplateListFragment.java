/*
 * Shows a list of four built-in workout templates and opens a detail screen for the one tapped.
 * The lifecycle callbacks run in a fixed order. The list view is found once the view exists, and
 * its item-click listener is attached when the activity is created. Every resume then reloads each
 * template from a raw JSON resource into a Plan, computes its TSS where the plan qualifies, and
 * binds a fresh adapter. The templateList field is shared between that reload and the click
 * handler, so a tapped position indexes the same entries the adapter shows.
 */
package com.belleria.workoutplus.training.addtraining;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.TrainingTemplateAdapter;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.training.ItemSummaryFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class TemplateListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = TemplateListFragment.class.getSimpleName();

    /**
     * Takes no arguments, and the fragment reads nothing from getArguments.
     */
    public static TemplateListFragment newInstance() {

        TemplateListFragment fragment = new TemplateListFragment();
        return fragment;
    }

    /**
     * Each value is stored as a String, through name(), under the "TemplateType" key of a list
     * entry and later handed to the detail screen.
     */
    public enum TemplateType {
        Interval,
        RampUp,
        Continuous,
        Customized,
    }

    /**
     * Holds one map per loaded template, with keys "TemplateType" (the enum name) and "Plan". It
     * is cleared and refilled rather than replaced, because the adapter and onItemClick both read
     * this same list object.
     */
    private List<Map<String, Object>> templateList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the templates are reread from resources and the adapter rebuilt
        // each time the fragment returns to the foreground. It relies on mlistView already being
        // set in onViewCreated.
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.content_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before onActivityCreated and onResume, since both dereference mlistView.
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Keeps this instance across configuration changes, so templateList survives while the
        // view is recreated and findContentView runs again.
        setRetainInstance(true);

        // Needs mlistView, which onViewCreated set before this callback.
        setViewListener();

        init();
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

    //==============================================================================================

    private void init() {

    }

    private void uninit() {

    }

    private ListView mlistView;
    private void findContentView() {

        // getView is non-null here because this is called from onViewCreated, after onCreateView
        // has returned the view.
        mlistView = (ListView)getView().findViewById(R.id.list);
    }

    private void setViewListener(){

        // Only item clicks are wired; no view registers this fragment through onClick.
        mlistView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Each of the four blocks below repeats the same steps for its own raw resource, and each has
     * its own try. An unreadable or malformed template is therefore left out while the others
     * still load. With one failure the list holds three entries, and every later template moves up
     * a position.
     */
    private void refreshData() {

        Log.d(TAG, "refreshData");

        // Built locally and copied into templateList only at the end, so the adapter never sees a
        // half-loaded set.
        List<Map<String, Object>> list = new ArrayList<>();

        // Interval
        try{
            InputStream is = getActivity().getResources().openRawResource(R.raw.template_interval);
            String json;
            try {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // whole stream as one token. An empty resource makes next() throw
                // NoSuchElementException, which the outer catch turns into a skipped template.
                json = new Scanner(is).useDelimiter("\\A").next();
            } finally {
                // Closed in finally so the stream is released even when reading fails.
                is.close();
            }

            JSONObject jsObj = new JSONObject(json);

            Plan plan = LocalService.jsonToPlan(jsObj);

            // TSS is computed only for plans whose week is -1, and only from the first TopicItems
            // of the first Topics. The inner try keeps a failed calculation from dropping the
            // template, which is still added below.
            if (plan.getWeek() == -1){

                try {
                    List<Topics> topicsList = plan.getTopicsList();
                    if ((topicsList != null) && (!topicsList.isEmpty())){

                        Topics topics = topicsList.get(0);

                        List<TopicItems> topicItemsList = topics.getTopicItemsList();
                        if ((topicItemsList != null) && (!topicItemsList.isEmpty())){

                            TopicItems topicItems = topicItemsList.get(0);
                            if (topicItems != null){

                                // calculate TSS
                                ItemSummaryFragment.calculationTSSIF(getActivity(), plan, topicItems);
                            }

                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            // This is the entry shape onItemClick reads back: the enum name as a String plus the
            // parsed Plan.
            Map<String, Object> item = new HashMap<>();
            item.put("TemplateType", TemplateType.Interval.name());
            item.put("Plan", plan);

            list.add(item);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Ramp Up
        try{
            // Same steps as the Interval block, so entries end up in the fixed order Interval,
            // RampUp, Continuous, Customized, minus any that failed.
            InputStream is = getActivity().getResources().openRawResource(R.raw.template_rampup);
            String json;
            try {
                json = new Scanner(is).useDelimiter("\\A").next();
            } finally {
                is.close();
            }

            JSONObject jsObj = new JSONObject(json);

            Plan plan = LocalService.jsonToPlan(jsObj);

            if (plan.getWeek() == -1){

                try {
                    List<Topics> topicsList = plan.getTopicsList();
                    if ((topicsList != null) && (!topicsList.isEmpty())){

                        Topics topics = topicsList.get(0);

                        List<TopicItems> topicItemsList = topics.getTopicItemsList();
                        if ((topicItemsList != null) && (!topicItemsList.isEmpty())){

                            TopicItems topicItems = topicItemsList.get(0);
                            if (topicItems != null){

                                // calculate TSS
                                ItemSummaryFragment.calculationTSSIF(getActivity(), plan, topicItems);
                            }

                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            Map<String, Object> item = new HashMap<>();
            item.put("TemplateType", TemplateType.RampUp.name());
            item.put("Plan", plan);

            list.add(item);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Continuous
        try{
            InputStream is = getActivity().getResources().openRawResource(R.raw.template_continuous);
            String json;
            try {
                json = new Scanner(is).useDelimiter("\\A").next();
            } finally {
                is.close();
            }

            JSONObject jsObj = new JSONObject(json);

            Plan plan = LocalService.jsonToPlan(jsObj);

            if (plan.getWeek() == -1){

                try {
                    List<Topics> topicsList = plan.getTopicsList();
                    if ((topicsList != null) && (!topicsList.isEmpty())){

                        Topics topics = topicsList.get(0);

                        List<TopicItems> topicItemsList = topics.getTopicItemsList();
                        if ((topicItemsList != null) && (!topicItemsList.isEmpty())){

                            TopicItems topicItems = topicItemsList.get(0);
                            if (topicItems != null){

                                // calculate TSS
                                ItemSummaryFragment.calculationTSSIF(getActivity(), plan, topicItems);
                            }

                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            Map<String, Object> item = new HashMap<>();
            item.put("TemplateType", TemplateType.Continuous.name());
            item.put("Plan", plan);

            list.add(item);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Customized
        try{
            InputStream is = getActivity().getResources().openRawResource(R.raw.template_customized);
            String json;
            try {
                json = new Scanner(is).useDelimiter("\\A").next();
            } finally {
                is.close();
            }

            JSONObject jsObj = new JSONObject(json);

            Plan plan = LocalService.jsonToPlan(jsObj);

            if (plan.getWeek() == -1){

                try {
                    List<Topics> topicsList = plan.getTopicsList();
                    if ((topicsList != null) && (!topicsList.isEmpty())){

                        Topics topics = topicsList.get(0);

                        List<TopicItems> topicItemsList = topics.getTopicItemsList();
                        if ((topicItemsList != null) && (!topicItemsList.isEmpty())){

                            TopicItems topicItems = topicItemsList.get(0);
                            if (topicItems != null){

                                // calculate TSS
                                ItemSummaryFragment.calculationTSSIF(getActivity(), plan, topicItems);
                            }

                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            Map<String, Object> item = new HashMap<>();
            item.put("TemplateType", TemplateType.Customized.name());
            item.put("Plan", plan);

            list.add(item);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Clearing and refilling keeps the one list object that the adapter below and onItemClick
        // both read.
        templateList.clear();
        templateList.addAll(list);


        TrainingTemplateAdapter adapter = new TrainingTemplateAdapter(getActivity(), templateList);
        mlistView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){


        // position comes from the adapter built on templateList, so it indexes the entry shown at
        // that row.
        Map<String, Object> item = templateList.get(position);

        String templateType = (String)item.get("TemplateType");

        Plan plan = (Plan)item.get("Plan");

        TopicItems topicItems = null;
        // For week -1 plans, the first TopicItems of the first Topics is sent along, and if that
        // chain is missing or empty the tap does nothing. For any other plan, topicItems stays
        // null and is passed as null.
        if (plan.getWeek() == -1){

            List<Topics> topicsList = plan.getTopicsList();
            if ((topicsList == null) || (topicsList.isEmpty()))
                return;

            Topics topics = topicsList.get(0);

            List<TopicItems> topicItemsList = topics.getTopicItemsList();
            if ((topicItemsList == null) || (topicItemsList.isEmpty()))
                return;

            topicItems = topicItemsList.get(0);
        }


        Bundle args = new Bundle();

        // These keys are what TemplateDetailFragment receives in its arguments Bundle. Plan and
        // TopicItems must be Serializable for putSerializable to accept them.
        args.putSerializable("TemplateType", templateType);
        args.putSerializable("Plan", plan);
        args.putSerializable("TopicItems", topicItems);

        TemplateDetailFragment fragment = TemplateDetailFragment.newInstance(args);

        // add rather than replace keeps this list beneath the detail fragment, and addToBackStack
        // lets Back pop the detail and return here.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment, TemplateDetailFragment.TAG)
                .addToBackStack(null)
                .commit();
    }
}
