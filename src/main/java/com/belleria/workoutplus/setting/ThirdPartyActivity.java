/*
 * Shows the linked third-party accounts stored as PartyData rows and opens a PartyDetailFragment
 * for the row the user taps. onCreate sets up the toolbar, finds the list, sets the click listener
 * and then calls init. init seeds the table on the first run, loads the rows through refreshData
 * and may open a detail page named by the launching intent. mlist is the shared state: refreshData
 * reloads it from the database, and getPartyData and onItemClick look rows up in it, so both rely
 * on refreshData having run. Each refresh also calls getServerData, which starts LocalService
 * actions for the accounts whose stored flags allow them.
 */
package com.belleria.workoutplus.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.InfoAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdPartyActivity extends MyAppActivity implements android.widget.AdapterView.OnItemClickListener {
    public static final String TAG = ThirdPartyActivity.class.getSimpleName();

    private ListView mlistView = null;
    /**
     * Holds the party rows in the order queryAllParty returns them; refreshData clears and refills
     * it, and list positions are mapped back onto it.
     */
    private List<PartyData> mlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thirdparty);

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in toolbar title is blanked because both setTitle overrides write into the
        // tvToolbarTitle view instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // findContentView must run first, because setViewListener and refreshData (called from
        // init) both use mlistView.
        findContentView();
        setViewListener();
        init(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        uninit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }

    private void findContentView(){
        mlistView = (ListView) findViewById(R.id.extensions_list);
    }

    private void setViewListener(){
        mlistView.setOnItemClickListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        // Routes titles into the custom toolbar TextView, so callers such as init and the back
        // stack listener use the usual setTitle API.
        TextView text = (TextView) findViewById(R.id.tvToolbarTitle);
        text.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView text = (TextView) findViewById(R.id.tvToolbarTitle);
        text.setText(title);
    }

    private void init(Bundle savedInstanceState){
        setTitle(R.string.setting_thirdparty);

        mlist = new ArrayList<>();
        // Seeds the three account rows only when the table is empty, inserted in the order Strava,
        // Belleria, TrainingPeaks, so later launches keep whatever login state the stored rows hold.
        if (DataBaseUtils.queryAllParty(this).isEmpty()) {
            PartyData belleria_party = new PartyData();
            PartyData strava_party = new PartyData();
            PartyData trainingPeaks_party = new PartyData();
            belleria_party.setPartyName("Belleria");
            strava_party.setPartyName("Strava");
            trainingPeaks_party.setPartyName("TrainingPeaks");

            mlist.add(strava_party);
            mlist.add(belleria_party);
            mlist.add(trainingPeaks_party);

            //add data
            for (PartyData data : mlist)
            {
                DataBaseUtils.insertParty(this, data); // insert database
            }
        }

        // Runs after seeding, so the list and mlist already hold the inserted rows on the first
        // launch.
        refreshData();

        // 當PartyDetailFragment被移除,更新資料
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            // This fires on pushes as well as pops; the tag lookup below limits the reload to the
            // moments when no detail fragment is attached.
            public void onBackStackChanged() {
                Log.d(TAG, "onBackStackChanged");

                Fragment partyDetailFragment = getSupportFragmentManager().findFragmentByTag(PartyDetailFragment.TAG);
                if (partyDetailFragment == null) {
                    setTitle(R.string.setting_thirdparty);
                    refreshData();
                }
            }
        });

        // A "PartyName" extra opens that account's detail when the activity is first created;
        // checkShouldGotoBelleriaLogin uses this. A name with no stored row opens nothing.
        Intent intent = getIntent();
        // On recreation the fragment manager restores a detail that is already shown, so the extra
        // is honoured only on the first creation to avoid adding a second copy.
        if (intent != null && savedInstanceState == null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("PartyName")) {
                PartyData partyData = getPartyData(bundle.getString("PartyName"));
                if (partyData != null) {
                    gotoPartyDetail(partyData);
                }
            }
        }
    }

    private void gotoPartyDetail(PartyData partyData) {
        // The row travels as a Serializable argument under "PartyData", and the fragment is tagged
        // with PartyDetailFragment.TAG so that onBackPressed and the back stack listener can find
        // it.
        Bundle bundle = new Bundle();
        bundle.putSerializable("PartyData", partyData);
        PartyDetailFragment partyDetailFragment = new PartyDetailFragment();
        partyDetailFragment.setArguments(bundle);
        // matches() is a full regex match, so only the exact name "Belleria" takes this branch. That
        // detail is added without a back stack entry, so Back does not pop it back to the list.
        if (partyData.getPartyName().matches("Belleria")) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, partyDetailFragment, PartyDetailFragment.TAG).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.container, partyDetailFragment, PartyDetailFragment.TAG).addToBackStack(null).commit();
        }
    }

    /**
     * Reloads the rows and builds a new InfoAdapter each time instead of updating the old one, so
     * the login names shown under each row are current after a detail closes.
     */
    private void refreshData(){
        Log.d(TAG, "refreshData");

        mlist.clear();
        mlist.addAll(com.belleria.workoutplus.db.DataBaseUtils.queryAllParty(this));

        List<Map<String, String>> party_datas = getPartyInfoList(mlist);
        InfoAdapter mSimpleAdapter = new InfoAdapter(ThirdPartyActivity.this, party_datas);
        mSimpleAdapter.setSubColor(Color.parseColor("#1892ea"));
        mlistView.setAdapter(mSimpleAdapter);

        // Every refresh also triggers the server downloads, so returning from a detail page starts
        // them again.
        getServerData(this);
    }

    /**
     * Static so that callers without this activity can start the same downloads. Each account row
     * is read by its exact name. For example, a "Strava" row that is logged in but has isGetRoute
     * false starts no route download. DOWNLOAD_ALL_PLAN is sent on every call, whatever the login
     * states.
     */
    public static void getServerData(Context context) {
        PartyData partyData = com.belleria.workoutplus.db.DataBaseUtils.queryParty_name(context, "Strava");
        if (partyData != null && partyData.isLoginStatus() && partyData.isGetRoute()) {
            Intent intent = new Intent(context, LocalService.class);
            intent.setAction("DOWNLOAD_Route_strava");
            context.startService(intent);
        }

        partyData = com.belleria.workoutplus.db.DataBaseUtils.queryParty_name(context, "Belleria");
        if (partyData != null && partyData.isLoginStatus() && partyData.isGetRoute()) {
            Intent intent = new Intent(context, LocalService.class);
            intent.setAction("DOWNLOAD_Route_belleria");
            context.startService(intent);
        }

        // sync
        if (partyData != null && partyData.isLoginStatus()) {
            // partyData still holds the Belleria row here, so both syncs depend only on the Belleria
            // login.
            Intent intent = new Intent(context, LocalService.class);
            intent.setAction("SYNC_WORKOUT");
            context.startService(intent);
            intent = new Intent(context, LocalService.class);
            intent.setAction("SYNC_RECORD");
            context.startService(intent);
        }

        Intent intent = new Intent(context, LocalService.class);
        intent.setAction("DOWNLOAD_ALL_PLAN");
        context.startService(intent);

        // Only TrainingPeaks uses the isGetCourse flag; the other two accounts check isGetRoute.
        partyData = com.belleria.workoutplus.db.DataBaseUtils.queryParty_name(context,"TrainingPeaks");
        if (partyData != null && partyData.isLoginStatus() && partyData.isGetCourse()) {
            Intent intent_tp = new Intent(context, LocalService.class);
            intent_tp.setAction("DOWNLOAD_TP_FILE");
            context.startService(intent_tp);
        }
    }

    /**
     * A linear search with a case-sensitive equals that returns the first matching row, or null
     * when no row carries that name.
     */
    private PartyData getPartyData(String name) {
        for (PartyData partyData : mlist) {
            if (partyData.getPartyName().equals(name)) {
                return partyData;
            }
        }
        return null;
    }

    /**
     * Builds the adapter rows. Belleria is never shown. "content_text1" is set only when a user name
     * exists, so the adapter sees no key for logged-out accounts.
     */
    private List<Map<String, String>> getPartyInfoList(List<PartyData> data){
        List<Map<String, String>> party_datas = new ArrayList<Map<String, String>>();
        // A null input gives an empty list, so the adapter shows no rows.
        if (data==null) return party_datas;
        for (PartyData datas : data) {
            if (datas.getPartyName().matches("Belleria"))   continue;

            // The title is the localized account name from Utils, and the user name is read
            // through PartyDetailFragment.GetUserName.
            String localName = Utils.getPartyDataLocalName(this, datas);
            String username = PartyDetailFragment.GetUserName(this, datas.getPartyName());

            Map<String, String> map = new HashMap<String, String>();
            map.put("title_text", localName);

            if (username != null && !TextUtils.isEmpty(username)) {
                map.put("content_text1", username);
            }

            party_datas.add(map);
        }

        return party_datas;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // After Home has been handled as Back, the call still falls through to the superclass
        // result.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The detail fragment gets the first chance at Back and consumes it by returning true. The
        // Belleria detail has no back stack entry, so when it does not consume Back,
        // super.onBackPressed finishes the activity rather than returning to the list.
        PartyDetailFragment partyDetailFragment = (PartyDetailFragment) getSupportFragmentManager().findFragmentByTag(PartyDetailFragment.TAG);

        if (partyDetailFragment != null) {
            if (partyDetailFragment.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    private void uninit() {

    }

    //for AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list shows every row but Belleria, so positions count the shown rows only.
        List<PartyData> shown = new ArrayList<>();
        for (PartyData data : mlist) {
            if (!data.getPartyName().matches("Belleria")) shown.add(data);
        }
        // Example: with stored rows Strava, Belleria, TrainingPeaks, position 1 maps to
        // TrainingPeaks, not Belleria.
        PartyData partyData = shown.get(position);
        gotoPartyDetail(partyData);
    }

    /**
     * Returns false when Belleria is logged in. Otherwise it shows a prompt and returns true.
     * Choosing OK reopens this activity with PartyName "Belleria", and init() then opens the Belleria
     * detail.
     */
    public static boolean checkShouldGotoBelleriaLogin(FragmentManager manager, final Context context) {
        // A missing Belleria row counts as logged out and leads to the prompt.
        PartyData partyData = DataBaseUtils.queryParty_name(context, "Belleria");
        if (partyData != null && partyData.isLoginStatus()) {
            return false;
        }

        MyDialogFragment.TwoBtnDialogCallback TwoBtnDialogCallback = new MyDialogFragment.TwoBtnDialogCallback() {
            @Override
            public void clickPositiveButton() {
                Intent intent = new Intent(context, ThirdPartyActivity.class);
                intent.putExtra("PartyName", "Belleria");
                context.startActivity(intent);
            }

            @Override
            public void clickNegativeButton() {

            }
        };

        HashMap<String, String> dialogDataMap = new HashMap<>();
        // The button and message strings come from the application context, not from the context
        // argument.
        dialogDataMap.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
        dialogDataMap.put("neg_btn_text", MainApplication.mContext.getString(R.string.cancel));
        dialogDataMap.put("msg_text", MainApplication.mContext.getString(R.string.login_belleria_prompt));
        // The dialog is shown under the tag "Prompt" on the given manager. The return value only
        // says that the prompt was shown, not which button was chosen.
        new MyDialogFragment(TwoBtnDialogCallback, dialogDataMap).show(manager, "Prompt");

        return true;
    }
}
