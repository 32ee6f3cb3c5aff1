/*
 * Hosts the goal-setting dialog: a two-page pager whose first page edits a distance, calories or
 * time goal and whose second page shows a hint. On creation it builds default targets for all
 * three kinds, replaces the matching one with the ride manager's current target, and attaches the
 * pages. The pages report back by calling onActivityResult with their page position as the request
 * code. A confirm stores the selected target in RideManager, then either moves to the hint page
 * the first time or dismisses, and every dismissal notifies the host activity through
 * SetGoalListener.
 */
package com.belleria.workoutplus.ride;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Dashboard;
import com.belleria.workoutplus.data.TargetDistance;
import com.belleria.workoutplus.data.Unit;
import com.belleria.workoutplus.data.target.Target;
import com.belleria.workoutplus.data.target.TargetType;
import com.belleria.workoutplus.go.DashboardSettingFragment;
import com.belleria.workoutplus.go.DashboardType;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.view.CustomViewPager;

import java.util.HashMap;

public class DialogSetGoalFragment extends DialogFragment{
    public static final String TAG = DialogSetGoalFragment.class.getSimpleName();
    /**
     * Page positions double as request codes: each page gets its position through
     * setTargetFragment and sends it back to onActivityResult, so these values must stay aligned
     * with the adapter's page order.
     */
    public static int ITEM_POSITION_GOAL_SET = 0;
    public static int ITEM_POSITION_GOAL_HINT = 1;

    /**
     * Default goal values; the distance default is chosen by unit, 15 for metric and 9 for
     * imperial.
     */
    public static int Default_Km = 15;
    public static int Default_Miles = 9;
    public static int Default_Min = 40;
    public static int Default_Calories = 200;

    /**
     * Target that confirm hands to RideManager; it stays null until setTargetType runs. The other
     * three fields hold the edited value for each kind, so switching kind keeps what was typed for
     * the others.
     */
    Target mTarget;
    Target mTargetCalories;
    Target mTargetTime;
    TargetDistance mTargetDistance;

