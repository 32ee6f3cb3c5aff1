package com.belleria.workoutplus.go;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.DashboardAdapter;
import com.belleria.workoutplus.event.WaitingRoomFragment;
import com.belleria.workoutplus.ride.DialogSetGoalFragment;
import com.belleria.workoutplus.view.MyAppActivity;

public class GoActivity extends MyAppActivity implements View.OnClickListener, OnMapReadyCallback,
        DashboardAdapter.OnScopeClickListener, WaitingRoomFragment.WaitingRoomCallback,
        DialogSetGoalFragment.SetGoalListener {

    public static final String TAG = GoActivity.class.getSimpleName();

    public enum GoType {
        FreeRide,
        Plan,
        Route
    }

    class DashboardHeight {
        public float container1_height;
        public float rowheight;
        public float rowheight_chart;
        public float container2_height;
        public float mapContainer_height;
    }

    private GoType mGoType = GoType.FreeRide;
    private RideMode mRideMode = RideMode.Personal;
    private ChallengeMode mChallengeMode = ChallengeMode.OFF;

    private DashboardHeight mDashboardHeight;

    private void gotoDashboardSetting(int page,
                                      DashboardType dashboard_from,
                                      int dashboard_type,
                                      int position
    ) {
        Intent intent = new Intent(this,
                DashboardSettingActivity.class);
        intent.putExtra("page", page);
        intent.putExtra("DashboardType", dashboard_from);
        intent.putExtra("dashboard_type", dashboard_type);
        intent.putExtra("position", position);
        // Both modes are sent as name() strings, so renaming an enum constant changes the value
        // the receiving screen reads.
        intent.putExtra("RideMode", mRideMode.name());
        intent.putExtra("ChallengeMode", mChallengeMode.name());
        startActivityForResult(intent, 1);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The current layout must contain tvToolbarTitle, or the cast result is null.
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView textView = (TextView) findViewById(R.id.tvToolbarTitle);
        textView.setText(title);
    }

    /**
     * Splits the usable screen height into dashboard row, chart and container heights in pixels,
     * based on mGoType. Only the fields set for that type are non-zero.
     */
    private void getDashboardHeight() {
        mDashboardHeight = new DashboardHeight();

        //status_bar_height
        int status_bar_height = 0;
        int resourceId1 = getApplicationContext().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height stays 0 and
        // is not subtracted.
        if (resourceId1 > 0) {
            status_bar_height = getApplicationContext().getResources()
                    .getDimensionPixelSize(resourceId1);
        }

        int action_bar_default_height = 0;
        int resourceId2 = getApplicationContext().getResources()
                .getIdentifier("action_bar_default_height", "dimen", "android");
        if (resourceId2 > 0) {
            action_bar_default_height = getApplicationContext().getResources()
                    .getDimensionPixelSize(resourceId2);
        }
        Log.d(TAG, "status_bar_height=" + status_bar_height);
        Log.d(TAG, "action_bar_default_height=" + action_bar_default_height);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        Log.d(TAG, "width=" + width);
        Log.d(TAG, "height=" + height);
        float drag_height = getResources().getDimension(
                R.dimen.dashboard_drag_height);
        Log.d(TAG, "drag_height=" + drag_height);

        // FreeRide and Plan leave container2_height and mapContainer_height at 0.
        if (mGoType == GoType.FreeRide || mGoType == GoType.Plan) {
            // Besides the bars, this removes the drag handle and a fixed 10 px. For example, 1920
            // - 72 - 112 - 48 - 10 = 1678.
            int contentHeight = height - status_bar_height - action_bar_default_height - (int) drag_height - 10;
            Log.d(TAG, "contentHeight=" + contentHeight);

            // rowheight and rowheight_chart together always make half of contentHeight. For
            // example, 1000 gives about 185.5 and 314.5.
            mDashboardHeight.rowheight = 0.18554688f * contentHeight;
            mDashboardHeight.rowheight_chart = 0.31445312f * contentHeight;
            mDashboardHeight.container1_height = contentHeight;

            Log.d(TAG, "rowheight=" + mDashboardHeight.rowheight);
            Log.d(TAG, "rowheight_chart=" + mDashboardHeight.rowheight_chart);
        } else if (mGoType == GoType.Route) {
            // Route subtracts neither the drag handle nor the 10 px margin.
            int contentHeight = height - status_bar_height - action_bar_default_height;
            Log.d(TAG, "contentHeight=" + contentHeight);

            // For example, contentHeight 1000 gives row 125, chart and container2 250, container1
            // 750 and map 625.
            mDashboardHeight.rowheight = 0.125f * contentHeight;
            mDashboardHeight.rowheight_chart = 0.25f * contentHeight;
            mDashboardHeight.container2_height = mDashboardHeight.rowheight_chart;
            mDashboardHeight.container1_height = contentHeight - mDashboardHeight.container2_height;
            mDashboardHeight.mapContainer_height = mDashboardHeight.container1_height - mDashboardHeight.rowheight;
        }
    }

}
