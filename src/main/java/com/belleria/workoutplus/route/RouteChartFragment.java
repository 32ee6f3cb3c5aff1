/*
 * Draws a route's altitude against distance as a line chart. After the view exists, init fetches
 * the chart and the unit labels. It then finds the RouteDetailFragment by tag in the activity's
 * fragment manager and reads its mRouteData. If either is missing the chart stays empty until
 * setAltChart is called. setAltChart turns each vertex's metres into kilometres, or miles plus
 * feet for any other unit setting, and labels the axes to match.
 */
package com.belleria.workoutplus.route;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.goebl.simplify.PointExtractor;
import com.belleria.sportmanager.datamanager.datamodel.RouteData;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.view.MyChartUtils;
import com.belleria.workoutplus.view.MyLineChart;

import java.util.ArrayList;
import java.util.List;

public class RouteChartFragment extends Fragment {

    public static final String TAG = RouteChartFragment.class.getSimpleName();

    private MyLineChart mChartAlt;
    private TextView mtvUnitX;
    private TextView mtvUnitY;

    //==============================================================================================
    // Init
    //==============================================================================================

    public static RouteChartFragment newInstance() {
        return new RouteChartFragment();
    }

    /**
     * Adapts chart Entry objects to the simplify library by reading each entry's x and y as
     * doubles.
     */
    private static PointExtractor<Entry> EntryPointExtractor = new PointExtractor<Entry>() {
        @Override
        public double getX(Entry point) {
            return point.getX();
        }

        @Override
        public double getY(Entry point) {
            return point.getY();
        }
    };

    public static RouteChartFragment newInstance(int test) {
        RouteChartFragment fragment = new RouteChartFragment();
        Bundle args = new Bundle();
        args.putInt("test", test);
        fragment.setArguments(args);
        return fragment;
    }

    public static String tabTitle(){
        return MainApplication.mContext.getString(R.string.record_gradient);
    }

    //==============================================================================================
    // Override
    //==============================================================================================

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.content_route_chart, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance survives configuration changes, but init runs again for each new
        // view and re-reads the chart and labels.
        setRetainInstance(true);

        setViewListener();

        init();
    }

    private void findContentView() {

        // Only recolours the unit labels. init looks them up again to keep references.
        TextView tvUnitX = ((TextView)getView().findViewById(R.id.tvUnitX));
        tvUnitX.setTextColor(Color.WHITE);

        TextView tvUnitY = ((TextView)getView().findViewById(R.id.tvUnitY));
        tvUnitY.setTextColor(Color.WHITE);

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

    private void setViewListener() {
    }

    private void uninit() {
    }

    //==============================================================================================
    // Alt - LineChart
    //==============================================================================================

    private void init() {

        mChartAlt = getMyLineChart();
        if (mChartAlt != null) {
            // The chart is configured with a distance formatter for the X axis, and only if the
            // layout actually contains it.
            MyChartUtils.initChart(mChartAlt, null, MyChartUtils.getAxisValueFormatter_Distance());
        }
        mtvUnitX = getUnitXTextView();
        mtvUnitY = getUnitYTextView();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Depends on the parent being registered under RouteDetailFragment.TAG, as
        // RouteDetailActivity does. If another fragment type held that tag, the cast would throw.
        RouteDetailFragment parentFragment = (RouteDetailFragment) fragmentManager.findFragmentByTag(RouteDetailFragment.TAG);
        if (parentFragment == null) {
            return;
        }
        RouteData routeData = parentFragment.mRouteData;
        if (routeData == null) {
            return;
        }
        setAltChart(routeData);

    }

    /**
     * Public so that new route data can be pushed in. It uses mChartAlt and the unit labels, so
     * init must have run first.
     */
    public void setAltChart(RouteData routeData) {

        if (routeData == null) {
            return;
        }

        List<Entry> entries = new ArrayList<>();

        // Both lists are read by index up to the distance list's size, so the altitude list must
        // be at least as long.
        ArrayList<Float> mvVertexDistMList = routeData.getVertexDistM();
        ArrayList<Float> mVertexAltMList = routeData.getVertexAltMList();

        int mV=mvVertexDistMList.size();
        for (int i = 0; i < mV; i++) {
            // Example: a vertex at 2500 m becomes x = 2.5. With a non-kilometre setting, x is then
            // multiplied by CONVERT_VALUE_KM_MI and the altitude by CONVERT_VALUE_M_FT.
            float v_dist = (mvVertexDistMList.get(i)) / 1000f;
            float rt_alt = mVertexAltMList.get(i);

            // Any unit setting other than exactly "Kilometers" is treated as miles and feet.
            if(!Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")){
                v_dist = (float)(v_dist * Utils.CONVERT_VALUE_KM_MI);
                rt_alt = (float)(rt_alt * Utils.CONVERT_VALUE_M_FT);
            }
            entries.add(new Entry(v_dist, rt_alt));
        }
        // Replaces the chart's data with the built entries, drawn in white.
        MyChartUtils.setChartData(mChartAlt, entries, null, null, null, 0, Color.WHITE);

        // The label text follows the same unit test as the data. Any exception here is only
        // printed, so the chart data stays set.
        try {
            if(Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")) {
                mtvUnitX.setText("km");
                mtvUnitY.setText("m");
            } else {
                mtvUnitX.setText("mi");
                mtvUnitY.setText("ft");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MyLineChart getMyLineChart() {
        return (MyLineChart) this.getView().findViewById(R.id.layoutChart).findViewById(R.id.chart);
    }

    private TextView getUnitXTextView() {
        return (TextView) this.getView().findViewById(R.id.tvUnitX);
    }

    private TextView getUnitYTextView() {
        return (TextView) this.getView().findViewById(R.id.tvUnitY);
    }

}