    // region interface
    public interface SetGoalListener {
        void finishSetGoal();
    }
    // endregion
    TabLayout tabLayout;
    CustomViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    /**
     * Switched to IMPERIAL in onCreateView when the saved unit setting is anything other than
     * "Kilometers"; nothing sets it back to METRIC.
     */
    public Unit mUnit = Unit.METRIC;
    private SetGoalListener mSetGoalListener = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement SetGoalListener; otherwise attaching fails with a
            // ClassCastException naming the context.
            mSetGoalListener = (SetGoalListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement SetGoalListener");
        }
    }

    public static DialogSetGoalFragment newInstance() {
        DialogSetGoalFragment fragment = new DialogSetGoalFragment();
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_set_goal, null);

        if(!Utils.getUnitSwitchType(MainApplication.mContext).contentEquals("Kilometers")){
            mUnit = Unit.IMPERIAL;
        }
        // Defaults must exist before checkCurrentTarget replaces one of them with the running
        // target, and before the pager is attached, because the data page reads these fields in
        // its init.
        if(mUnit == Unit.METRIC) {
            setDistanceTarget(Default_Km);
        }else if(mUnit == Unit.IMPERIAL){
            setDistanceTarget(Default_Miles);
        }
        setTimeTarget(Default_Min);
        setCaloriesTarget(Default_Calories);

        checkCurrentTarget();
        viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes this fragment the pages' parent, which is how their
        // getParentFragment calls reach onActivityResult and the target fields here.
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * Copies the ride manager's current target into the field of the same kind, so the editor
     * starts from the running goal; with no current target the defaults remain.
     */
    private void checkCurrentTarget(){
        RideManager mRideManager  = RideManager.getInstance();

        if (mRideManager.isNullTarget()){
            return;
        }
        Target temp = mRideManager.getCurrentTarget();
        TargetType mTargetType = temp.getTargetType();
        switch (mTargetType){
            case CALORIES:
                mTargetCalories = temp;
                break;
            case DISTANCE:
                mTargetDistance = (TargetDistance)temp;
                break;
            case TIME_Min:
                mTargetTime = temp;
                break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a confirm on first use finds the flag false, stores the target, slides to page
        // 1, sets the flag and writes the goal dashboard setting; any later confirm just stores
        // the target and dismisses.
        if(requestCode == ITEM_POSITION_GOAL_SET){
            if(resultCode == GoalDataFragment.ResultCode_Cancel){
                dismissAllowingStateLoss();
            }else if(resultCode == GoalDataFragment.ResultCode_Confirm){

                setTarget();
                // The hint path is taken only while the "Goal" preference flag is false, and the
                // next line sets it true, so it runs once until that preference is cleared.
                if(!isGoalNotificationCompleted(getActivity())) {
                    viewPager.setCurrentItem(ITEM_POSITION_GOAL_HINT, true);
                    setGoalNotificationCompleted(getActivity(),true);
                    DashboardSettingFragment.setDashboardSetting(getActivity(), 1, DashboardType.Value, 2, Dashboard.TYPE_Goal, GoActivity.RideMode.Personal, GoActivity.ChallengeMode.OFF);
                }else{
                    dismissAllowingStateLoss();
                }
            }
        }else if(requestCode == ITEM_POSITION_GOAL_HINT){
            if(resultCode == GoalHintFragment.ResultCode_Resume){
                dismissAllowingStateLoss();
            }
        }
    }
    public void setDistanceTarget(int distance){
        mTargetDistance = new TargetDistance(TargetType.DISTANCE);
        mTargetDistance.setUnitValue(mUnit, distance);

    }

    public void setTimeTarget(int time){
        mTargetTime = new Target(TargetType.TIME_Min);
        // The stored value is minutes times 60,000, i.e. milliseconds: 40 gives 2,400,000, while
        // the display keeps 40.
        mTargetTime.setTargetValue(time * 60 * 1000);
        mTargetTime.setUnit("min");
        mTargetTime.setTargetDisplay(time);
    }

    public void setCaloriesTarget(int cal){
        mTargetCalories = new Target(TargetType.CALORIES);
        // Calories use the same number for display and value, e.g. 200 for both, with unit "kcal".
        mTargetCalories.setTargetDisplay(cal);
        mTargetCalories.setTargetValue(cal);
        mTargetCalories.setUnit("kcal");
    }

    /**
     * Points mTarget at the object the matching field holds right now; any other type leaves it
     * unchanged. A later setXTarget call replaces the field with a new object, so the pages call
     * this again afterwards to repoint.
     */
    public void setTargetType(TargetType mType){
        if (mType == TargetType.DISTANCE){
            mTarget = mTargetDistance;
        }else if(mType == TargetType.CALORIES){
            mTarget = mTargetCalories;
        }else if(mType == TargetType.TIME_Min){
            mTarget = mTargetTime;
        }
    }

    /**
     * Reads "Notification_Completed" from the private "Goal" preferences file, giving false when
     * it was never written.
     */
    public static boolean isGoalNotificationCompleted(Context context) {
        SharedPreferences Prefs = (context).getSharedPreferences("Goal", Context.MODE_PRIVATE);
        return Prefs.getBoolean("Notification_Completed", false);
    }

    public static void setGoalNotificationCompleted(Context context, boolean status) {
        SharedPreferences Prefs = context.getSharedPreferences( "Goal", Context.MODE_PRIVATE);

        // commit writes synchronously, so the flag is already stored when the next confirm reads
        // it.
        Prefs.edit().putBoolean("Notification_Completed", status).commit();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal path (cancel, a later confirm or hint resume), so the host
        // learns the dialog closed.
        if (mSetGoalListener != null) {
            mSetGoalListener.finishSetGoal();
        }
    }

    private void setTarget(){
        // An existing ride target is reset before the new one is set; with none set, the reset is
        // skipped.
        if(!RideManager.getInstance().isNullTarget()){
            RideManager.getInstance().resetTarget();
        }
        RideManager.getInstance().setTarget(mTarget);
    }

    //view pager
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private int NUM_ITEMS = 2;
        /**
         * Pages built by getItem, keyed by position; destroyItem removes an entry so the next
         * getItem for that position creates a fresh fragment.
         */
        HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            if (mPageReferenceMap.containsKey(position)) {
                return getFragment(position);
            } else {

                Fragment fragment = null;
                if (position == ITEM_POSITION_GOAL_SET) {
                    fragment = GoalDataFragment.newInstance();
                    // The target fragment stays null; only the request code is used, which the
                    // page returns through getTargetRequestCode.
                    fragment.setTargetFragment(null, ITEM_POSITION_GOAL_SET);
                } else if (position == ITEM_POSITION_GOAL_HINT) {
                    fragment = GoalHintFragment.newInstance();
                    fragment.setTargetFragment(null, ITEM_POSITION_GOAL_HINT);
                }

                mPageReferenceMap.put(position, fragment);
                return fragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == ITEM_POSITION_GOAL_SET) {
                // Tab titles are the page classes' simple names.
                return GoalDataFragment.TAG;
            } else if (position == ITEM_POSITION_GOAL_HINT) {
                return GoalHintFragment.TAG;
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }
    }
}
