/*
 * Runs a home dashboard with four parts: a looping pager of summary cards, a grid of shortcuts, a
 * one-week calendar with markers, and a list of the items on the selected day. The views are found
 * in onViewCreated, and onActivityCreated then wires the listeners and calls init. init binds
 * LocalService, fills every part and sizes the sliding panel. Each service callback posts message
 * 0 to mHandler, which rebuilds the week markers, the selected day's list and the cards.
 * onDestroyView unbinds the service. A trainer connection listener lives from attach to detach and
 * swaps the toolbar icon.
 */
package com.belleria.workoutplus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.adapter.BoardLoopAdapter;
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.adapter.FuncAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.CalendarItem;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Profile;
import com.belleria.workoutplus.data.RangeItem;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.ScanTrainerActivity;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.record.ChallengeRecordActivity;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.ride.WorkoutListFragment;
import com.belleria.workoutplus.ride.browser.BrowserActivity;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.summary.RangeDetailActivity;
import com.belleria.workoutplus.summary.SportFragment;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the item click and long-click listener for the day list (mlistView), so the two
 * overrides below only ever see rows from mAdapter.
 */
public class MyFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public static final String TAG = MyFragment.class.getSimpleName();
    //variables
    private ArrayList<Object> mboardlist = new ArrayList<>();
    /**
     * Titles for the shortcut grid. The grid click handler matches on these title strings, so the
     * order here only changes the layout, not the actions.
     */
    private List<String> mlistFunc = new ArrayList<>();

    /**
     * Backs mAdapter; created in init and refilled by selectCalendar with the selected day's
     * records, plans and events.
     */
    private ArrayList<Object> mlist;
    private CalendarItemAdapter mAdapter;
    //widget
    SlidingUpPanelLayout slidingUpPanelLayout;
    private RollPagerView mRollPagerView;
    private BoardLoopAdapter mBoardLoopAdapter;
    private GridView mGridFunc;
    private FuncAdapter mFuncAdapter;
    private ListView mlistView;
    private CalendarView mCalendarView;

    /**
     * Week markers keyed by the yyyyMMdd string of each item's start time. refreshWeekData clears
     * and rebuilds the map, then hands it to mCalendarView.
     */
    private Map<String, Calendar> mapSchemeDates = new HashMap<>();

    public static MyFragment newInstance() {
        MyFragment fragment = new MyFragment();
        return fragment;
    }

    /**
     * Rebuilds the toolbar on every resume, so a change in login state or profile FTP made on
     * another screen shows when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        initToolbar();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    public MyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu would not be called, and the trainer status icon
        // would never be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findContentView calls getView(), which only returns the layout after onCreateView has
        // returned, so the lookup has to happen here.
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, but its views are rebuilt each
        // time. Fields such as mlistFunc keep their old contents, which is why init clears lists
        // before filling them.
        setRetainInstance(true);

        // Listeners are attached before init fills the adapters. The page listener reads
        // mBoardLoopAdapter, which exists once init has set it on the pager.
        setViewListener();

        init();
    }

    private void findContentView(){
        slidingUpPanelLayout = (SlidingUpPanelLayout)getView().findViewById(R.id.sliding_layout);
        // Collapsed panel height derived from the screen metrics; see getSlidingUpPanelHeight for
        // how it is computed.
        int height_slidingpanel = getSlidingUpPanelHeight(getActivity());
        slidingUpPanelLayout.setPanelHeight(height_slidingpanel);

        mRollPagerView = (RollPagerView)getView().findViewById(R.id.rollPagerView);
        mGridFunc = (GridView)getView().findViewById(R.id.gridFunc);
        mlistView = (ListView)getView().findViewById(R.id.list);
        mCalendarView = (CalendarView) getView().findViewById(R.id.calendarView);
    }

    SlidingUpPanelLayout.PanelState mPanelState;
    private void setViewListener(){
        //mRollPagerView
        mRollPagerView.setOnItemClickListener(mRollPagerViewListener);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                View index_Board = getView().findViewById(R.id.index_Board);
                // The looping pager reports a virtual position, and the modulo maps it back to an
                // index in the board list. For example, with 4 real cards, current item 9 gives
                // index 1.
                int position_Mode = (mRollPagerView.getViewPager().getCurrentItem() % mBoardLoopAdapter.getRealCount());
                TextView title = (TextView) index_Board.findViewById(R.id.title);

                title.setText(mBoardLoopAdapter.getItemTypeName(position_Mode));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        mRollPagerView.getViewPager().addOnPageChangeListener(pageChangeListener);

        //mGridFunc: swallow move events so the grid does not scroll
        mGridFunc.setOnTouchListener(new AdapterView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Any other action returns false, so taps still reach the grid's item click
                // listener.
                if (ev.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
                else
                    return false;
            }
        });

        mGridFunc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches by comparing the tapped title with the localized resource strings. A
                // title that matches none of them does nothing.
                String itemTitle = mFuncAdapter.getItem(position);

                if (itemTitle.contentEquals(getString(R.string.favorite_training))
                    || itemTitle.contentEquals(getString(R.string.favorite_route_simulation))) {
                    // Both favorite tiles open the same list screen; the "title" extra is how that
                    // screen can tell them apart.
                    Intent intent = new Intent(getActivity(), WorkoutListActivity.class);
                    intent.putExtra("title", itemTitle);
                    startActivity(intent);
                }
                else if (itemTitle.contentEquals(getString(R.string.title_FreeRide))) {
                    Intent intent = new Intent(getActivity(), GoActivity.class);
                    intent.putExtra("DashboardFreeRideMode", "ERG");
                    startActivity(intent);
                }
                else if (itemTitle.contentEquals(getString(R.string.challenge))) {
                    startActivity(new Intent(getActivity(), ChallengeRecordActivity.class));
                }
                else if (itemTitle.contentEquals(getString(R.string.import_workout))) {
                    startActivity(new Intent(getActivity(), BrowserActivity.class));
                }
            }
        });

        //mlistView
        mlistView.setOnItemClickListener(this);
        mlistView.setOnItemLongClickListener(this);

        //mCalendarView
        mCalendarView.setOnCalendarSelectListener(mOnCalendarSelectListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninit();
    }

    private void init(){
        //bind service
        Intent service = new Intent(getActivity(), LocalService.class);
        getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);

        mPanelState = slidingUpPanelLayout.getPanelState();

        //mRollPagerView
        View index_Board = getView().findViewById(R.id.index_Board);
        ImageButton imgBtnRight = (ImageButton) index_Board.findViewById(R.id.imgbtnRight);
        // The card header's right-hand button is hidden here, while the calendar header below
        // shows its arrow.
        imgBtnRight.setVisibility(View.GONE);

        // The adapter wraps mboardlist while it may still be empty; refreshBoardList then fills
        // that list and notifies the adapter.
        mBoardLoopAdapter = new BoardLoopAdapter(mRollPagerView, getActivity(), mboardlist);
        refreshBoardList();
        int normalTextColor = Color.parseColor("#dbe7f0");
        int focusedTextColor = Color.parseColor("#29363e");
        mRollPagerView.setHintView(new ColorPointHintView(getActivity(), normalTextColor, focusedTextColor));
        mRollPagerView.setAdapter(mBoardLoopAdapter);
        mRollPagerView.pause();

        // Same virtual-to-real position mapping as onPageSelected, used here to set the header
        // title for the first card shown.
        int position_Mode = (mRollPagerView.getViewPager().getCurrentItem() % mBoardLoopAdapter.getRealCount());
        TextView title = (TextView) index_Board.findViewById(R.id.title);
        title.setText(mBoardLoopAdapter.getItemTypeName(position_Mode));

        //init mGridFunc
        mlistFunc.clear();
        mlistFunc.add(getString(R.string.favorite_training));
        mlistFunc.add(getString(R.string.favorite_route_simulation));
        mlistFunc.add(getString(R.string.title_FreeRide));
        mlistFunc.add(getString(R.string.challenge));
        mlistFunc.add(getString(R.string.import_workout));

        mFuncAdapter = new FuncAdapter(getActivity(), mlistFunc);
        mGridFunc.setAdapter(mFuncAdapter);


        //refresh slidingUp panel height when viewHide layout drawn completed.
        final LinearLayout viewHide = (LinearLayout) getView().findViewById(R.id.viewHide);
        // Two nested one-shot listeners: first wait until viewHide has a measured height, then
        // until dragView has one. Each removes itself on its first call, so the resize runs once
        // per init.
        viewHide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewHide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int height_viewHideLayout = viewHide.getHeight();
                Log.d(TAG, "viewHide onGlobalLayout ~ " + height_viewHideLayout);

                final LinearLayout dragView = (LinearLayout) getView().findViewById(R.id.dragView);
                dragView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        dragView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height_dragView = dragView.getHeight();
                        Log.d(TAG, "dragView onGlobalLayout ~ " + height_dragView);
                        // dragView gets its own measured height plus viewHide's. For example, 800
                        // px for dragView and 300 px for viewHide set lp.height to 1100.
                        int sliding_up_panel_height = height_dragView + height_viewHideLayout;
                        SlidingUpPanelLayout.LayoutParams lp = (SlidingUpPanelLayout.LayoutParams) dragView.getLayoutParams();
                        lp.height = (int) (sliding_up_panel_height);
                        Log.d(TAG, "lp.height ~ " + lp.height);

                        dragView.setLayoutParams(lp);
                    }
                });
            }
        });

        //mCalendarView
        View index_Calendar = getView().findViewById(R.id.index_Calendar);
        LinearLayout layout = (LinearLayout) index_Calendar.findViewById(R.id.layout);
        LinearLayout.LayoutParams indexParam = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // Forces the calendar header row to the shared index row height from dimens.
        indexParam.height = (int) (getActivity().getResources().getDimension(R.dimen.index_rowheight));
        layout.setLayoutParams(indexParam);
        ImageButton imgbtnRight = (ImageButton) index_Calendar.findViewById(R.id.imgbtnRight);
        imgbtnRight.setImageResource(R.drawable.btn_rightarrow_selector2);
        TextView title2 = (TextView) index_Calendar.findViewById(R.id.title);
        title2.setText(R.string.index_Calendar_title);
        index_Calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), CalendarActivity.class));
            }
        });
        // Index 0 of the current week's calendars is the week's first day, and refreshWeekData
        // builds a seven-day range from it.
        refreshWeekData(mCalendarView.getCurrentWeekCalendars().get(0));


        //mlist
        mlist = new ArrayList<Object>();
        View layoutEmpty = getView().findViewById(R.id.layoutEmpty);
        TextView tvMsg = (TextView) layoutEmpty.findViewById(R.id.tvMsg);
        ImageView ivImg = (ImageView) layoutEmpty.findViewById(R.id.ivImg);
        tvMsg.setVisibility(View.VISIBLE);
        tvMsg.setText(R.string.hint_no_data);
        ivImg.setVisibility(View.GONE);
        // Whenever mlist is empty the list shows this view with the no-data message and no image.
        mlistView.setEmptyView(layoutEmpty);

        mAdapter = new CalendarItemAdapter(getActivity(), mlist);
        mlistView.setAdapter(mAdapter);

        Calendar selectedCalendar = mCalendarView.getSelectedCalendar();
        // Runs after refreshWeekData has handed the week's markers to the view. It then fills the
        // list for whichever day is currently selected.
        selectCalendar(selectedCalendar);
    }

    /**
     * Only acts when hosted by MainActivity. When the fixed-name party record is logged in, the
     * nickname and head URL are read from the "PartyDetail" preferences; otherwise both are passed
     * as null. Both branches show the profile's FTP on the right.
     */
    private void initToolbar(){
        if(getActivity() instanceof MainActivity) {
            PartyData party = DataBaseUtils.queryParty_name(getActivity(), "Belleria");

            if(party!=null && party.isLoginStatus() == true){
                SharedPreferences sPartyDetail = getActivity().getSharedPreferences("PartyDetail", 0);
                String nickname = sPartyDetail.getString("Belleria_NickName", null);
                String headURI = sPartyDetail.getString("Belleria_HeadURL", null);
                Profile profile = ProfileActivity.getProfile(getActivity());
                String rightTitle = getString(R.string.profile_ftp)+ ":" + profile.ftp;

                ((MainActivity)getActivity()).setToolbar(nickname, rightTitle, headURI);
            }
            else {
                Profile profile = ProfileActivity.getProfile(getActivity());
                String rightTitle = getString(R.string.profile_ftp)+ ":" + profile.ftp;

                ((MainActivity)getActivity()).setToolbar(null, rightTitle, null);
            }
        }
    }

    /**
     * The position indexes mboardlist. Plans and routes go to the shared detail screen, records
     * and ranges to their own screens, and any other type is ignored.
     */
    private OnItemClickListener mRollPagerViewListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Object data = mboardlist.get(position);
            if(data instanceof MyRoute || data instanceof Plan) {
                WorkoutListFragment.gotoDetailActivity(getActivity(), data);
            }
            else if (data instanceof RecordData) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("MyData",(RecordData)data);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), RecordDetailActivity.class);
                startActivity(intent);
            }
            else if (data instanceof RangeItem) {
                RangeItem rangeItem = (RangeItem)data;

                Intent intent = new Intent(getActivity(), RangeDetailActivity.class);
                intent.putExtra("RangeItem", rangeItem);
                startActivity(intent);
            }
        }
    };

    /**
     * Builds the cards in a fixed order: the last record if one exists, this week's range, this
     * month's range, the first shown plan, then the first shown route. The two ranges are always
     * added, so there are between 2 and 5 cards. The list is built in a temporary list first and
     * then swapped into mboardlist.
     */
    private void refreshBoardList(){
        ArrayList<Object> list = new ArrayList<>();

        //Record
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        RecordData recordData = databaseHelper.queryLastRecord();
        if(recordData != null) {
            list.add(recordData);
        }

        //Range
        RangeItem range_Weekly = new RangeItem();
        range_Weekly.type = RangeItem.RangeType.Week;
        range_Weekly.startDate = SportFragment.getWeekStartDate();
        range_Weekly.endDate = SportFragment.getWeekEndDate();
        // readRange fills the range item's figures for the start and end dates set just above.
        SportFragment.readRange(getActivity(), range_Weekly);
        list.add(range_Weekly);

        RangeItem range_Monthly = new RangeItem();
        range_Monthly.type = RangeItem.RangeType.Month;
        range_Monthly.startDate = SportFragment.getMonthStartDate();
        range_Monthly.endDate = SportFragment.getMonthEndDate();
        SportFragment.readRange(getActivity(), range_Monthly);
        list.add(range_Monthly);

        //Workout
        String selection = "_isShow=1";
        // Only plans with _isShow=1 are read, with "1" as the last argument, and just the first
        // element is used. An empty result adds no card.
        List<Plan> workoutList = DataBaseUtils.queryAllData(getActivity(), selection, null, String.valueOf(1));
        if(workoutList.isEmpty() == false) {
            Plan plan_workout = workoutList.get(0);
            list.add(plan_workout);
        }

        //SimulalatedRoute
        List<MyRoute> simualations = DataBaseUtils.readMyRoute(getActivity(), selection, null, String.valueOf(1));
        if(simualations.isEmpty() == false) {
            MyRoute route_simulation = simualations.get(0);
            list.add(route_simulation);
        }

        mboardlist.clear();
        mboardlist.addAll(list);
        mBoardLoopAdapter.notifyDataSetChanged();
    }

    /**
     * Turns each marker on the selected day back into the object it carries. The type is compared
     * with CalendarFragment.ItemType ordinals, the same values insertSchemeDate writes, so each
     * object is cast to the type it was stored as. A day without markers empties the list.
     */
    private void selectCalendar(Calendar calendar){
        List<Object> list = new ArrayList<>();
        if(calendar.hasScheme()){
            List<Calendar.Scheme> schemeList = calendar.getSchemes();
            for(Calendar.Scheme scheme : schemeList){
                if(scheme.getType() == CalendarFragment.ItemType.Record.ordinal())
                    list.add((RecordData)scheme.getObj());

                if(scheme.getType() == CalendarFragment.ItemType.Plan.ordinal())
                    list.add((Plan)scheme.getObj());

                if(scheme.getType() == CalendarFragment.ItemType.Event.ordinal())
                    list.add((Event)scheme.getObj());
            }
        }

        mlist.clear();
        mlist.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    private CalendarView.OnCalendarSelectListener mOnCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarOutOfRange(Calendar calendar) {
            Log.d(TAG, "onCalendarOutOfRange");
        }

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            Log.d(TAG, "onCalendarSelect: "
                    + " -- " + calendar.getYear()
                    + "  --  " + calendar.getMonth()
                    + "  -- " + calendar.getDay()
                    + "  --  " + isClick
                    + "  --   " + calendar.getScheme()
            );

            // Every selection refills the list from that day's markers, whether or not the user
            // clicked.
            selectCalendar(calendar);
        }
    };

    /**
     * Computes the millisecond range of one week from the view's first day, loads records, plans
     * and events inside it, and replaces the view's markers.
     */
    private void refreshWeekData(Calendar firstCalendar) {
        java.util.Calendar firstDateForWeek = java.util.Calendar.getInstance();
        firstDateForWeek.set(java.util.Calendar.YEAR, firstCalendar.getYear());
        // CalendarView months start at 1 and java.util.Calendar months start at 0. So a view month
        // of 3 becomes 2, which java.util.Calendar reads as March.
        firstDateForWeek.set(java.util.Calendar.MONTH, firstCalendar.getMonth() - 1);
        firstDateForWeek.set(java.util.Calendar.DATE, firstCalendar.getDay());
        firstDateForWeek.set(java.util.Calendar.HOUR_OF_DAY, 0);
        firstDateForWeek.set(java.util.Calendar.MINUTE, 0);
        firstDateForWeek.set(java.util.Calendar.SECOND, 0);
        firstDateForWeek.set(java.util.Calendar.MILLISECOND, 0);

        long startDate = firstDateForWeek.getTimeInMillis();

        // The end is the seventh day at 23:59:59.999, so a week starting on day D at 00:00 runs
        // through day D+6. Both bounds use the device's default time zone.
        firstDateForWeek.add(java.util.Calendar.DAY_OF_MONTH, 6);
        firstDateForWeek.set(java.util.Calendar.HOUR_OF_DAY, 23);
        firstDateForWeek.set(java.util.Calendar.MINUTE, 59);
        firstDateForWeek.set(java.util.Calendar.SECOND, 59);
        firstDateForWeek.set(java.util.Calendar.MILLISECOND, 999);

        long endDate = firstDateForWeek.getTimeInMillis();

        // Cleared so that markers from a previous week or a deleted item do not survive. Records
        // are inserted before plans and events, so on each day the record markers come first.
        mapSchemeDates.clear();

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        List<RecordData> recordList = databaseHelper.readSummaryRecordDataForDate(startDate, endDate);
        insertSchemeDate(recordList);

        //read Plan, Event
        List<Object> planList = getList(getActivity(), startDate, endDate);
        insertSchemeDate(planList);

        mCalendarView.setSchemeDate(mapSchemeDates);
    }

    /**
     * Selects calendar rows that lie fully inside the range, so an item that starts before
     * dateStart or ends after dateEnd is left out. Type 1 rows are looked up as shown plans and
     * type 2 rows as events; other types are skipped.
     */
    public static List<Object> getList(Context context, long dateStart, long dateEnd) {
        List<Object> list = new ArrayList<>();
        String selection = "_startTime>=? AND _endTime<=?";
        String[] selectionArgs = new String[] {String.valueOf(dateStart), String.valueOf(dateEnd)};
        List<CalendarItem> calendarItemList = DataBaseUtils.queryCalendarItem(context, selection, selectionArgs);
        for (CalendarItem item : calendarItemList) {
            // type 1: plan, type 2: event
            if (item.type == 1) {
                Plan workTolist = null;
                try {
                    // Parsing and re-formatting normalizes the id, so "007" is queried as "7". A
                    // parse failure or an empty result throws, the trace is printed, and that row
                    // is skipped.
                    List<Plan> workoutList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _id=?", new String[]{String.valueOf(Long.parseLong(item.id))});
                    workTolist = workoutList.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (workTolist != null)
                    list.add(workTolist);
            } else if (item.type == 2) {
                Event event = null;
                try {
                    // A failed read is printed and the row skipped; a null event is also not
                    // added.
                    event = DataBaseUtils.readEvent(context, item.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (event != null)
                    list.add(event);
            }
        }
        return list;
    }


    /**
     * Groups objects into one Calendar per day in mapSchemeDates, each tagged with a typed marker
     * carrying the object. An object that is none of the three types keeps the current time and
     * gets no type set.
     */
    private void insertSchemeDate(List<?> list) {
        for(Object data : list) {
            java.util.Calendar date = java.util.Calendar.getInstance();

            boolean isRecordData = data instanceof RecordData;
            if(isRecordData)
                date.setTime(((RecordData)data).startTime);

            boolean isPlan = data instanceof Plan;
            if(isPlan)
                date.setTime(new Date(((Plan)data).getStartTimeInMillis()));

            boolean isEvent = data instanceof Event;
            if(isEvent)
                date.setTime(new Date(((Event)data).getStart_DATETIMEInMillis()));

            int year = date.get(java.util.Calendar.YEAR);
            int month = date.get(java.util.Calendar.MONTH);
            int day = date.get(java.util.Calendar.DATE);

            // Day key for merging: two records that start on the same day produce one map entry
            // holding two markers.
            String dateString = Utils.getDateTime("yyyyMMdd", date.getTimeInMillis());

            Calendar.Scheme scheme = new Calendar.Scheme();

            if(isRecordData)
                scheme.setType(CalendarFragment.ItemType.Record.ordinal());

            if(isPlan)
                scheme.setType(CalendarFragment.ItemType.Plan.ordinal());

            if(isEvent)
                scheme.setType(CalendarFragment.ItemType.Event.ordinal());

            scheme.setObj(data);

            // An existing day gets another marker; otherwise a new Calendar is created for that
            // day and stored.
            if(mapSchemeDates.containsKey(dateString)) {
                mapSchemeDates.get(dateString).addScheme(scheme);
            }
            else {
                Calendar calendar = new Calendar();
                calendar.setYear(year);
                calendar.setMonth(month);
                calendar.setDay(day);
                calendar.addScheme(scheme);

                mapSchemeDates.put(dateString, calendar);
            }
        }
    }

    /**
     * Unregisters the service listeners only while connected, always unbinds, and drops any
     * pending message 0. Removing the message keeps a queued refresh from running against views
     * that are going away.
     */
    private void uninit(){
        if(mbBindService) {
            mService.unRegisterFitCreatedListener();
            mService.unRegisterRefreshListener();
            mbBindService = false;
        }
        getActivity().unbindService(mConnection);
        mHandler.removeMessages(0);
        Log.d(TAG, "LocalService unbindService");
    }

    private LocalService mService;
    private boolean mbBindService = false;
    /**
     * Each of the four service callbacks posts the same message 0, so any change to records,
     * plans, routes or files leads to one full refresh.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes LocalService returns its LocalBinder from onBind.
            LocalService.LocalBinder binder = (LocalService.LocalBinder)iBinder;
            mService = binder.getService();
            mbBindService = true;
            Log.d(TAG, "LocalService onServiceConnected");

            //register
            mService.setFitCreatedListener(new LocalService.FitCreatedListener() {
                @Override
                public void onFitCreated() {
                    mHandler.sendEmptyMessage(0);
                }
            });

            mService.setRefreshListener(new LocalService.RefreshListener() {
                @Override
                public void onRefreshRoute() {
                    mHandler.sendEmptyMessage(0);
                }

                @Override
                public void onRefreshPlan() {
                    mHandler.sendEmptyMessage(0);
                }

                @Override
                public void onRefreshRecord() {
                    mHandler.sendEmptyMessage(0);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag keeps uninit from unregistering listeners on a service that is
            // already gone. mService itself keeps its last value.
            mbBindService = false;
        }
    };

    /**
     * Handler() binds to the looper of the thread that builds the fragment, and each message 0 is
     * handled there. A refresh rebuilds the week markers first, then the selected day's list, then
     * the cards.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                refreshWeekData(mCalendarView.getCurrentWeekCalendars().get(0));
                Calendar selectedCalendar = mCalendarView.getSelectedCalendar();
                selectCalendar(selectedCalendar);

                refreshBoardList();
            }
        }
    };

    /**
     * Separate from CalendarFragment.ItemType, which is the enum selectCalendar and
     * insertSchemeDate use for marker types.
     */
    public enum ItemType {
        Record,
        Plan,
        Activity
    }

    //implement onItemClick
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Plans and events open the shared detail screen. Records are passed as a Serializable
        // under "MyData", the same key the card click uses.
        Object data = mAdapter.getItem(i);

        if(data instanceof Plan){
            Plan note_detail = (Plan)data;
            WorkoutListFragment.gotoDetailActivity(getActivity(), note_detail);
        }
        else if(data instanceof Event){
            Event event = (Event)data;
            WorkoutListFragment.gotoDetailActivity(getActivity(), event);
        }
        else if(data instanceof RecordData){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MyData",(RecordData)data);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), RecordDetailActivity.class);

            startActivity(intent);
        }
    }

    //implement OnItemLongClickListener
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Events return false, so they get no dialog and the long press is not consumed. Plans and
        // records get a confirm dialog, and returning true keeps the normal click from also
        // firing.
        final Object data = mAdapter.getItem(i);
        if (data instanceof Event)
            return false;

        MyDialogFragment.TwoBtnDialogCallback dialogCallback_del = new MyDialogFragment.TwoBtnDialogCallback() {
            @Override
            public void clickPositiveButton() {
                // A plan is hidden rather than deleted; a result of -1 is treated as failure and
                // skips the refresh. On success the service refresh returns here through mHandler.
                if(data instanceof Plan) {
                    Plan plan = (Plan)data;
                    Long hideResult = DataBaseUtils.hideData(getActivity(), plan.getId(), plan.getType());
                    if(hideResult != -1){
                        if(mService != null)
                            mService.refreshPlan();
                    }
                }
                else if(data instanceof RecordData) {
                    RecordData recordData = (RecordData)data;

                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // Deletes the record's track by trackID, then asks the service to refresh,
                    // which comes back here as message 0.
                    databaseHelper.deleteTrack(recordData.trackID);

                    if(mService != null)
                        mService.refreshRecord();
                }
            }

            @Override
            public void clickNegativeButton() {

            }
        };

        final HashMap<String, String> params = new HashMap<>();
        // Dialog strings come from MainApplication.mContext rather than the fragment's own
        // context.
        params.put("title_text", MainApplication.mContext.getString(R.string.prompt));
        params.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
        params.put("neg_btn_text", MainApplication.mContext.getString(R.string.cancel));
        params.put("msg_text", MainApplication.mContext.getString(R.string.del) + "?");

        MyDialogFragment dialog = new MyDialogFragment(dialogCallback_del, params);
        dialog.show(getFragmentManager(), "Delete");

        return true;
    }

    //Trainer icon on toolbar right
    private MenuItem mTrainerConnectionStateIcon;
    private BLEGateway.ConnectionStateListener mTrainerConnectionStateListener;

    @Override
    public void onAttach(Context context) {
        // Registered before super.onAttach, and removed again in onDetach, so state changes are
        // tracked while the fragment is attached.
        setupTrainerConnectionStateListener();
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        BLEGateway.unregisterTrainerConnectionStateListener(mTrainerConnectionStateListener);
        super.onDetach();
    }

    private void setupTrainerConnectionStateListener() {
        mTrainerConnectionStateListener = new BLEGateway.ConnectionStateListener() {
            @Override
            public void onConnected() {
                // The callback touches a menu item, so the icon change is posted to the UI thread.
                // The null check covers the time before onCreateOptionsMenu has run.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTrainerConnectionStateIcon != null) {
                            mTrainerConnectionStateIcon.setIcon(R.drawable.btn_navi_noza_01);
                        }
                    }
                });
            }

            @Override
            public void onDisconnected() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTrainerConnectionStateIcon != null) {
                            mTrainerConnectionStateIcon.setIcon(R.drawable.btn_navi_noza_02);
                        }
                    }
                });
            }
        };

        BLEGateway.registerTrainerConnectionStateListener(mTrainerConnectionStateListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_my, menu);

        mTrainerConnectionStateIcon = menu.findItem(R.id.action_trainer_status);
        // Sets the icon from the current connection state, since the listener only reports later
        // changes.
        mTrainerConnectionStateIcon.setIcon(BLEGateway.IsTrainerConnected() ? R.drawable.btn_navi_noza_01 : R.drawable.btn_navi_noza_02);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the trainer scan screen, but still returns the superclass result rather than true.
        if (item.getItemId() == R.id.action_trainer_status) {
            Intent intent = new Intent(getActivity(), ScanTrainerActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the theme's actionBarSize attribute in pixels, falling back to 0 if it is not set. The
     * TypedArray is recycled after the single read.
     */
    public static int getActionBarSize(Context context) {
        int[] actionBarSizeAttr = new int[] { android.R.attr.actionBarSize };
        int indexOfAttrActionBarSize = 0;
        TypedArray a = context.getTheme().obtainStyledAttributes(actionBarSizeAttr);
        int actionBarSize = (int) a.getDimension(indexOfAttrActionBarSize, 0);
        a.recycle();

        return actionBarSize;
    }


    /**
     * Gives the height left once the status bar, action bar, main menu and card pager are taken
     * from the screen height. For example, 1920 − 63 − 147 − 150 − 540 = 1020 px.
     */
    public static int getSlidingUpPanelHeight(Activity activity){
        // The status bar height is looked up by name among the platform dimensions; an id of 0
        // means it was not found, and the height then counts as 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height","dimen", "android");

        int statusbarHeight = 0;
        if (resourceId > 0)
            statusbarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        else
            statusbarHeight = 0;

        int toolbarHeight = getActionBarSize(activity);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;


        float height_main_menu = activity.getResources().getDimension(R.dimen.main_menu_height);
        float height_ad = activity.getResources().getDimension(R.dimen.AD_rollpager_height);

        // The float sum is truncated toward zero by the int cast.
        int SlidingUpPanelHeight = (int) (screenHeight - statusbarHeight - toolbarHeight - height_main_menu - height_ad);

        return SlidingUpPanelHeight;
    }
}
