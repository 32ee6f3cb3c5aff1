/*
 * A dialog that counts down for a given number of seconds while an EventPrepare runs with the
 * user's and the event's data, listing event members as they arrive. newInstance packs the
 * arguments, and setDialog, called from onCreateDialog, unpacks them, starts the countdown and
 * starts EventPrepare. When the countdown ends, the host's onWaitingRoom runs and the dialog
 * dismisses itself. The cancel button stops the countdown, calls onWaitingRoomCancel and
 * dismisses. onDestroyView stops any pending countdown messages and destroys EventPrepare.
 */
package com.belleria.workoutplus.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.FieldDataListener;
import com.belleria.sportmanager.datamanager.datamodel.FieldData;
import com.belleria.sportmanager.datamanager.team.prepare.EventPrepare;
import com.belleria.sportmanager.datamanager.team.prepare.EventPrepareData;
import com.belleria.sportmanager.datamanager.team.prepare.EventPrepareListener;
import com.belleria.sportmanager.datamanager.team.route.EventMemberData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.WaitingRoomAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.go.GoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WaitingRoomFragment extends DialogFragment {
    public static final String TAG = WaitingRoomFragment.class.getSimpleName();
    /**
     * Stays null if the host does not implement WaitingRoomCallback; each call is guarded, so the
     * dialog then closes without notifying anyone.
     */
    private WaitingRoomCallback mWaitingRoomallback = null;
    private int mTimerSec = 10;// countdown in seconds
    private Event mEvent = null;
    
    private String mMyUserToken = null;
    private long mMyUserId = -1;
    private int mMyUserIndex = -1;
    private GoActivity.GoType mGoType = GoActivity.GoType.Route;
    private EventPrepare mEventPrepare;
    private WaitingRoomAdapter mAdapter;
    private Handler mTextHandler;

    /**
     * The adapter is given this list object. memberCallback refills it in place rather than
     * replacing it, so the adapter keeps seeing the current members.
     */
    public List<Object> mMemberDataList = new ArrayList<Object>();
    
    /**
     * Everything travels in the arguments Bundle. GoType is stored by its name so setDialog can
     * rebuild it with valueOf, and Event is stored through putSerializable.
     */
    public static WaitingRoomFragment newInstance(int waitingTimerSec, Event event, String myUserToken, long myUserId, int myTeamEventUserIndex, GoActivity.GoType goType) {
        Bundle bundle = new Bundle();
        bundle.putInt("sec", waitingTimerSec);
        bundle.putSerializable("Event", event);
        bundle.putString("userToken", myUserToken);
        bundle.putLong("userId", myUserId);
        bundle.putInt("userIndex", myTeamEventUserIndex);
        bundle.putString("GoType", goType.name());
        WaitingRoomFragment waitingRoomFragment = new WaitingRoomFragment();
        waitingRoomFragment.setArguments(bundle);
        return waitingRoomFragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is only logged; the callback then stays null.
            mWaitingRoomallback = (WaitingRoomCallback) context;
        } catch (ClassCastException e) {
            /* The activity does not implement the listener */
            Log.e(TAG, " must implement WaitingRoomCallback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogStyle);
        setDialog(builder);
        return builder.create();
    }
 
    private void setDialog(AlertDialog.Builder builder) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_team_waitingroom, null);
        final TextView tvText = (TextView) view.findViewById(R.id.tvText);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ImageButton imgbtnCancel = (ImageButton) view.findViewById(R.id.imgbtnCancel);
        
        Bundle args = getArguments();
        // The countdown starts from this value. With 10, the text shows 10, and each second a
        // message carries the next lower number down to 0. The message carrying -1 then arrives
        // about 10 seconds after setup and ends the wait.
        mTimerSec = args.getInt("sec");
        mEvent = (Event) args.getSerializable("Event");
        mMyUserToken = args.getString("userToken");
        mMyUserId = args.getLong("userId");
        mMyUserIndex = args.getInt("userIndex");
        mGoType = GoActivity.GoType.valueOf(args.getString("GoType"));
        
        tvText.setText(Utils.getDuration(mTimerSec));
        // counts down once per second; -1 means the waiting time is over
        final Handler textHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int remainSec = msg.arg1;
                if(remainSec == -1) {
                    if (mWaitingRoomallback != null) {
                        mWaitingRoomallback.onWaitingRoom();
                    }
                    try{
                        // Wrapped because the dismiss comes from a delayed message that may arrive
                        // when the fragment can no longer dismiss itself.
                        dismissAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    tvText.setText(Utils.getDuration(remainSec));
                    Message newMsg = new Message();
                    newMsg.arg1 = remainSec - 1;
                    sendMessageDelayed(newMsg, 1000);
                }
            }
        };
        Message msg = new Message();
        msg.arg1 = mTimerSec - 1;
        textHandler.sendMessageDelayed(msg, 1000);
        mTextHandler = textHandler;
        
        EventPrepareData eventPrepareData = new EventPrepareData();
        eventPrepareData.userToken = mMyUserToken;
        eventPrepareData.userID = mMyUserId;
        eventPrepareData.userIndex = mMyUserIndex;
        eventPrepareData.eventID = mEvent.getId();
        long currentLocalTimeMS = System.currentTimeMillis();
        // Estimates the current server time as the stored server time plus the local time elapsed
        // since it was recorded. For example, server 1,000,000, stored local 500,000 and now
        // 503,000 give 1,003,000.
        long deltaMS = currentLocalTimeMS - mEvent.getLocalTimeMS();
        long serverTimeMS = mEvent.getServerTimeMS() + deltaMS;
        eventPrepareData.serverTimeMS = serverTimeMS;

        mAdapter = new WaitingRoomAdapter(getActivity(), mGoType, mMemberDataList);
        mAdapter.setMyUserId(mMyUserId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        // Only logs the incoming values; nothing in the dialog uses them.
        FieldDataListener mFieldDataListener =  new FieldDataListener() {

            @Override
            public void onDataChange(FieldData fieldData) {
                Log.v(TAG, "FieldDataListener onDataChange");
                Log.v(TAG, "fieldData.speedKMH=" + fieldData.speedKMH);
                Log.v(TAG, "fieldData.power=" + fieldData.power);

            }
        };

        EventPrepareListener mEventPrepareListener = new EventPrepareListener() {
            
            @Override
            public void memberCallback(HashMap<Long,EventMemberData> memberHashMap) {
                super.memberCallback(memberHashMap);
                Log.v(TAG, "EventPrepareListener memberCallback~" + memberHashMap.size());
                // Copies the map's values, so the member order follows the HashMap's iteration
                // order rather than any sort.
                ArrayList list = new ArrayList(memberHashMap.values());
                mMemberDataList.clear();
                mMemberDataList.addAll(list);
                mAdapter.notifyDataSetChanged();
            }

        };

        // Data and both listeners are set before start so that the first callbacks already find
        // them in place.
        mEventPrepare = new EventPrepare();
        mEventPrepare.setData(eventPrepareData);
        mEventPrepare.registerFieldDataListener(mFieldDataListener);
        mEventPrepare.setEventPrepareListener(mEventPrepareListener);
        mEventPrepare.start();

        imgbtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the pending countdown message so that onWaitingRoom cannot fire after
                // the user has cancelled.
                textHandler.removeCallbacksAndMessages(null);
                if (mWaitingRoomallback != null) {
                    mWaitingRoomallback.onWaitingRoomCancel();
                }
                dismissAllowingStateLoss();
            }
        });
        
        builder.setView(view);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both are null-checked because they are set only in setDialog. Clearing the handler stops
        // a queued countdown step from calling back after the view is gone.
        if (mTextHandler != null) {
            mTextHandler.removeCallbacksAndMessages(null);
        }
        if (mEventPrepare != null) {
            mEventPrepare.destroy();
        }
    }


    /**
     * Implemented by the host activity. onWaitingRoom is called when the countdown runs out, and
     * onWaitingRoomCancel when the cancel button is pressed.
     */
    public interface WaitingRoomCallback {
        void onWaitingRoom();

        void onWaitingRoomCancel();
    }
}
