/*
 * Builds a new event from a chosen route or training plan and submits it through the bound
 * LocalService. On creation it binds the service and at once shows a two-choice dialog. The choice
 * opens WorkoutListActivity for a result, and onActivityResult turns the returned extras into
 * mEvent, fills one info panel and sets a default start and end time. The date and time pickers
 * then edit mCalendarStart or mCalendarEnd, and mDatePickerView remembers which one across the
 * date-then-time steps. Saving sends both times to the service while a progress fragment shows;
 * the listener registered on connect hides it, opens EventDetailActivity and closes this screen.
 */
package com.belleria.workoutplus.event;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.WorkoutCategory;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.route.MyPregressFragment;
import com.belleria.workoutplus.view.DatePickerFragment;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.belleria.workoutplus.view.TimePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the date and time set callbacks that carry the start and end editing flow through
 * onDateSet and then onTimeSet.
 */
public class CreateEventActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Besides tagging log lines, onResume also shows this value as the toolbar title.
     */
    public static final String TAG = CreateEventActivity.class.getSimpleName();
    private EditText metName;
    private TextView mtvContent;
    private TextView mtvEndDateTitle;
    private TextView mtvStartDate;
    private TextView mtvEndDate;
    private LocalService mService;
    /**
     * True only from onServiceConnected until a disconnect or uninit; every use of mService is
     * guarded by it.
     */
    private boolean mbBindService = false;
    /**
     * Matched in onActivityResult to recognise the content list's reply.
     */
    public static final int REQUESTCODE_Choose_Event_Content = 111;
    /**
     * Stays null until a route or plan is picked; onSave, both date setters, setDetail and setDate
     * return early while it is null, and exit leaves the screen only then.
     */
    private Event mEvent = null;

    /**
     * Taken from the FilePath extra of the picked content and passed unchanged to createEvent.
     */
    private String mfilePath = null;
    private LinearLayout mlayoutInfo_training;
    private TextView mtvContext1_training;
    private TextView mtvContext2_training;
    private LinearLayout mlayoutInfo_route;

    /**
     * Compared by identity with mtvStartDate to choose the calendar to edit; any other value means
     * the end calendar.
     */
    private View mDatePickerView = null;
    private Calendar mCalendarStart = Calendar.getInstance();
    private Calendar mCalendarEnd = Calendar.getInstance();
    /**
     * Five hours, 5 * 3600 = 18000 seconds, the fallback event length.
     */
    private int default_sec = 5 * 60 * 60;
    /**
     * Seconds added to the start time to give the end time; it is set from Duration_sec for plans
     * and reset to default_sec for routes.
     */
    private int duration_sec = default_sec;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createevent);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Views are looked up before init, because init opens the content dialog whose result
        // later writes into them.
        findContentView();
        setViewListener();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding and listener made in init.
        uninit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the class name through the overridden setTitle, which writes into the toolbar's
        // own TextView.
        setTitle(TAG);
    }

    private void findContentView() {

        mlayoutInfo_training = (LinearLayout) findViewById(R.id.layoutInfo_training);
        // Both info panels start hidden; onActivityResult makes exactly one visible, depending on
        // the kind of content picked.
        mlayoutInfo_training.setVisibility(View.GONE);
        mtvContext1_training = (TextView) findViewById(R.id.tv_context1_training);
        mtvContext2_training = (TextView) findViewById(R.id.tv_context2_training);

        mlayoutInfo_route = (LinearLayout) findViewById(R.id.layoutInfo_route);
        mlayoutInfo_route.setVisibility(View.GONE);
        mtvContext1_route = (TextView) findViewById(R.id.tv_context1_route);
        mtvContext2_route = (TextView) findViewById(R.id.tv_context2_route);

        metName = (EditText) findViewById(R.id.etName);
        mtvContent = (TextView) findViewById(R.id.tvContent);
        mtvStartDate = (TextView) findViewById(R.id.tvStartDate);
        mtvEndDate = (TextView) findViewById(R.id.tvEndDate);

        mtvEndDateTitle = (TextView) findViewById(R.id.tvEndDateTitle);
    }

    private void setViewListener() {

    }

    /**
     * Both setTitle overloads write to tvToolbarTitle, since the toolbar's built-in title is
     * cleared in onCreate.
     */
    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(title);
    }

    private void init() {

        // The binding completes asynchronously, so mbBindService stays false and saving is ignored
        // until onServiceConnected runs.
        Intent intent = new Intent(this, LocalService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Opens the content picker straight away; the View argument is not used by onSetContent.
        this.onSetContent(null);

    }

    private void uninit() {

        // Unregister the listener before unbinding; that is skipped if the connection never
        // completed. The binding made in init is always released.
        if (mbBindService) {

            mService.unRegisterCreateEventListener();

            mbBindService = false;
        }
        unbindService(mConnection);
        Log.d(TAG, "LocalService unbindService");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event, menu);
        // Cancel, exit and share actions are hidden on this screen, leaving save and the home
        // arrow as the handled items.
        menu.findItem(R.id.action_cancelEvent).setVisible(false);
        menu.findItem(R.id.action_exitEvent).setVisible(false);
        menu.findItem(R.id.action_shareEvent).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow behaves like the back button and closes the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save) {
            onSave(null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Without chosen content it only shows a hint toast. Start and end are sent in the pattern
     * yyyy-MM-dd'T'HH:mm:ssZ, so each time includes its numeric zone offset.
     */
    public void onSave(View view) {

        if (mEvent == null) {
            Toast.makeText(this, R.string.event_content_hint2, Toast.LENGTH_SHORT).show();
            return;
        }

        String sname = metName.getText().toString();
        String sstarttime = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", mCalendarStart.getTimeInMillis());
        String sendtime = Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", mCalendarEnd.getTimeInMillis());
        // No cover image is chosen on this screen, so an empty string is sent.
        String sbcoverimage =  "";

        // If the service is not yet connected nothing happens and no progress is shown; when it
        // is, the progress stays until the listener's onResult hides it.
        if (mbBindService) {
            showProgress(true);
            mService.createEvent(mEvent.getType(), sname, sstarttime, sendtime, mEvent.getContent(), sbcoverimage, mfilePath);
        }

    }

    /**
     * Shows a list dialog that cannot be dismissed by back or outside taps. Both choices open
     * WorkoutListActivity with the category name as CategoryType and title, differing only in the
     * category.
     */
    public void onSetContent(View view) {

        CharSequence[] options = { MainApplication.mContext.getString(R.string.workout_route_simulation),
                MainApplication.mContext.getString(R.string.workout_training)};

        MyDialogFragment.ListDialogCallback callback = new MyDialogFragment.ListDialogCallback() {

            @Override
            public void checkedItem(int which) {

                // Index 0 matches the first option, route simulation; any other index means
                // training.
                if (which == 0) {

                    String tile = WorkoutCategory.CategoryType.Route_Belleria.name();

                    Intent intent = new Intent(CreateEventActivity.this, WorkoutListActivity.class);
                    intent.putExtra("CategoryType",  tile );
                    intent.putExtra("title",  tile );
                    intent.putExtra("ShowTeamRide", true );
                    startActivityForResult(intent,   REQUESTCODE_Choose_Event_Content);

                } else {

                    String tile = WorkoutCategory.CategoryType.Training_Belleria.name();

                    Intent intent = new Intent(CreateEventActivity.this, WorkoutListActivity.class);
                    intent.putExtra("CategoryType",  tile );
                    intent.putExtra("title",  tile );
                    intent.putExtra("ShowTeamRide", true );
                    startActivityForResult(intent,   REQUESTCODE_Choose_Event_Content);
                }
            }

            @Override
            public void cancel() {
                exit();
            }

        };

        // Only the negative button's text is supplied; its press reaches cancel below.
        HashMap<String, String> btnTextsMap = new HashMap();
        btnTextsMap.put("neg_btn_text", MainApplication.mContext.getString(R.string.cancel));

        MyDialogFragment fragment = new MyDialogFragment(callback, btnTextsMap, options);
        // With this off, the cancel button is the only way out, and its exit call closes the
        // screen only while no content has been picked yet.
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "TeamRidePicker");

    }

    /**
     * Records mtvStartDate so the following onDateSet and onTimeSet write into mCalendarStart.
     */
    public void onSetStartDateTime(View view) {

        if (mEvent == null) {
            return;
        }

        mDatePickerView = mtvStartDate;

        DatePickerFragment fragment = new DatePickerFragment(mCalendarStart);
        fragment.show(getSupportFragmentManager(), "DatePicker");
    }

    public void onSetEndDateTime(View view) {

        if (mEvent == null) {
            return;
        }

        // The end of a workout event cannot be picked here; it is always derived from the start
        // plus duration_sec.
        if (mEvent.getType() == Event.EventType.workout) {
            return;
        }

        mDatePickerView = mtvEndDate;

        DatePickerFragment fragment = new DatePickerFragment(mCalendarEnd);
        fragment.show(getSupportFragmentManager(), "DatePicker");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The list replies with result code 1, not RESULT_OK. Any other code or a null intent
        // falls through to exit below.
        if (requestCode == REQUESTCODE_Choose_Event_Content) {

            Log.d(TAG, "onActivityResult");

            if (resultCode == 1 && intent != null) {

                Bundle intentBundle = intent.getExtras();

                if (intentBundle == null) {
                    exit();
                    return;
                }

                // A Plan_Id key marks a training plan, while _id together with _type marks a
                // route. A bundle with neither keeps mEvent as it was but still resets the times
                // below.
                if (intentBundle.containsKey("Plan_Id")) {

                    long planId = intentBundle.getLong("Plan_Id");
                    String sTitle = intentBundle.getString("Title", "");
                    String sfileUrl = intentBundle.getString("FilePath", null);
                    // If the plan reply has no Duration_sec, the five-hour default is used.
                    duration_sec = intentBundle.getInt("Duration_sec", default_sec);

                    Log.d(TAG, " Plan_Id=" + planId);

                    mEvent = new Event(null, Event.EventType.workout);
                    mEvent.setContent_id(String.valueOf(planId));
                    mEvent.setContent(sTitle);
                    mfilePath = sfileUrl;

                    mlayoutInfo_training.setVisibility(View.VISIBLE);
                    mlayoutInfo_route.setVisibility(View.GONE);

                    Plan plan = null;
                    try {
                        // Any failure here, such as an empty result or a non-Plan entry, is caught
                        // and leaves plan null, so the training text views keep whatever they
                        // showed before.
                        List<?> lt = DataBaseUtils.queryDataFromId( CreateEventActivity.this,  planId );
                        plan =  (Plan) lt.get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    if (plan != null) {

                        double distance = plan.getDistance();
                        int duration = plan.getDuration_sec();

                        String sDuration = "";

                        // Duration and distance are joined with " / " only when both are positive,
                        // for example 3600 s and 40 km give the duration text, then " / ", then
                        // the distance text. If neither is positive, the line is hidden.
                        if (duration > 0) {
                            sDuration = Utils.getDuration( duration  );
                        }

                        if (distance > 0) {

                            if (!TextUtils.isEmpty(sDuration)) {
                                sDuration += " / ";
                            }

                            sDuration += Utils.getDistance(distance);
                        }

                        if (!TextUtils.isEmpty(sDuration)) {
                            mtvContext1_training.setText(sDuration);
                            mtvContext1_training.setVisibility(View.VISIBLE);
                        } else {
                            mtvContext1_training.setVisibility(View.GONE);
                        }

                        // A value of -1 marks a missing TSS or IF. TSS is rounded to one decimal
                        // and IF to two: 85.26 gives round(852.6) = 853, then 85.3; 0.8149 gives
                        // round(81.49) = 81, then 0.81; the line reads "85.3/0.81".
                        if (plan.getTSS() != -1 && plan.getIF() != -1) {

                            float tmp1 = (float) Math.round(plan.getTSS() * 10);
                            tmp1 = (float) (tmp1 / 10);
                            float tmp2 = (float) Math.round(plan.getIF() * 100);
                            tmp2 = (float) (tmp2 / 100);
                            String s2 = tmp1 + "/" + tmp2;

                            mtvContext2_training.setText(s2);
                            mtvContext2_training.setVisibility(View.VISIBLE);
                        } else {
                            mtvContext2_training.setVisibility(View.GONE);
                        }

                    }

                } else if (intentBundle.containsKey("_id") && intentBundle.containsKey("_type")) {


                    String sRoute_id = intentBundle.getString("_id");
                    String sRyte_type = intentBundle.getString("_type");
                    String sTitle = intentBundle.getString("Name", "");
                    String sfileUrl = intentBundle.getString("FilePath", null);

                    Log.d(TAG, " Route_id=" + sRoute_id);

                    mEvent = new Event(null, Event.EventType.route);
                    mEvent.setContent_id(sRoute_id);
                    mEvent.setContent(sTitle);
                    mfilePath = sfileUrl;
                    // Routes always use the default length, replacing any duration left over from
                    // an earlier plan pick.
                    duration_sec = default_sec;

                    mlayoutInfo_training.setVisibility(View.GONE);
                    mlayoutInfo_route.setVisibility(View.VISIBLE);

                    // If the route is not found, its distance and ascent text stay unchanged.
                    MyRoute myRoute = DataBaseUtils.readMyRoute(CreateEventActivity.this, sRoute_id, sRyte_type);

                    if (myRoute != null) {

                        mtvContext1_route.setText( Utils.getDistance( myRoute.getDistance() ) );

                        double elevation = myRoute.getAscent();

                        String sElevation = "";

                        // An ascent of zero or less is shown as N/A.
                        if (elevation > 0) {
                            sElevation += Utils.getDistance_m(elevation);
                        } else {
                            sElevation += "N/A";
                        }

                        mtvContext2_route.setText(sElevation);

                    }

                }


                // Start at least 10 minutes from now, rounded up to the next 5-minute mark
                mCalendarStart = Calendar.getInstance();
                mCalendarStart.add(Calendar.MINUTE, 10);
                mCalendarStart.set(Calendar.SECOND, 0);
                mCalendarStart.set(Calendar.MILLISECOND, 0);

                int minute = mCalendarStart.get(Calendar.MINUTE);

                // Example: at 14:32:40, adding 10 minutes gives 14:42:40, and clearing seconds
                // gives 14:42. Then 42 % 5 = 2, so 3 minutes are added, giving 14:45. A minute
                // already on a multiple of 5 still gets a full 5 added, so 14:40 becomes 14:45.
                int resMinute = 5 - minute%5;
                mCalendarStart.add(Calendar.MINUTE, resMinute);

                // The end copies the start and adds duration_sec; 14:45 plus the 18000 s default
                // gives 19:45.
                mCalendarEnd = Calendar.getInstance();
                mCalendarEnd.setTime( mCalendarStart.getTime());
                mCalendarEnd.add(Calendar.SECOND, duration_sec);

                setDetail();

                return;
            }

            // Reached for a cancelled or unexpected reply; the screen closes only if no content
            // was picked before.
            exit();
        }
    }

    /**
     * Leaves only when no content has been chosen. Once an event exists, dismissing the picker
     * keeps the current event.
     */
    private void exit() {

        if (mEvent == null) {
            onBackPressed();
        }
    }

    /**
     * DatePicker months are zero-based, as Calendar.MONTH is, so the value is stored without
     * adjustment. The same calendar is then handed to the time picker to finish the edit.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        Calendar calendar;
        if (mDatePickerView == mtvStartDate) {
            calendar = mCalendarStart;
        } else {
            calendar = mCalendarEnd;
        }

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        TimePickerFragment fragment = new TimePickerFragment(calendar);
        fragment.show(getSupportFragmentManager(), "TimePicker");

    }

    /**
     * Seconds and milliseconds are cleared so that saved times fall on whole minutes.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int min) {

        Calendar calendar;
        if (mDatePickerView == mtvStartDate) {
            calendar = mCalendarStart;
        } else {
            calendar = mCalendarEnd;
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Changing the start recomputes the end from duration_sec, discarding any end set by hand;
        // changing the end leaves the start untouched.
        if (mDatePickerView == mtvStartDate) {
            mCalendarEnd = Calendar.getInstance();
            mCalendarEnd.setTime( mCalendarStart.getTime());
            mCalendarEnd.add(Calendar.SECOND, duration_sec);
        }

        setDate();
    }

    /**
     * On connect it stores the service and registers the listener that finishes a save; the
     * listener is removed in uninit.
     */
    private ServiceConnection mConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {

            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            mbBindService = true;

            Log.d(TAG, "LocalService onServiceConnected");

            mService.setCreateEventListener( new LocalService.CreateEventListener() {

                @Override
                public void onResult(boolean isSuccess, String createEventId) {

                    Log.d(TAG, "CreateEvent onResult: " + createEventId + "(" + Boolean.toString(isSuccess) + ")" );

                    showProgress(false);

                    Event event = DataBaseUtils.readEvent(MainApplication.mContext, createEventId);

                    Intent intent = new Intent( MainApplication.mContext, EventDetailActivity.class );

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Event", event);
                    intent.putExtras(bundle);

                    startActivity( intent );


                    onBackPressed();

                }

            });

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag stops onSave from calling the service, and makes uninit skip
            // unregistering the listener.
            mbBindService = false;
        }


    };

    /**
     * Fills the content label and a default name, then the dates. The name is the content title,
     * prefixed with the R.string.whos text formatted with the stored nickname when one is present
     * in the PartyDetail preferences.
     */
    private void setDetail() {

        if (mEvent == null) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);

        String sowner = "";
        try {
            String nickName = sharedPreferences.getString("Belleria_NickName", null);
            if (!TextUtils.isEmpty(nickName)) {
                sowner = getString(R.string.whos, nickName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setCompoundDrawables draws with the drawable's current bounds, so they are set to the
        // intrinsic size first.
        Drawable drawableRight = getDrawable(R.drawable.btn_navi_06);
        int actualHeight = drawableRight.getIntrinsicHeight();
        int actualWidth = drawableRight.getIntrinsicWidth();
        drawableRight.setBounds(0, 0, actualWidth, actualHeight);
        mtvContent.setCompoundDrawables(null, null, drawableRight, null);
        mtvContent.setCompoundDrawablePadding(10);

        mtvContent.setText( mEvent.getContent() );
        metName.setText( sowner + mEvent.getContent() );

        setDate();
    }

    /**
     * Shows local times without a zone offset, unlike the pattern onSave sends.
     */
    private void setDate() {

        if (mEvent == null) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mtvStartDate.setText(sdf.format(mCalendarStart.getTime()));
        mtvEndDate.setText(sdf.format(mCalendarEnd.getTime()));

    }


    /**
     * Adds the MyPregressFragment tag into layoutContainer only when none is present, and removes
     * it only when one exists, so repeated calls with the same flag do nothing. The removal uses
     * commitAllowingStateLoss, so it does not throw after the state has been saved; the add uses
     * commit, which would.
     */
    public void showProgress(boolean isShow) {

        Loog.d(TAG, "showProgress~" + String.valueOf(isShow));

        Fragment f = getSupportFragmentManager().findFragmentByTag(MyPregressFragment.TAG);
        if (f == null) {
            if (isShow) {
                f = new MyPregressFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layoutContainer, f, MyPregressFragment.TAG).commit();
            }
        } else {
            if (isShow == false) {
                getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }
    }

    //for route
    private TextView mtvContext1_route;
    /**
     * Text views in the route panel for distance and ascent, filled in onActivityResult.
     */
    private TextView mtvContext2_route;

}
