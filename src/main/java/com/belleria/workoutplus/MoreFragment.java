/*
 * Shows the More tab as a list of setting rows (profile, devices, linked parties, news and about)
 * and opens the matching screen on tap. Each row is a string map, and refreshData rebuilds them
 * all on every resume and whenever the bound LocalService reports news. The fragment binds to
 * LocalService in onActivityCreated and releases the binding in onDestroyView. While connected,
 * the service supplies the news flag for the news row and calls back to trigger refreshes. Rows
 * are matched to screens by their title text, not by position.
 */
package com.belleria.workoutplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.workoutplus.adapter.InfoAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.NewsInfo;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.DeviceSharedPreferences;
import com.belleria.workoutplus.device.MyDeviceActivity;
import com.belleria.workoutplus.setting.AboutActivity;
import com.belleria.workoutplus.setting.NewsActivity;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = MoreFragment.class.getSimpleName();

    private ListView mlistView;

    /**
     * True only between onServiceConnected and a disconnect or uninit; mService may be read only
     * while it is set.
     */
    private boolean mbBindService = false;

    /**
     * True when bindService accepted the request; unbindService is called only then, even if no
     * connection ever arrived.
     */
    private boolean mbBindRequested = false;

    private LocalService mService;

    /**
     * Backs both the list adapter and onItemClick; its order is the row order.
     */
    private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();


    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_More);
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        // Runs after onViewCreated has found the list, since the listener is attached to it.
        setViewListener();
        init();
    }

    private void findContentView() {
        mlistView = (ListView) getView().findViewById(R.id.list);
    }

    private void setViewListener() {
        mlistView.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind in onActivityCreated, so each view binds once and its binding is
        // dropped with it.
        uninit();
    }

    @Override
    public void onClick(View v) {

    }

    private void init() {
        Intent intent = new Intent(getActivity(), LocalService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // mConnection.
        mbBindRequested = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void refreshData() {
        Log.d(TAG, "refreshData");
        // A fresh list is built first and copied into mapList only at the end, so the adapter and
        // the click handler never see a half-built list.
        List<Map<String, String>> mapListNow = new ArrayList<>();

        {
            Map<String, String> itemHashMap = new HashMap<String, String>();
            Profile profile = ProfileActivity.getProfile(getActivity());

            itemHashMap.put("title_text", getResources().getString(R.string.setting_profile));
            itemHashMap.put("content_text1", getResources().getString(R.string.profile_ftp));



            // Numbers become text by concatenation; an ftp of 250 shows as "250".
            itemHashMap.put("sub_content_text1", ""+profile.ftp);

            itemHashMap.put("content_text2", getResources().getString(R.string.profile_hr));
            itemHashMap.put("sub_content_text2", ""+profile.hr);

            mapListNow.add(itemHashMap);
        }
        {
            Map<String, String> itemHashMap = new HashMap<String, String>();
            itemHashMap.put("title_text", getResources().getString(R.string.setting_devices));
            String tt = DeviceSharedPreferences.readTrainer(getActivity()).name;
            // With no trainer name the map has no content_text1 key.
            if(tt!=null)
                itemHashMap.put("content_text1", tt);
            mapListNow.add(itemHashMap);
        }
        {
            Map<String, String> itemHashMap = new HashMap<String, String>();
            itemHashMap.put("title_text", getResources().getString(R.string.setting_thirdparty));

            List<PartyData> dataList = DataBaseUtils.queryAllParty(getActivity());
            int numTotal = dataList.size();
            String login_status = "";
            // Skips the party whose name matches the literal checked here, then joins the local
            // names of logged-in parties with spaces. For example, parties A (logged in), B
            // (logged out) and C (logged in) give "A C". With none logged in, the UnLogin text is
            // used.
            for (int index = 0; index < numTotal; index++) {
                PartyData partyData = dataList.get(index);
                if(partyData.getPartyName().matches("Belleria"))
                    continue;
                if (partyData.isLoginStatus()) {
                    String partyName = Utils.getPartyDataLocalName(getActivity(), partyData);
                    if(!TextUtils.isEmpty(login_status))
                        login_status += " ";
                    login_status += partyName;
                }
            }
            if(TextUtils.isEmpty(login_status))
                login_status = getResources().getString(R.string.UnLogin);

            itemHashMap.put("content_text1", login_status);
            mapListNow.add(itemHashMap);
        }
        {
            Map<String, String> itemHashMap = new HashMap<String, String>();
            itemHashMap.put("title_text", getResources().getString(R.string.setting_news));
            // Before the service connects this row has no content. onServiceConnected refreshes
            // once bound, and the text appears only when the service holds news marked new.
            if(mbBindService) {
                NewsInfo newsInfo = mService.getNewsInfo();
                if (newsInfo != null) {
                    if (newsInfo.isNew()) {
                        itemHashMap.put("content_text1", getResources().getString(R.string.new_news));
                    }
                }
            }
            mapListNow.add(itemHashMap);
        }
        {
            Map<String, String> itemHashMap = new HashMap<String, String>();
            itemHashMap.put("title_text", getResources().getString(R.string.setting_about));
            // If the package lookup fails, versionName stays empty and the row still shows the
            // formatted version string.
            String versionName = "";
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                versionName = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            itemHashMap.put("content_text1", getString(R.string.version, versionName));
            mapListNow.add(itemHashMap);
        }



        mapList.clear();
        mapList.addAll(mapListNow);

        // A new adapter is set on every refresh, over the same mapList.
        InfoAdapter infoAdapter = new InfoAdapter(getActivity(), mapList);
        mlistView.setAdapter(infoAdapter);

    }

    private void uninit() {
        // The news listener is removed only while connected. Then the binding is released if it
        // was requested, and both flags reset, so a second call does nothing.
        if (mbBindService) {
            mService.unRegisterNewsInfoListener();
            mbBindService = false;
        }
        if (mbBindRequested) {
            getActivity().unbindService(mConnection);
            mbBindRequested = false;
            Log.d(TAG, "LocalService unbindService");
        }
    }

    /**
     * ClickListener for list
     *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mapList, which holds exactly the adapter's rows; a title that matches
        // none of the branches opens nothing.
        Map<String, String> itemHashMap = mapList.get(position);
        if (itemHashMap.get("title_text").contentEquals(getResources().getString(R.string.setting_thirdparty))) {

            Intent intent1 = new Intent(getActivity(), ThirdPartyActivity.class);
            startActivity(intent1);
        }
        else if (itemHashMap.get("title_text").contentEquals(getResources().getString(R.string.setting_devices))) {

            Intent intent1 = new Intent(getActivity(), MyDeviceActivity.class);
            startActivity(intent1);
        }
        else if (itemHashMap.get("title_text").contentEquals(getResources().getString(R.string.setting_about))) {

            Intent intent1 = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent1);
        }
        else if (itemHashMap.get("title_text").contentEquals(getResources().getString(R.string.setting_profile))) {

            Intent intent1 = new Intent(getActivity(), ProfileActivity.class);
            startActivity(intent1);
        }
        else if (itemHashMap.get("title_text").contentEquals(getResources().getString(R.string.setting_news))) {

            Intent intent1 = new Intent(getActivity(), NewsActivity.class);
            startActivity(intent1);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            // mService is assigned before the flag is set, so refreshData never reads it unset.
            mService = binder.getService();
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");

            // The listener refreshes the whole list whenever the service reports news, while the
            // direct refreshData call shows the news state the service already holds at
            // connection.
            mService.setNewsInfoListener(new LocalService.NewsInfoListener() {
                @Override
                public void onRefresh(final NewsInfo newsInfo) {
                    refreshData();
                }
            });
            refreshData();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, so uninit then skips unregistering the listener but still
            // unbinds if a bind was requested.
            mbBindService = false;
        }
    };

}
