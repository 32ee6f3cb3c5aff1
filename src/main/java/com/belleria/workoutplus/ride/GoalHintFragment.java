/*
 * Second pager page, which the parent switches to after the first confirmed goal; it shows a hint
 * layout with a resume button. Its one action reports ResultCode_Resume with this page's request
 * code to the parent dialog's onActivityResult, which dismisses the dialog; the lifecycle hooks
 * otherwise only log.
 */
package com.belleria.workoutplus.ride;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belleria.workoutplus.R;

public class GoalHintFragment extends Fragment {
    public static final String TAG = GoalHintFragment.class.getSimpleName();
    /**
     * Numerically equal to GoalDataFragment.ResultCode_Cancel, but the parent checks it only under
     * the hint request code, so the two do not clash.
     */
    public static final int ResultCode_Resume = 0;
    private Context mContext;
    public static GoalHintFragment newInstance() {
        GoalHintFragment fragment = new GoalHintFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_goal_hint, container, false);


        return view;
    }

    // This event is triggered soon after onCreateView().
// Any view setup should occur here.  E.g., view lookups and attaching view listeners.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup any handles to view objects here
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setViewListener();
        init();
    }
    private void setViewListener(){
        // Set after the activity is created because it needs getView(); getParentFragment is the
        // dialog, since the pages live in its child fragment manager.
        getView().findViewById(R.id.imgbtnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragment().onActivityResult(getTargetRequestCode(), ResultCode_Resume, null);
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninit();
    }

    private void findContentView(){
    }

    private void init(){

    }


    private void uninit(){

    }
}
