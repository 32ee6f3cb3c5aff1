package com.belleria.workoutplus.go;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

/**
 * Covers the ride screen after a personal ride ends with a completion message. It shows the
 * message ("msg"), the distance ("distanceM", when given) and the timer time ("timerTimeMS");
 * OK or Back goes on to the record detail.
 */
public class GoFinishFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = GoFinishFragment.class.getSimpleName();

    private TextView mtvMessage;
    private TextView mtvDistance;
    private TextView mtvTime;
    private Button mbtnOK;

    public static GoFinishFragment newInstance(Bundle args) {
        GoFinishFragment fragment = new GoFinishFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_go_finish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mtvMessage = (TextView) view.findViewById(R.id.tvMessage);
        mtvDistance = (TextView) view.findViewById(R.id.tvDistance);
        mtvTime = (TextView) view.findViewById(R.id.tvTime);
        mbtnOK = (Button) view.findViewById(R.id.btnOK);
        mbtnOK.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        Bundle args = getArguments();
        if (args == null) return;

        mtvMessage.setText(args.getString("msg", ""));

        if (args.containsKey("distanceM")) {
            mtvDistance.setText(getString(R.string.go_finish_distance, Utils.getDistance(args.getDouble("distanceM"))));
            mtvDistance.setVisibility(View.VISIBLE);
        } else {
            mtvDistance.setVisibility(View.GONE);
        }

        long timerTimeMS = args.getLong("timerTimeMS", 0);
        mtvTime.setText(getString(R.string.go_finish_time, Utils.getDuration(timerTimeMS / 1000)));
    }

    @Override
    public void onClick(View v) {
        if (v == mbtnOK) {
            gotoRecordDetail();
        }
    }

    /**
     * Back leaves the same way as OK, so the saved ride is always shown.
     */
    public boolean onBackPressed() {
        gotoRecordDetail();
        return true;
    }

    private void gotoRecordDetail() {
        if (getActivity() instanceof GoActivity) {
            ((GoActivity) getActivity()).gotoRecordDetail();
        }
    }
}
