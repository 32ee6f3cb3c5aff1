/*
 * Shows the free-ride menu: four tappable layouts, one opening team-ride creation and three
 * opening GoActivity in a chosen riding mode. init runs from onActivityCreated once the view
 * exists and makes this fragment the click listener of each layout. onClick then dispatches on the
 * view id.
 */
package com.belleria.workoutplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.teamride.AddTeamRideActivity;

public class FreeRideFragment extends Fragment implements View.OnClickListener {
    public final static String TAG = FreeRideFragment.class.getSimpleName();

    public FreeRideFragment() {
    }

    public static FreeRideFragment newInstance() {
        return new FreeRideFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume rather than once, so it is restored whenever this
        // fragment returns to the foreground.
        getActivity().setTitle(R.string.title_FreeRide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_freeride, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the instance retained, onActivityCreated runs again for each recreated view, so
        // init rebinds the listeners to the new layouts.
        setRetainInstance(true);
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

    private void uninit() {

    }

    private void init() {
        // The lookups go through getView(), so they need onCreateView to have returned the
        // inflated fragment_freeride layout that contains all four ids.
        RelativeLayout relativeLayoutAddTeamRide = (RelativeLayout) getView().findViewById(R.id.layoutAddTeamRide);
        RelativeLayout relativeLayoutERG = (RelativeLayout) getView().findViewById(R.id.layoutERG);
        RelativeLayout relativeLayoutSlope = (RelativeLayout) getView().findViewById(R.id.layoutSlope);
        RelativeLayout relativeLayoutResistance = (RelativeLayout) getView().findViewById(R.id.layoutResistance);

        relativeLayoutAddTeamRide.setOnClickListener(this);
        relativeLayoutERG.setOnClickListener(this);
        relativeLayoutSlope.setOnClickListener(this);
        relativeLayoutResistance.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutAddTeamRide) {
            // Team-ride creation opens only when checkShouldGotoBelleriaLogin returns false; when
            // it returns true, the new screen is not started.
            if (ThirdPartyActivity.checkShouldGotoBelleriaLogin(getFragmentManager(), getActivity()) == false)
                startActivity(new Intent(getActivity(), AddTeamRideActivity.class));
        } else if (v.getId() == R.id.layoutERG) {
            Intent intent = new Intent(getActivity(), GoActivity.class);
            // GoActivity receives the chosen mode in the string extra DashboardFreeRideMode:
            // "ERG", "Slope" or "Resistance" for the three layouts.
            intent.putExtra("DashboardFreeRideMode", "ERG");
            startActivity(intent);
        } else if (v.getId() == R.id.layoutSlope) {
            Intent intent = new Intent(getActivity(), GoActivity.class);
            intent.putExtra("DashboardFreeRideMode", "Slope");
            startActivity(intent);
        } else if (v.getId() == R.id.layoutResistance) {
            Intent intent = new Intent(getActivity(), GoActivity.class);
            intent.putExtra("DashboardFreeRideMode", "Resistance");
            startActivity(intent);
        }
    }

    private void setViewListener() {

    }

    private void findContentView() {

    }
}
