/*
 * Builds the text rows for one recorded workout's summary tab and shows them in a list. The
 * RecordData comes from the fragment's arguments, and each metric becomes a HashMap with a title,
 * a first line (text1) and an optional second line (text2). A field value of -1 means the value is
 * missing, and that row shows the no_data_na string in its place. onViewCreated finds the ListView
 * before onActivityCreated runs init, which fills summaryData and binds SummaryAdapter to it.
 * refreshSyncTime later edits that same list in place and tells the adapter to redraw.
 */
package com.belleria.workoutplus.record;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.SummaryAdapter;
import com.belleria.workoutplus.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RecordSummaryFragment extends Fragment {
    public static final String TAG = RecordSummaryFragment.class.getSimpleName();
    /**
     * Keys used in every row map: title names the row, text1 is its first value line and text2 its
     * optional second line.
     */
    public static final String title = "title";
    public static final String text1 = "text1";
    public static final String text2 = "text2";
    public static final String chart_data = "chart_data";

    private ListView summaryList;
    private RecordData myData;

    private SummaryAdapter summaryAdapter;
    /**
     * Passed as the format argument to each summary_* label string, so a label and its value are
     * joined by one space.
     */
    private String spacing = " ";
    /**
     * Holds the rows in display order and is shared by init, setSyncTime and the adapter, so
     * changes to it show once the adapter is notified.
     */
    List<HashMap> summaryData = new ArrayList<>();
    /**
     * Scratch builder for the missing-value text, rebuilt before each put so that every row gets
     * its own instance.
     */
    private StringBuilder NullVaule;


    /**
     * Takes the bundle as is; init later reads the RecordData under the key "MyData_detail", so
     * the caller must put it there.
     */
    public static RecordSummaryFragment newInstance(Bundle data) {
        RecordSummaryFragment fragment = new RecordSummaryFragment();
        fragment.setArguments(data);
        return fragment;
    }

    public RecordSummaryFragment() {

    }

    public static String tabTitle() {
        // Reads through the static application context, so the tab title can be fetched before any
        // fragment instance is attached.
        return MainApplication.mContext.getString(R.string.tab_RecordSummary);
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
        View rootView = inflater.inflate(R.layout.fragment_record_summary, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Must run before init, because init binds the adapter to summaryList.
        findContentView();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes, so init can run again on the same
        // object; the clear before the rows are added stops them from doubling.
        setRetainInstance(true);
        setViewListener();
        init();


    }

    private void setViewListener() {
    }

    private void findContentView() {
        View rootView = getView();
        // Uses getView, so this is only valid once onCreateView has returned the inflated layout.
        summaryList = (ListView) rootView.findViewById(R.id.summary_list);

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

    private void init(){
        // Throws if the arguments lack this key or hold another type; init needs a RecordData to
        // build any row.
        myData = (RecordData) getArguments().get("MyData_detail");
        HashMap distanceDetail = new HashMap();
        distanceDetail.put(title, getResources().getString(R.string.record_distance));
        HashMap timeDetail = new HashMap();
        timeDetail.put(title, getResources().getString(R.string.record_time));
        HashMap speedDetail = new HashMap();
        speedDetail.put(title, getResources().getString(R.string.record_speed));
        HashMap heartRateDetail = new HashMap();
        heartRateDetail.put(title, getResources().getString(R.string.record_heart_rate));
        HashMap cadenceDetail = new HashMap();
        cadenceDetail.put(title, getResources().getString(R.string.record_tread_frequency));
        HashMap powerDetail = new HashMap();
        powerDetail.put(title, getResources().getString(R.string.record_power));
        HashMap ascentDetail = new HashMap();
        ascentDetail.put(title, getResources().getString(R.string.record_altitude));
        HashMap temperatureDetail = new HashMap();
        temperatureDetail.put(title, getResources().getString(R.string.record_temperature));
        HashMap kilocalorieDetail = new HashMap();
        kilocalorieDetail.put(title, getResources().getString(R.string.kilocalorie_Title));
        HashMap completerateDetail = new HashMap();
        completerateDetail.put(title, getResources().getString(R.string.completerate));

        //Distance
        StringBuilder distanceValue1 = new StringBuilder(getResources().getString(R.string.summary_distance,spacing));
        // Utils splits the distance into a formatted number and a unit, joined here with a space.
        distanceValue1.append(Utils.getFormatDistance_Value(myData.distance))
                .append(" ")
                .append(Utils.getFormatDistance_Unit(myData.distance));
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_distance,spacing)).append(getString(R.string.no_data_na));
        distanceDetail.put(text1,myData.distance == -1 ? NullVaule : distanceValue1);
        distanceDetail.put(text2,new StringBuilder(""));

        //Time
        long h = myData.movingTime / 3600;
        // movingTime is split into hours, minutes and seconds, each padded to two digits. For
        // example, 3725 gives 1, 2 and 5, shown as 01:02:05. Hours are not capped, so 360000 shows
        // as 100:00:00.
        long m = (myData.movingTime % 3600) / 60;
        long s = (myData.movingTime % 3600) % 60;
        StringBuilder rideTimeValue1 = new StringBuilder(getResources().getString(R.string.summary_ride_time,spacing));
        rideTimeValue1.append(h<10?"0"+h:h)
                .append(":")
                .append(m<10?"0"+m:m)
                .append(":")
                .append(s<10?"0"+s:s);

        // totalTime is formatted the same way for the second line of the time row.
        long H = myData.totalTime / 3600;
        long M = (myData.totalTime % 3600)/60;
        long S = (myData.totalTime % 3600)%60;
        StringBuilder spendTimeValue1 = new StringBuilder(getResources().getString(R.string.summary_spend_time,spacing));
        spendTimeValue1.append(H<10?"0"+H:H)
                .append(":")
                .append(M<10?"0"+M:M)
                .append(":")
                .append(S<10?"0"+S:S);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_ride_time,spacing)).append(getString(R.string.no_data_na));
        // The -1 check happens after formatting, so the time text built from -1 is simply never
        // used.
        timeDetail.put(text1,myData.movingTime == -1 ? NullVaule : rideTimeValue1);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_spend_time,spacing)).append(getString(R.string.no_data_na));
        timeDetail.put(text2, myData.totalTime == -1 ? NullVaule : spendTimeValue1);

        //Speed
        float avgSpeed = (float) ((Math.round((float)myData.avgSpeed * 3.6 * 100))/100.0);
        // The speed is multiplied by 3.6 to give km/h and rounded to two decimals with
        // Math.round(x*100)/100.0. For example, 4.1234 becomes 14.84424, then 1484, then 14.84.
        StringBuilder avgSpeedValue1 = new StringBuilder(getResources().getString(R.string.summary_average_speed,spacing));
        avgSpeedValue1.append(avgSpeed).append(" km/h");
        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
            // The mile value converts the already rounded km/h figure and rounds it again to two
            // decimals, so it is rounded twice.
            float avgSpeed1 = (float) ((Math.round(avgSpeed * Utils.CONVERT_VALUE_KM_MI * 100))/100.0);
            avgSpeedValue1 = new StringBuilder(getResources().getString(R.string.summary_average_speed,spacing));
            avgSpeedValue1.append(avgSpeed1).append(" mi/h");
        }
        float maxSpeed = (float) ((Math.round(myData.maxSpeed * 3.6 * 100))/100.0);
        StringBuilder maxSpeedValue1 = new StringBuilder(getResources().getString(R.string.summary_max_speed,spacing));
        maxSpeedValue1.append(maxSpeed).append(" km/h");
        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
            float maxSpeed1 = (float) ((Math.round(maxSpeed*Utils.CONVERT_VALUE_KM_MI*100))/100.0);
            maxSpeedValue1 = new StringBuilder(getResources().getString(R.string.summary_max_speed,spacing));
            maxSpeedValue1.append(maxSpeed1).append(" mi/h");
        }
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_average_speed,spacing)).append(getString(R.string.no_data_na));
        speedDetail.put(text1,myData.avgSpeed == -1 ? NullVaule : avgSpeedValue1);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_max_speed,spacing)).append(getString(R.string.no_data_na));
        speedDetail.put(text2, myData.maxSpeed == -1 ? NullVaule : maxSpeedValue1);

        //Heart rate
        StringBuilder avgHRSring = new StringBuilder(getResources().getString(R.string.summary_average_heart_rate,spacing));
        // Heart rate is appended as stored, with no rounding or unit change.
        avgHRSring.append(myData.avgHeartRate)
                .append(" bpm");

        StringBuilder maxHRSring = new StringBuilder(getResources().getString(R.string.summary_max_heart_rate,spacing));
        maxHRSring.append(myData.maxHeartRate)
                .append(" bpm");
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_average_heart_rate,spacing)).append(getString(R.string.no_data_na));
        heartRateDetail.put(text1,myData.avgHeartRate == -1 ? NullVaule : avgHRSring);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_max_heart_rate,spacing)).append(getString(R.string.no_data_na));
        heartRateDetail.put(text2,myData.maxHeartRate == -1 ? NullVaule : maxHRSring);

        //Cadence
        StringBuilder avgCadenceRing = new StringBuilder(getResources().getString(R.string.summary_average_tread_frequency,spacing));
        // Cadence is appended as stored with an rpm suffix.
        avgCadenceRing.append(myData.avgCadence)
                .append(" rpm");

        StringBuilder maxCadenceSring = new StringBuilder(getResources().getString(R.string.summary_max_tread_frequency,spacing));
        maxCadenceSring.append(myData.maxCadence)
                .append(" rpm");
        NullVaule =new StringBuilder( getResources().getString(R.string.summary_average_tread_frequency,spacing)).append( getString(R.string.no_data_na));
        cadenceDetail.put(text1,myData.avgCadence == -1 ? NullVaule : avgCadenceRing);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_max_tread_frequency,spacing)).append(getString(R.string.no_data_na));
        cadenceDetail.put(text2,myData.maxCadence == -1 ? NullVaule : maxCadenceSring);

        //Power
        StringBuilder avgPowerString = new StringBuilder(getResources().getString(R.string.summary_average_power,spacing));
        // The first power line shows the average power. The second line lists the power entries
        // built below.
        avgPowerString.append(myData.avgPower)
                .append(" w");

        StringBuilder maxPowerString1 = new StringBuilder(getResources().getString(R.string.summary_max_power,spacing));
        maxPowerString1.append(myData.maxPower)
                .append(" w");
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_average_power,spacing)).append(getString(R.string.no_data_na));
        powerDetail.put(text1,myData.avgPower == -1 ? NullVaule : avgPowerString);

        // One "title: value" line per power entry
        List<HashMap> powerData = RecordChartTimeFragment.getPowerData(getActivity(), myData);
        Iterator it = powerData.iterator();
        int i = 0;
        String content = "";

        while (it.hasNext()){
            HashMap map = (HashMap)it.next();
            content = content + map.get("title") + ": " + map.get("text1");
            if(i++<powerData.size()-1)
                content = content + "\n";
        }
        powerDetail.put(text2,new StringBuilder(content));

        //Altitude
        float ascentFloat = (float) ((Math.round(myData.totalAscent * 100))/100.0);
        // Ascent is rounded to two decimals in metres, and in Miles mode the rounded metre figure
        // is converted to feet and rounded again.
        StringBuilder ascentString = new StringBuilder(getResources().getString(R.string.summary_climb_up_total,spacing));
        ascentString.append(ascentFloat)
                .append(" m");
        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
            float ascent1 = (float) ((Math.round(ascentFloat * Utils.CONVERT_VALUE_M_FT * 100))/100.0);
            ascentString = new StringBuilder(getResources().getString(R.string.summary_climb_up_total,spacing));
            ascentString.append(ascent1).append(" ft");
        }

        // Descent follows the same rounding and feet conversion as ascent.
        float descentFloat = (float) ((Math.round(myData.totalDescent * 100))/100.0);
        StringBuilder descentString = new StringBuilder( getResources().getString(R.string.summary_decline_total,spacing));
        descentString.append(descentFloat).append(" m");
        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
            float descent1 = (float) ((Math.round(descentFloat*Utils.CONVERT_VALUE_M_FT*100))/100.0);
            descentString = new StringBuilder(getResources().getString(R.string.summary_decline_total,spacing));
            descentString.append(descent1).append(" ft");
        }
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_climb_up_total,spacing)).append(getString(R.string.no_data_na));
        ascentDetail.put(text1,myData.totalAscent == -1 ? NullVaule : ascentString);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_decline_total,spacing)).append(getString(R.string.no_data_na));
        ascentDetail.put(text2, myData.totalDescent == -1 ? NullVaule : descentString);

        //Temperature
        float avgTemp = (float) ((Math.round(myData.avgTemperature * 100))/100.0);
        // Temperature is rounded to two decimals with the summary_temp unit. In Miles mode the
        // rounded Celsius value goes through convertCelciusToFahrenheit, is rounded again and is
        // shown in °F.
        StringBuilder avgTempString = new StringBuilder(getResources().getString(R.string.summary_average_temperature ,spacing));
        avgTempString.append(avgTemp)
                .append(getResources().getString(R.string.summary_temp));
        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
            float avgTemp1 = (float) (Math.round(Utils.convertCelciusToFahrenheit(avgTemp) * 100.0F) / 100.0);
            avgTempString = new StringBuilder(getResources().getString(R.string.summary_average_temperature ,spacing));
            avgTempString.append(avgTemp1).append("\u00b0F");
        }

        float maxTemp = (float) ((Math.round(myData.maxTemperature * 100))/100.0);
        StringBuilder maxTempstring = new StringBuilder(getResources().getString(R.string.summary_max_temperature,spacing));
        maxTempstring.append(maxTemp)
                .append(getResources().getString(R.string.summary_temp));
        if (Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Miles")) {
            float maxTemp1 = (float) (Math.round(Utils.convertCelciusToFahrenheit(maxTemp) * 100.0F) / 100.0);
            maxTempstring = new StringBuilder(getResources().getString(R.string.summary_max_temperature,spacing));
            maxTempstring.append(maxTemp1).append("\u00b0F");
        }
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_average_temperature ,spacing)).append(getString(R.string.no_data_na));
        temperatureDetail.put(text1,myData.avgTemperature == -1 ? NullVaule : avgTempString);
        NullVaule = new StringBuilder(getResources().getString(R.string.summary_max_temperature,spacing)).append(getString(R.string.no_data_na));
        temperatureDetail.put(text2,myData.maxTemperature == -1 ? NullVaule : maxTempstring);

        //Calorie
        StringBuilder calorieString = new StringBuilder(getResources().getString(R.string.kilocalorie_Title));
        // The calorie row has only a first line, formatted by Utils, followed by the kilocalorie
        // unit string.
        calorieString.append(": ").append(Utils.getFormatKilocalorie_Value(myData.totalKilocalorie))
                .append(getResources().getString(R.string.kilocalorie_Unit));
        NullVaule = new StringBuilder(getResources().getString(R.string.kilocalorie_Title)).append(": ").append( getString(R.string.no_data_na));
        kilocalorieDetail.put(text1,myData.totalKilocalorie == -1 ? NullVaule : calorieString);

        // Clearing the list first keeps a second init on the retained instance from appending
        // duplicate rows.
        summaryData.clear();
        // Time comes first and distance second, whatever order the maps were created in.
        summaryData.add(timeDetail);
        summaryData.add(distanceDetail);
        summaryData.add(speedDetail);
        summaryData.add(heartRateDetail);
        summaryData.add(cadenceDetail);
        summaryData.add(powerDetail);
        summaryData.add(ascentDetail);
        summaryData.add(temperatureDetail);
        summaryData.add(kilocalorieDetail);
        //Completion rate
        if (myData.trainingItemID != -1){
            // The training rate is shown to one decimal with a % sign. For example, 87.25 becomes
            // 87.3%. String.format uses the default locale, so the decimal separator can vary.
            StringBuilder complieString = new StringBuilder(getResources().getString(R.string.completerate));
            complieString.append(": ").append(String.format("%.1f",myData.trainingCompletionRate)).append("%");
            NullVaule =new StringBuilder( getResources().getString(R.string.completerate)).append(": ").append( getString(R.string.no_data_na));
            completerateDetail.put(text1,myData.trainingCompletionRate == -1.0f ? NullVaule : complieString);
            summaryData.add(completerateDetail);
        }

        // The route rate gets its own map. It is written into that map's text1 when routeID is
        // non-null.
        if(myData.routeID != null){
            // The map is created again so the training row added above is not overwritten. When
            // both IDs are set, two rows with the same completerate title appear.
            completerateDetail = new HashMap();
            completerateDetail.put(title, getResources().getString(R.string.completerate));
            StringBuilder complieString = new StringBuilder(getResources().getString(R.string.completerate));
            complieString.append(": ").append(String.format("%.1f",myData.routeCompletionRate)).append("%");
            NullVaule =new StringBuilder( getResources().getString(R.string.completerate)).append(": ").append( getString(R.string.no_data_na));
            completerateDetail.put(text1,myData.routeCompletionRate == -1.0f ? NullVaule : complieString);
            summaryData.add(completerateDetail);
        }

        // The cast requires the host activity to be RecordDetailActivity; any other host throws
        // ClassCastException. A syncTime of -1 means no sync and adds no row.
        long synctime = ((RecordDetailActivity) getActivity()).syncTime;
        if (synctime != -1){
            HashMap lastSyncData = new HashMap();
            lastSyncData.put(title,getResources().getString(R.string.last_synced_time));
            // The sync time is passed to Utils.getDateTime with a year-to-second pattern.
            StringBuilder lastSyncString = new StringBuilder(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",synctime));
            lastSyncData.put(text1,lastSyncString);
            summaryData.add(lastSyncData);
        }


        summaryAdapter = new SummaryAdapter(getActivity(), summaryData);

        // summaryList must already be set by findContentView, which the lifecycle order
        // guarantees.
        summaryList.setAdapter(summaryAdapter);

    }


    /**
     * Requires init to have run, since summaryAdapter is only created there. The adapter is
     * notified even when setSyncTime returns early.
     */
    public void refreshSyncTime(){
        Log.d(TAG, "refreshSyncTime");

        setSyncTime();

        summaryAdapter.notifyDataSetChanged();

    }

    // Updates the existing last-synced row, or appends one if missing
    private void setSyncTime() {
        // getResources and getActivity need the fragment to be attached, so a detached fragment
        // leaves the rows unchanged.
        if (!isAdded())
            return;
        long syncTime = ((RecordDetailActivity)getActivity()).syncTime;
        if (syncTime != -1){
            String lastSyncText = getResources().getString(R.string.last_synced_time);

            StringBuilder lastSyncDate = new StringBuilder(Utils.getDateTime("yyyy-MM-dd HH:mm:ss",syncTime));
            boolean isUpdated=false;
            for (HashMap data : summaryData){
                // The row is found by comparing its title with the last_synced_time text. This
                // relies on every row map having a non-null String title, which all rows built in
                // init have.
                if ( ((String)data.get("title")).contentEquals(lastSyncText)){
                    Log.d(TAG, " - refresh");
                    // A fresh builder replaces text1 on the existing map, so the adapter sees the
                    // new date after notifyDataSetChanged.
                    data.put(text1, lastSyncDate);
                    isUpdated=true;
                    break;
                }
            }

            if (isUpdated==false){
                Log.d(TAG, " - add");
                HashMap lastSyncdata = new HashMap();
                lastSyncdata.put(title, lastSyncText);
                lastSyncdata.put(text1,lastSyncDate);

                // A row added here goes to the end of the list, after any completion rows, the
                // same position init would give it.
                summaryData.add(lastSyncdata);
            }
        }
    }


    private void uninit() {

    }


}
