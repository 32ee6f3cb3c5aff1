/*
 * Shows and edits two fitness thresholds, FTP and HR, kept in the "Profile" preferences, together
 * with their zone tables, a linked third-party account header, a distance-unit picker and all-time
 * workout totals. onCreate finds the views, wires the listeners, starts the background totals task
 * and sets up the unit row. onResume reloads the thresholds and header, then requests the remote
 * profile, which re-renders the header through callbackGetBelleriaProfile. Edited values are
 * re-ranked when the keyboard's next/done key is used, when it is dismissed with back, or when the
 * user taps outside the field. They are written back to preferences only in onBackPressed.
 */
package com.belleria.workoutplus.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.belleria.sportmanager.datamanager.datamodel.FitnessRankData;
import com.belleria.sportmanager.datamanager.math.FitnessMath;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.CharTimeNLevelAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.RangeItem;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.summary.SportFragment;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.belleria.workoutplus.view.EditTextBackEvent;
import com.belleria.workoutplus.view.MyAppActivity;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ProfileActivity extends MyAppActivity
{
    /**
     * Log tag shared by this activity's debug messages.
     */
    public static final String TAG = ProfileActivity.class.getSimpleName();
    private TextView tvFTP;
    private TextView tvHR;
    private EditTextBackEvent etFTP;
    private EditTextBackEvent etHR;
    private TextView tvFTPRank;
    private TextView tvHRRank;
    private TextView tvFTPRankPercent;
    private TextView tvHRRankPercent;
    private FrameLayout layoutUserInfo;
    private TextView tvStatisticsContext1;
    private TextView tvStatisticsContext2;
    private TextView tvStatisticsContext3;
    private TextView tvStatisticsContext4;

    private GetStatisticsData mGetStatisticsData;

    /**
     * Index into mUnitsList for the current unit: 0 means kilometers and 1 means miles; set by
     * setUnit and by the dialog callback, and passed to the dialog as the preselected row.
     */
    int mCheckedItem;
    /**
     * Built during field initialization from MainApplication.mContext, so that context must
     * already be set when the activity is created; the order of the two entries must match the 0/1
     * meaning of mCheckedItem.
     */
    CharSequence[] mUnitsList = { MainApplication.mContext.getString(R.string.unit_Kilometers), MainApplication.mContext.getString(R.string.unit_Miles) };
    private ImageButton mimgbtnTestFTP;
    private ImageButton mimgbtnTestHR;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // findContentView must run before setViewListener and init, because both dereference the
        // view fields it assigns.
        findContentView();
        setViewListener();
        init();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task with interrupt set stops onPostExecute from writing to views after
        // the activity is destroyed.
        uninit();
        super.onDestroy();
    }

    /**
     * Profile values and ranks are reloaded from preferences every time the screen returns, then
     * the remote profile is requested. Its result arrives through callbackGetBelleriaProfile.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setTitle(R.string.thirdparty_Belleria);

        Log.d(TAG, "onResume");
        setProfile();
        refreshData();

        // A new task instance is created on every resume because an AsyncTask can be executed only
        // once.
        new PartyDetailFragment.GetBelleriaProfile(this).execute(PartyDetailFragment.getBelleriaToken(this));
    }

    /**
     * Static so other screens can read the thresholds. The first call stores defaults of 200 for
     * FTP and 190 for HR, so later reads and saveData always find a stored key; commit writes
     * synchronously. Each call returns a new Profile.
     */
    public static Profile getProfile(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Profile", 0);
        if( !pref.contains("FTP") ){
            pref.edit().putInt("FTP", 200).commit();
        }
        if( !pref.contains("HR") ){
            pref.edit().putInt("HR", 190).commit();
        }

        int ftp = pref.getInt("FTP", 200);
        int hr = pref.getInt("HR", 190);
        Profile p = new Profile();
        p.ftp = ftp;
        p.hr = hr;
        return p;
    }

    private void refreshData() {
        Profile p = getProfile(this);
        etFTP.setText(p.ftp+"");
        etHR.setText(p.hr+"");
        // Puts the cursor at the end of the FTP text so typing appends to the shown value.
        Selection.setSelection(etFTP.getText(), etFTP.length());
        // The zone column is computed from the user's value, while the percent column always comes
        // from the same function called with 100, so it does not change with the user's input.
        setRankData(tvFTPRank, FitnessMath.getPowerRank(p.ftp),
                tvFTPRankPercent, FitnessMath.getPowerRank(100),
                CharTimeNLevelAdapter.Power_COLORS);
        setRankData(tvHRRank, FitnessMath.getHRRank(p.hr),
                tvHRRankPercent, FitnessMath.getHRRank(100),
                CharTimeNLevelAdapter.HeartRate_COLORS);
    }

    private void setRankData(TextView tvRank, ArrayList<FitnessRankData> rank1, TextView tvRankPercent, ArrayList<FitnessRankData> rank2, int[] rantColor) {
        tvRank.setText(this.getRankString(rank1));
        tvRankPercent.setText(this.getRankPercentString(rank2));
    }

    /**
     * Walks the list from last to first so the highest entry is printed first, and the i != 0
     * check puts newlines between entries but not after the last one. Each entry is formatted by
     * which bounds it has. Example: entry0 with only max 50 and entry1 with only min 50 give
     * ">50%\n<50%". An entry with neither bound adds no text but still gets its newline, and an
     * empty list returns "".
     */
    private String getRankPercentString(ArrayList<FitnessRankData> rankList) {
        String txt = "";
        for (int i = rankList.size() - 1; i >= 0; i--) {
            FitnessRankData rank = rankList.get(i);
            if( rank.hasMinValue() && rank.hasMaxValue() )
                txt += String.format("%d-%d", rank.minValue, rank.maxValue) + "%";
            if( rank.hasMinValue() && !rank.hasMaxValue() )
                txt += String.format(">%d", rank.minValue) + "%";
            if( !rank.hasMinValue() && rank.hasMaxValue() )
                txt += String.format("<%d", rank.maxValue) + "%";
            if( i!=0 ){
                txt += "\n";
            }
        }
        return txt;
    }

    /**
     * Same reverse walk as getRankPercentString, but each entry is prefixed by the localized zone
     * label and its 1-based index. Example: for a three-entry list, i = 2 is printed first as zone
     * label + "3   >min".
     */
    private String getRankString(ArrayList<FitnessRankData> rankList) {
        String zoneStr = getString(R.string.zone);
        String txt = "";
        for (int i = rankList.size() - 1; i >= 0; i--) {
            FitnessRankData rank = rankList.get(i);
            if( rank.hasMinValue() && rank.hasMaxValue() )
                txt += String.format(zoneStr+"%d   %d-%d", i+1, rank.minValue, rank.maxValue);
            if( rank.hasMinValue() && !rank.hasMaxValue() )
                txt += String.format(zoneStr+"%d   >%d", i+1, rank.minValue);
            if( !rank.hasMinValue() && rank.hasMaxValue() )
                txt += String.format(zoneStr+"%d   <%d", i+1, rank.maxValue);
            if( i!=0 ){
                txt += "\n";
            }
        }
        return txt;
    }

    /**
     * An empty field leaves the stored value unchanged. Non-numeric text, or text beyond the int
     * range such as "99999999999", makes parseInt throw NumberFormatException before commit, so
     * neither value is saved.
     */
    private void saveData() {
        SharedPreferences pref = getSharedPreferences("Profile", 0);
        String sFTP = etFTP.getText().toString();
        String sHR = etHR.getText().toString();
        SharedPreferences.Editor ed = pref.edit();
        if( !sFTP.isEmpty() )
            ed.putInt("FTP", Integer.parseInt(sFTP));
        if( !sHR.isEmpty() )
            ed.putInt("HR", Integer.parseInt(sHR));
        ed.commit();
    }

    /**
     * Must run after setContentView, otherwise every lookup returns null.
     */
    private void findContentView() {
        tvFTP = (TextView) findViewById(R.id.tvFTP);
        tvHR = (TextView) findViewById(R.id.tvHR);
        etFTP = (EditTextBackEvent) findViewById(R.id.etFTP);
        etHR = (EditTextBackEvent) findViewById(R.id.etHR);
        tvFTPRank = (TextView) findViewById(R.id.tvFTPRank);
        tvHRRank = (TextView) findViewById(R.id.tvHRRank);
        tvFTPRankPercent = (TextView) findViewById(R.id.tvFTPRankPercent);
        tvHRRankPercent = (TextView) findViewById(R.id.tvHRRankPercent);
        layoutUserInfo = (FrameLayout) findViewById(R.id.layoutUserInfo);
        tvStatisticsContext1 = (TextView) findViewById(R.id.tvStatisticsContext1);
        tvStatisticsContext2 = (TextView) findViewById(R.id.tvStatisticsContext2);
        tvStatisticsContext3 = (TextView) findViewById(R.id.tvStatisticsContext3);
        tvStatisticsContext4 = (TextView) findViewById(R.id.tvStatisticsContext4);
        mimgbtnTestFTP = (ImageButton) findViewById(R.id.imgbtnTestFTP);
        mimgbtnTestHR = (ImageButton) findViewById(R.id.imgbtnTestHR);
    }

    /**
     * An empty field leaves the previous zone text in place; input that is not a valid int throws,
     * as in saveData.
     */
    private void refreshFTPRank() {
        String sFTP = etFTP.getText().toString();
        if( !sFTP.isEmpty() ) {
            setRankData(tvFTPRank, FitnessMath.getPowerRank(Integer.parseInt(sFTP)),
                    tvFTPRankPercent, FitnessMath.getPowerRank(100),
                    CharTimeNLevelAdapter.Power_COLORS);
        }
    }

    private void refreshHRRank() {
        String sHR = etHR.getText().toString();
        if( !sHR.isEmpty() ) {
            setRankData(tvHRRank, FitnessMath.getHRRank(Integer.parseInt(sHR)),
                    tvHRRankPercent, FitnessMath.getHRRank(100),
                    CharTimeNLevelAdapter.HeartRate_COLORS);
        }
    }

    private void setViewListener() {
        etFTP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The HR selection is prepared before focus moves to the HR field; returning false
                // lets the default IME_ACTION_NEXT handling move the focus.
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    // Move the cursor to the end of the HR field.
                    Selection.setSelection(etHR.getText(), etHR.length());

                    //refresh rank;
                    refreshFTPRank();
                }
                return false;
            }
        });
        etHR.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false keeps the default done handling, so the keyboard still closes
                // after the rank refresh.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Selection.removeSelection(etHR.getText());
                    refreshHRRank();
                }
                return false;
            }
        });

        // Opens the third-party account screen, with the party name passed as the "PartyName"
        // extra.
        layoutUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ThirdPartyActivity.class);
                intent.putExtra("PartyName", "Belleria");
                startActivity(intent);
            }
        });

        // Runs when back dismisses the keyboard: focus is moved to the layoutSetting container so
        // the field stops showing a cursor, and the zones are refreshed; nothing is saved here.
        etFTP.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                etFTP.clearFocus();
                clearFocus();
                refreshFTPRank();
            }
        });
        etHR.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                etHR.clearFocus();
                clearFocus();
                refreshHRRank();
            }
        });
        // Each test button opens a fixed workout id through goTest.
        mimgbtnTestFTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTest(1012L);
            }
        });
        mimgbtnTestHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTest(1015L);
            }
        });
    }

    /**
     * Looks up the workout by id and casts the first result to Plan. Any exception, such as an
     * empty result list or a wrong type, is swallowed, leaves cData null and shows the
     * data_importing toast. On success, the Plan and its accessories type are passed as extras to
     * ItemDetailActivity.
     */
    private void goTest(long workout_id){
        Plan cData = null;
        try
        {
            List workoutReferenceCollection =
                    DataBaseUtils.queryDataFromId(this, workout_id);

            cData = (Plan) workoutReferenceCollection.get(0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if( cData != null ) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("Plan", cData);
            bundle.putString("Accessories", cData.getAccessoriesType());

            Intent intent = new Intent(ProfileActivity.this, ItemDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else{
            Toast.makeText(this, R.string.data_importing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hide keyboard when touch anywhere or outside of the keyboard area.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only when an EditText has focus, and only on ACTION_UP. The touch point is turned
        // into the focused view's parent coordinates. Example: with left = 40 in the parent and an
        // on-screen x of 100, a rawX of 130 gives x = 130 + 40 - 100 = 70, which is inside if
        // right > 70. Taps outside hide the keyboard; for the FTP or HR field the event is
        // consumed and the zones refreshed, while other EditTexts let it pass on.
        boolean ret = false ;
        View view = getCurrentFocus() ;
        View focusView = view;
        if (view instanceof EditText) {
            View innerView = getCurrentFocus() ;

            // Location of the focused view on screen.
            int[] coords = new int[2] ;
            innerView.getLocationOnScreen(coords) ;

            // Pointer position in the focused view's parent coordinates.
            float x = event.getRawX() + innerView.getLeft() - coords[0] ;
            float y = event.getRawY() + innerView.getTop() - coords[1] ;

            // If this is an ACTION_UP event outside the focused view.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < innerView.getLeft() || x >= innerView.getRight() || y < innerView.getTop() || y > innerView.getBottom())) {
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

                if( focusView.equals(etFTP) ) {
                    etFTP.clearFocus();
                    clearFocus();
                    refreshFTPRank();
                    ret = true;
                }
                if( focusView.equals(etHR) ) {
                    etHR.clearFocus();
                    clearFocus();
                    refreshHRRank();
                    ret = true;
                }
            }
        }
        // A consumed tap is not dispatched to the views under it, so it cannot also trigger a
        // click.
        return ret ? ret : super.dispatchTouchEvent(event);
    }

    /**
     * Focus goes to the layoutSetting container, which can take it only if it is focusable in the
     * layout.
     */
    private void clearFocus() {
        LinearLayout view = (LinearLayout) findViewById(R.id.layoutSetting);
        view.requestFocus();
    }

    @Override
	public void setTitle(int titleId) {
        TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence sTitle) {
        TextView tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(sTitle);
    }

    /**
     * Called once from onCreate, so the totals are loaded once per activity instance, not on each
     * resume.
     */
    private void init() {
        mGetStatisticsData = new GetStatisticsData();
        mGetStatisticsData.execute();

        setUnit();
    }

    private void uninit() {
        mGetStatisticsData.cancel(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home arrow goes through onBackPressed so it saves like the hardware back key.
        if( id == android.R.id.home )
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // saveData runs after super.onBackPressed; finishing does not tear down the views
        // immediately, so the fields can still be read.
        super.onBackPressed();
        saveData();
    }

    /**
     * The header is filled only if the database marks the party as logged in; the details come
     * from the cached "PartyDetail" preferences. A missing birth or weight shows as empty, and any
     * gender other than a case-insensitive "M", including null, shows as "F".
     */
    private void setProfile()
    {
        Log.d(TAG, "setProfile");

        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        TextView tvContext1 = (TextView)findViewById(R.id.tv_context1);
        TextView tvContext2 = (TextView)findViewById(R.id.tv_context2);
        TextView tvContext3 = (TextView)findViewById(R.id.tv_context3);
        ImageView ivImg = (ImageView)findViewById(R.id.iv_img);

        PartyData data = DataBaseUtils.queryParty_name(this, "Belleria");
        if( data != null && data.isLoginStatus() ) {
            SharedPreferences pref = getSharedPreferences("PartyDetail", MODE_PRIVATE);
            String sNickName = pref.getString("Belleria_NickName", null);
            String sHeadURL = pref.getString("Belleria_HeadURL", null);
            String sBirth = pref.getString("Belleria_Birth", null);
            String sGender = pref.getString("Belleria_Gender", null);
            String sWeight = pref.getString("Belleria_Weight", null);

            tvTitle.setText(sNickName);

            if( sBirth == null || sBirth.isEmpty() ) {
                sBirth = "";
            }
            if( !(sGender != null && sGender.equalsIgnoreCase("M")) ){
                sGender = "F";
            }
            else {
                sGender = "M";
            }
            if( sWeight == null || sWeight.isEmpty() ){
                sWeight = "";
            }

            tvContext1.setText(getText(R.string.birth) + " " + sBirth);
            tvContext2.setText(getText(R.string.gender) + " " + sGender);
            tvContext3.setText(getText(R.string.weight) + " " + sWeight);

            if (sHeadURL != null && !sHeadURL.isEmpty()) {
                // Picasso loads the image asynchronously, showing the workout icon while loading
                // and again if the load fails.
                Picasso.with(this)
                        .load(sHeadURL)
                        .placeholder(R.drawable.icn_workout_normal)
                        .error(getResources().getDrawable(R.drawable.icn_workout_normal))
                        .into(ivImg);
            } else {
                ivImg.setImageResource(R.drawable.icn_workout_normal);
            }
        }
        else {
            // Not logged in: placeholder dashes and the default icon.
            tvTitle.setText(getText(R.string.UnLogin));
            tvContext1.setText(getText(R.string.birth) + " -");
            tvContext2.setText(getText(R.string.gender) + " -");
            tvContext3.setText(getText(R.string.weight) + " -");

            ivImg.setImageResource(R.drawable.icn_workout_normal);
        }
    }

    /**
     * Any stored unit other than "Miles" is treated as kilometers. A tap opens a single-choice
     * dialog preselected at mCheckedItem; its callback updates the label and the stored setting,
     * where index 0 means kilometers and any other index means miles.
     */
    private void setUnit()
    {
        LinearLayout layoutUnit = (LinearLayout)findViewById(R.id.layoutUnit);
        final TextView tvUnitValue = (TextView)findViewById(R.id.tvUnitValue);

        String sUnit = Utils.getUnitSwitchType(this);

        if( sUnit.contentEquals("Miles") ) {
            tvUnitValue.setText(getString(R.string.unit_Miles));
            mCheckedItem = 1;
        }
        else{
            tvUnitValue.setText(getString(R.string.unit_Kilometers));
            mCheckedItem = 0;
        }

        layoutUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDialogFragment.SingleChoiceListDialogCallback singleChoiceListDialogCallback = new MyDialogFragment.SingleChoiceListDialogCallback() {
                    @Override
                    public void checkedItem(int checkedItem) {
                        mCheckedItem = checkedItem;
                        if (mCheckedItem == 0) {
                            tvUnitValue.setText(getString(R.string.unit_Kilometers));

                            Utils.setUnitSwitchType(ProfileActivity.this, "Kilometers");
                        } else {
                            tvUnitValue.setText(getString(R.string.unit_Miles));

                            Utils.setUnitSwitchType(ProfileActivity.this, "Miles");
                        }
                    }
                };

                HashMap<String, Object> data = new HashMap<String, Object>();
                // The dialog reads its title from the "title_text" entry of this map.
                data.put("title_text", MainApplication.mContext.getString(R.string.setting_unit));

                MyDialogFragment dialog = new MyDialogFragment(singleChoiceListDialogCallback, data, mUnitsList, mCheckedItem);
                dialog.show(getSupportFragmentManager(), "UnitPicker");
            }
        });
    }

    /**
     * Called when the remote profile request completes; it rebuilds the header from the database
     * and preferences.
     */
    public void callbackGetBelleriaProfile() {
        Log.d(TAG, "callbackGetBelleriaProfile");
        setProfile();
    }

    /**
     * Inner class, so the running task holds a reference to the activity until it finishes or is
     * cancelled in uninit.
     */
    class GetStatisticsData extends AsyncTask<Void, Void, Void> {
        RangeItem rangeItem;

        @Override
        protected Void doInBackground(Void... data){

            // The range starts at 1970-01-01 00:00:00.000 in the default time zone and ends at
            // SportFragment.getMonthEndDate(), covering all recorded workouts up to that date.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 1970);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);

            rangeItem = new RangeItem();
            rangeItem.startDate = cal.getTime();
            rangeItem.endDate = SportFragment.getMonthEndDate();

            // readRange gets the range item and the application context; the totals it holds are
            // read back on the UI thread in onPostExecute.
            SportFragment.readRange(MainApplication.mContext, rangeItem);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The totals are formatted as distance value plus unit, duration, workout count and
            // kilocalories plus unit, in the four statistics views.
            if( rangeItem != null ) {
                String txt;
                txt = Utils.getFormatDistance_Value(rangeItem.distance) + Utils.getFormatDistance_Unit(rangeItem.distance);
                tvStatisticsContext1.setText(txt);

                txt = Utils.getDuration(rangeItem.duration);
                tvStatisticsContext2.setText(txt);

                txt = "" + rangeItem.times;
                tvStatisticsContext3.setText(txt);

                txt = Utils.getFormatKilocalorie_Value(rangeItem.totalKilocalorie) + MainApplication.mContext.getString(R.string.kilocalorie_Unit);
                tvStatisticsContext4.setText(txt);
            }
        }
    }

}
