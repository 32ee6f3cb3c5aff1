/*
 * Page that edits a goal of one of three kinds (distance, calories or time), each with a type
 * button and a panel holding an edit text. After the activity is created it wires listeners, fills
 * the edit texts from the parent dialog's stored targets and clicks the button that matches the
 * ride's current target. Leaving an edit text parses its number and writes a new target into the
 * parent. Cancel and Confirm report to the parent by calling its onActivityResult with this page's
 * request code and ResultCode_Cancel or ResultCode_Confirm.
 */
package com.belleria.workoutplus.ride;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.target.Target;
import com.belleria.workoutplus.data.target.TargetType;

public class GoalDataFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = GoalDataFragment.class.getSimpleName();
    /**
     * Result codes the parent checks under the request code of the set-goal position.
     */
    public static final int ResultCode_Cancel = 0;
    public static final int ResultCode_Confirm = 1;
    /**
     * Cleared by a refresh method when the edited text is not a valid integer; the confirm handler
     * reads it to decide whether to report.
     */
    private boolean mbConfirm = true;
    public interface DialogFragmentCallbackInterface {
        void onConfirm(Object data);
    }
    private Context mContext;
    public static GoalDataFragment newInstance() {
        GoalDataFragment fragment = new GoalDataFragment();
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_goal_data, container, false);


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
        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
        // Listeners and init need the views looked up in onViewCreated, which runs earlier, and
        // init also needs the targets the parent built in its onCreateView.
        setViewListener();
        init();
    }

    private void findContentView(){
        // Views come from getView(), so this must run after onCreateView has returned the layout.
        mframeLayout = (FrameLayout)getView().findViewById(R.id.frameLayout);
        mimgbtnDistance = (ImageButton)getView().findViewById(R.id.imgbtnDistance);
        mimgbtnCalories = (ImageButton)getView().findViewById(R.id.imgbtnCalories);
        mimgbtnTime = (ImageButton)getView().findViewById(R.id.imgbtnTime);

        mlayoutDistance = (LinearLayout)getView().findViewById(R.id.layoutDistance);
        mlayoutCalories = (LinearLayout)getView().findViewById(R.id.layoutCalories);
        mlayoutTime = (LinearLayout)getView().findViewById(R.id.layoutTime);

        metDistance = (EditText)getView().findViewById(R.id.etDistance);
        metCalories = (EditText)getView().findViewById(R.id.etCalories);
        metTime = (EditText)getView().findViewById(R.id.etTime);

        mtvDistanceUnit = (TextView)getView().findViewById(R.id.tvDistanceUnit);
    }

    private FrameLayout mframeLayout;
    private ImageButton mimgbtnDistance;
    private ImageButton mimgbtnCalories;
    private ImageButton mimgbtnTime;

    private LinearLayout mlayoutDistance;
    private LinearLayout mlayoutCalories;
    private LinearLayout mlayoutTime;


    private EditText metDistance;
    private EditText metCalories;
    private EditText metTime;

    private TextView mtvDistanceUnit;
    private void setViewListener(){
        mimgbtnDistance.setOnClickListener(this);
        mimgbtnCalories.setOnClickListener(this);
        mimgbtnTime.setOnClickListener(this);
        getView().findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the cancel result straight to the parent with the request code the adapter
                // set; the parent dismisses the dialog.
                getParentFragment().onActivityResult(getTargetRequestCode(), ResultCode_Cancel, null);
            }
        });
        getView().findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset first so that a failure from an earlier press does not block this one.
                mbConfirm = true;

                // Moving focus to the frame layout takes it away from any edit text, whose focus
                // listener then runs the matching refresh. Bad input there clears mbConfirm before
                // the check below, so Confirm reports nothing and the field shows the last valid
                // value again.
                mframeLayout.requestFocus();
                hideSoftKeyboard(getActivity(),view);

                if(mbConfirm) {
                    Log.d(TAG, "btnConfirm");
                    getParentFragment().onActivityResult(getTargetRequestCode(), ResultCode_Confirm, null);
                }else{
                    mbConfirm = true;
                }
            }
        });
        metDistance.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done only clears focus, which fires the shared focus listener and commits the
                // value; returning false leaves the keyboard's default handling in place.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Log.d(TAG,"onEditorAction IME_ACTION_DONE");
                    metDistance.clearFocus();
                }


                return false;
            }
        });

        metCalories.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Log.d(TAG,"onEditorAction IME_ACTION_DONE");
                    metCalories.clearFocus();
                }


                return false;
            }
        });

        metTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Log.d(TAG,"onEditorAction IME_ACTION_DONE");
                    metTime.clearFocus();
                }


                return false;
            }
        });

        // One listener serves all three fields; it acts only on focus loss and picks the refresh
        // method by which field lost focus.
        View.OnFocusChangeListener mListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    if(view == metDistance){
                        refreshDistance();
                    }else if(view == metCalories){
                        refreshCalories();
                    }else if(view == metTime){
                        refreshTime();
                    }
                }
            }
        };

        metDistance.setOnFocusChangeListener(mListener);

        metCalories.setOnFocusChangeListener(mListener);
        metTime.setOnFocusChangeListener(mListener);
    }

    /**
     * Parses the distance field into the parent's distance target. Example: with 15 stored, typing
     * 20 calls setDistanceTarget(20) and selects distance; typing 15 again returns early and keeps
     * the existing object; text such as "" or "1a" fails parseInt, clears mbConfirm and writes 15
     * back. Nothing happens if the parent is not a DialogSetGoalFragment.
     */
    private void refreshDistance(){
        Log.d(TAG,"refreshDistance");
        Fragment mFragment = getParentFragment();
        if(mFragment instanceof  DialogSetGoalFragment){
            String strDistance = metDistance.getText().toString().trim();
            try {
                int distance = Integer.parseInt(strDistance);
                if(distance == ((DialogSetGoalFragment) mFragment).mTargetDistance.getTargetDisplay()){
                    return;
                }
                ((DialogSetGoalFragment) mFragment).setDistanceTarget(distance);
                ((DialogSetGoalFragment) mFragment).setTargetType(TargetType.DISTANCE);

            }catch(Exception e){
                e.printStackTrace();
                mbConfirm = false;
                metDistance.setText(((DialogSetGoalFragment) mFragment).mTargetDistance.getTargetDisplay()+"");
            }
        }
    }

    /**
     * Same parse, compare and restore steps as refreshDistance, applied to the calories target.
     */
    private void refreshCalories(){
        Log.d(TAG,"refreshCalories");
        Fragment mFragment = getParentFragment();
        if(mFragment instanceof DialogSetGoalFragment){
            String strCal = metCalories.getText().toString().trim();
            try {
                int calories = Integer.parseInt(strCal);
                if(calories == ((DialogSetGoalFragment) mFragment).mTargetCalories.getTargetDisplay()){
                    return;
                }
                ((DialogSetGoalFragment) mFragment).setCaloriesTarget(calories);
                ((DialogSetGoalFragment) mFragment).setTargetType(TargetType.CALORIES);
            }catch(Exception e){
                e.printStackTrace();
                mbConfirm = false;
                metCalories.setText(((DialogSetGoalFragment) mFragment).mTargetCalories.getTargetDisplay()+"");
            }
        }
    }

    /**
     * Same steps for minutes; setTimeTarget converts the number into the stored value.
     */
    private void refreshTime(){
        Log.d(TAG,"refreshTime");
        Fragment mFragment = getParentFragment();
        if(mFragment instanceof DialogSetGoalFragment){
            String strTimeMins = metTime.getText().toString().trim();
            try {
                int time = Integer.parseInt(strTimeMins);
                if(time == ((DialogSetGoalFragment) mFragment).mTargetTime.getTargetDisplay()){
                    return;
                }
                ((DialogSetGoalFragment) mFragment).setTimeTarget(time);
                ((DialogSetGoalFragment) mFragment).setTargetType(TargetType.TIME_Min);
            }catch(Exception e){
                e.printStackTrace();
                mbConfirm = false;
                metTime.setText(((DialogSetGoalFragment) mFragment).mTargetTime.getTargetDisplay()+"");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninit();
    }

    /**
     * Fills the three fields from the parent's targets and the unit label from the distance
     * target, then picks a type button: distance when the ride has no target, otherwise the one
     * matching its type. A type outside the three cases selects no button.
     */
    private void init(){
        Fragment mFragment = getParentFragment();
        if(mFragment instanceof DialogSetGoalFragment) {
            metDistance.setText(((DialogSetGoalFragment) mFragment).mTargetDistance.getTargetDisplay()+"");
            mtvDistanceUnit.setText(((DialogSetGoalFragment) mFragment).mTargetDistance.getUnit());
            metCalories.setText(((DialogSetGoalFragment) mFragment).mTargetCalories.getTargetDisplay()+"");
            metTime.setText(((DialogSetGoalFragment) mFragment).mTargetTime.getTargetDisplay()+"");
        }
        RideManager mRideManager  = RideManager.getInstance();
        if (mRideManager.isNullTarget()){
            selectTarget(mimgbtnDistance);
            return ;
        }

        Target temp = mRideManager.getCurrentTarget();
        TargetType mTargetType = temp.getTargetType();
        switch (mTargetType){
            case CALORIES:
                selectTarget(mimgbtnCalories);
                break;
            case DISTANCE:
                selectTarget(mimgbtnDistance);
                break;
            case TIME_Min:
                selectTarget(mimgbtnTime);
                break;
        }
    }

    private void selectTarget(final View view){
        // The click is posted to the view's message queue, so it runs after the current lifecycle
        // call. performClick goes through onClick, which shows the panel and tells the parent the
        // selected type.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Defaults to distance, so a view that matches none of the three buttons still sets the
        // parent to distance.
        TargetType mType = TargetType.DISTANCE;
        if(v == mimgbtnDistance){
            mType = TargetType.DISTANCE;
            // Exactly one panel is visible and one button is activated at a time, matching the
            // chosen type.
            mlayoutDistance.setVisibility(View.VISIBLE);
            mlayoutCalories.setVisibility(View.GONE);
            mlayoutTime.setVisibility(View.GONE);
            mimgbtnDistance.setActivated(true);
            mimgbtnCalories.setActivated(false);
            mimgbtnTime.setActivated(false);
        }else if(v == mimgbtnCalories){
            mType = TargetType.CALORIES;
            mlayoutDistance.setVisibility(View.GONE);
            mlayoutCalories.setVisibility(View.VISIBLE);
            mlayoutTime.setVisibility(View.GONE);
            mimgbtnDistance.setActivated(false);
            mimgbtnCalories.setActivated(true);
            mimgbtnTime.setActivated(false);
        }else if(v == mimgbtnTime){
            mType = TargetType.TIME_Min;
            mlayoutDistance.setVisibility(View.GONE);
            mlayoutCalories.setVisibility(View.GONE);
            mlayoutTime.setVisibility(View.VISIBLE);
            mimgbtnDistance.setActivated(false);
            mimgbtnCalories.setActivated(false);
            mimgbtnTime.setActivated(true);
        }

        // Either this call or a refresh method sets the parent's mTarget, which Confirm then
        // stores.
        Fragment mFragment = getParentFragment();
        if(mFragment instanceof DialogSetGoalFragment) {
            ((DialogSetGoalFragment) mFragment).setTargetType(mType);
        }
    }

    private void uninit(){

    }

    public static void hideSoftKeyboard(Activity activity, View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that v belongs to; a flags value of 0 asks for no
        // special conditions.
        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }
}
