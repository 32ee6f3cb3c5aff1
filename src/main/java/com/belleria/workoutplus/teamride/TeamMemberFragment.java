/*
 * Shows the team member list for either a GoActivity or an EventDetailActivity host. The list is
 * kept fresh by copying the host's mMemberDataList into a list shared with the adapter, once a
 * second, through handler message 1. init reads the local user id from the PartyDetail preferences
 * and picks the row layout by host type before starting that loop, and onDestroyView stops it. A
 * long press on a Participant row that has an activity file opens ChallengeRouteActivity. A
 * RESULT_OK reply with challenge data present in LocalService is then forwarded to the host
 * through ChallengeRouteListener.
 */
package com.belleria.workoutplus.teamride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.TeamMemberAdapter;
import com.belleria.workoutplus.data.Participant;
import com.belleria.workoutplus.event.ChallengeRouteActivity;
import com.belleria.workoutplus.event.EventDetailActivity;
import com.belleria.workoutplus.go.GoActivity;

import java.util.ArrayList;

public class TeamMemberFragment extends Fragment implements AdapterView.OnItemLongClickListener {
    public static final String TAG = TeamMemberFragment.class.getSimpleName();
    private TeamMemberAdapter mAdapter;
    private ListView mlistView;
    /**
     * The adapter gets this same list instance, so refreshData clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    private ArrayList<Object> mlist = new ArrayList<>();
    private GoActivity.GoType mGoType = GoActivity.GoType.FreeRide;
    /**
     * Stays -1 when the stored user id is missing or not numeric.
     */
    private long mMyUserId = -1;
    /**
     * Stays null when the host does not implement the interface; the challenge route callback is
     * then skipped.
     */
    private ChallengeRouteListener mChallengeRouteListener = null;

    /**
     * The GoType travels by name and init turns it back with valueOf, so the fragment must be
     * built through this factory for its arguments to exist.
     */
    public static TeamMemberFragment newInstance(GoActivity.GoType goType) {
        Bundle argument = new Bundle();
        argument.putString("GoType", goType.name());
        TeamMemberFragment fragment = new TeamMemberFragment();
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener only causes a log line; the fragment
            // keeps working without that callback.
            mChallengeRouteListener = (ChallengeRouteListener) context;
        } catch (ClassCastException castException) {
            Log.e(TAG, " must implement ChallengeRouteListener");
        }
    }

    public static String tabTitle() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.content_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //讓Fragment的變數都能保存
        setRetainInstance(true);

        setViewListener();

        // init comes after setViewListener and findContentView because it sets the adapter on
        // mlistView and reads views from getView.
        init();

    }

    private void findContentView() {
        mlistView = getView().findViewById(R.id.list);
    }


    @Override
    public void onResume() {
        super.onResume();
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
        SharedPreferences memberInfo = getActivity().getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
        try {
            String userId = memberInfo.getString("Belleria_UserId", null);
            memberInfo.getString("Belleria_NickName", null);
            memberInfo.getString("Belleria_HeadURL", null);
            // With no stored id, parseLong(null) throws NumberFormatException, which the catch
            // absorbs, leaving mMyUserId at -1.
            mMyUserId = Long.parseLong(userId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // valueOf throws IllegalArgumentException if the stored name matches no GoType constant.
        mGoType = GoActivity.GoType.valueOf(getArguments().getString("GoType"));

        // item_teammember2 is the default. A GoActivity host always uses item_teammember, and an
        // EventDetailActivity host uses it only when bShowRealtimeRank is set.
        int adapterType = R.layout.item_teammember2;

        if (getActivity() instanceof GoActivity) {
            adapterType = R.layout.item_teammember;
        } else if (getActivity() instanceof EventDetailActivity) {
            LinearLayout linearLayout = getView().findViewById(R.id.layout);
            linearLayout.setBackgroundResource(R.drawable.bg_activitiey);
            LinearLayout linearLayout2 = getView().findViewById(R.id.layout2);
            linearLayout2.setBackgroundResource(R.drawable.drawableMemberOverlay);
            if (((EventDetailActivity) getActivity()).bShowRealtimeRank) {
                adapterType = R.layout.item_teammember;
            }
        }

        mAdapter = new TeamMemberAdapter(getActivity(), mlist, mGoType, adapterType);
        mAdapter.setMyUserId(mMyUserId);
        mlistView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // This first call starts the one-second refresh loop.
        refreshData();
    }

    /**
     * Each pass recopies the host list and posts message 1 again after 1000 ms. Under any other
     * host nothing is copied and nothing is posted, so no loop runs.
     */
    public void refreshData() {
        if (getActivity() instanceof EventDetailActivity) {
            mlist.clear();
            mlist.addAll(((EventDetailActivity) getActivity()).mMemberDataList);
            mAdapter.notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(1, 1000);
        } else if (getActivity() instanceof GoActivity) {
            mlist.clear();
            mlist.addAll(((GoActivity)getActivity()).mMemberDataList);
            mAdapter.notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, so
     * refreshData runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                refreshData();
            }
        }
    };

    private void setViewListener() {
        mlistView.setOnItemLongClickListener(this);
    }

    private void uninit() {
        // Removing the pending message breaks the refresh chain. When the view is created again,
        // onActivityCreated calls init, which starts a new chain.
        mHandler.removeMessages(1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu passed in.
        menu.clear();
    }

    /**
     * Implemented by the host to start a challenge route once ChallengeRouteActivity has returned
     * with data.
     */
    public interface ChallengeRouteListener {
        void goChallengeRoute();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are not Participant objects, or that have an empty activity file, open
        // nothing. Returning false leaves the long press unconsumed in every case.
        Object item = mAdapter.getItem(position);
        if (item instanceof Participant) {
            String filePath = ((Participant)item).getActivity_file();
            if (!TextUtils.isEmpty(filePath)) {
                Intent intent = new Intent(getActivity(), ChallengeRouteActivity.class);
                intent.putExtra("file", filePath);
                // The activity is started from the fragment, so its result returns to this
                // fragment's onActivityResult, where request code 123 is matched.
                startActivityForResult(intent, 123);
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                // The decision rests on the static LocalService.mChallengeRouteComputeData being
                // set, not on the returned Intent, which is never read.
                if (LocalService.mChallengeRouteComputeData != null) {
                    Log.d(TAG, "LocalService.mChallengeRouteComputeData != null");
                    if (mChallengeRouteListener != null) {
                        mChallengeRouteListener.goChallengeRoute();
                    }
                } else {
                    Log.d(TAG, "LocalService.mChallengeRouteComputeData == null");
                }
            } else {
                Log.d(TAG, "ChallengeRouteActivity RESULT_CANCELED");
            }
        }
    }
}
