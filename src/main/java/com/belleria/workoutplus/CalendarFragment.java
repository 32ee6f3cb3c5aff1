/*
 * Shows a month calendar whose days are marked with workout records, plans and events, and a list
 * of the items on the selected day. For each visible month, refreshData reads records through
 * DatabaseHelper and plans and events through DataBaseUtils. It groups them by day into calendar
 * schemes in mapSchemeDates and hands that map to the CalendarView. Selecting a day copies that
 * day's scheme objects into mlist, which backs the list adapter. A click opens a detail screen; a
 * long click offers deletion, after which the bound LocalService is told to refresh and a handler
 * message reloads the month and reselects the day.
 */
package com.belleria.workoutplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.CalendarItem;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.belleria.workoutplus.ride.WorkoutListFragment;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	public final static String TAG = CalendarFragment.class.getSimpleName();

	private CalendarView mCalendarView;
	/**
	 * True while a bindService call has succeeded and not yet been undone; uninit checks it so
	 * that each bind is unbound at most once.
	 */
	private boolean mbBindService = false;
	/**
	 * Backing list for mAdapter, refilled in place by selectCalendar so the adapter keeps seeing
	 * the same object.
	 */
	private ArrayList<Object> mlist;
	private ListView mlistView;
	private CalendarItemAdapter mAdapter;
	/**
	 * Null until onServiceConnected and again after a disconnect, so each use checks for null
	 * first.
	 */
	private LocalService mService;

	public static  CalendarFragment newInstance()
	{
		return new CalendarFragment();
	}

	private void findContentView()
	{
		mlistView = (ListView) getView().findViewById(R.id.list);
		mCalendarView = (CalendarView) getView().findViewById(R.id.calendarView);
	}

	private void setViewListener()
	{
		mlistView.setOnItemClickListener(this);
		mlistView.setOnItemLongClickListener(this);
		mCalendarView.setOnCalendarSelectListener(mOnCalendarSelectListener);
		mCalendarView.setOnMonthChangeListener(mOnMonthChangeListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Depends on init having created mlist and mAdapter in onActivityCreated, which runs
		// before onResume. Each resume rebuilds the title and the day list from the selected day's
		// current schemes.
		selectCalendar(mCalendarView.getSelectedCalendar());

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void uninit()
	{
		// Unbinds only after a successful bind and then clears the flag, so a second call, or a
		// call with no bind, does nothing.
		if( mbBindService)
		{
			getActivity().unbindService(mConnection);
			mbBindService = false;
			Log.d(TAG, "LocalService unbindService");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calendar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findContentView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		setViewListener();
		init();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		uninit();
	}

	private void init()
	{
		Intent service = new Intent(getActivity(), LocalService.class);
		// The bind result is kept so uninit knows whether to unbind; mService itself arrives later
		// in onServiceConnected.
		mbBindService = getActivity().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		// Marks the month the calendar currently shows; refreshData does not touch mlist, so it
		// can run before the list is created below.
		refreshData(mCalendarView.getCurYear(), mCalendarView.getCurMonth());
		mlist = new ArrayList<>();
		View view = getView().findViewById(R.id.layoutEmpty);
		mlistView.setEmptyView(view);
		mAdapter = new CalendarItemAdapter(getActivity(), mlist);
		mlistView.setAdapter(mAdapter);
	}

	private CalendarView.OnCalendarSelectListener mOnCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
		@Override
		public void onCalendarOutOfRange(Calendar calendar) {
			Log.d(TAG, "onCalendarOutOfRange");
		}

		@Override
		public void onCalendarSelect(Calendar calendar, boolean isClick) {
			Log.d(TAG, "onCalendarSelect:  -- " + calendar.getYear() + "  --  " + calendar.getMonth() + "  -- "
					+ calendar.getDay() + "  --  " + isClick + "  --   " + calendar.getScheme());
			selectCalendar(calendar);

		}
	};


	private void selectCalendar(Calendar calendar)
	{
		// The selected day becomes the host activity's title, which CalendarActivity shows in its
		// marquee text.
		String title = Utils.getDateTime("yyyy/MM/dd", calendar.getTimeInMillis());
		getActivity().setTitle(title);
		List<Object> tempList = new ArrayList<>();
		if (calendar.hasScheme())
		{
			List<Calendar.Scheme> schemes = calendar.getSchemes();
			for (Calendar.Scheme scheme : schemes)
			{
				// Scheme types hold the ItemType ordinals written by insertSchemeDate, so each
				// stored object is cast back to the class its ordinal was assigned for.
				if (scheme.getType() == ItemType.Record.ordinal())
					tempList.add((RecordData) scheme.getObj());

				if (scheme.getType() == ItemType.Plan.ordinal())
					tempList.add((Plan) scheme.getObj());
				if(scheme.getType() == ItemType.Event.ordinal())
					tempList.add((Event)scheme.getObj());
			}
		}
		// Cleared and refilled rather than replaced, because the adapter was constructed with this
		// same list object.
		mlist.clear();
		mlist.addAll(tempList);
		mAdapter.notifyDataSetChanged();
	}


	/**
	 * Scheme types store these ordinals (Record 0, Plan 1, Event 2); insertSchemeDate writes them
	 * and selectCalendar reads them, so both rely on this order.
	 */
	public enum ItemType
	{
		Record,
		Plan,
		Event
	}

	// Calendar days with items, keyed by "yyyyMMdd"
	private Map<String, Calendar> mapSchemeDates = new HashMap<>();
	public static int getSchemeColor(ItemType itemType) {
		return  (itemType == ItemType.Record)? Color.parseColor("#1892ea") : Color.parseColor("#bb7cd5");
	}


	private CalendarView.OnMonthChangeListener mOnMonthChangeListener = new CalendarView.OnMonthChangeListener() {
		@Override
		public void onMonthChange(int year, int month) {
			Log.d(TAG, "onMonthChange:  -- " + year + "/" + month);
			// Each month change rebuilds the day marks for that month only, because refreshData
			// clears the map first.
			refreshData(year, month);
		}
	};


	private void refreshData(int year, int month)
	{
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		// The day is set to 1 before the year and month change, so that a current day such as 31
		// cannot roll the lenient calendar into the next month when the target month is shorter.
		calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
		calendar.set(java.util.Calendar.YEAR, year);
		// CalendarView months are 1-based while java.util.Calendar months are 0-based, hence
		// month-1 here and +1 in insertSchemeDate.
		calendar.set(java.util.Calendar.MONTH, month-1);
		int dayCount = calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);

		// For month 4, dayCount is 30. minDate is the 1st at 00:00:00.000, and adding 29 days
		// gives maxDate on the 30th at 23:59:59.999, so the inclusive range covers the whole month
		// in the default time zone.
		long minDate= calendar.getTimeInMillis();
		calendar.add(java.util.Calendar.DAY_OF_MONTH, dayCount-1);
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 23);
		calendar.set(java.util.Calendar.MINUTE, 59);
		calendar.set(java.util.Calendar.SECOND, 59);
		calendar.set(java.util.Calendar.MILLISECOND, 999);
		long maxDate = calendar.getTimeInMillis();


		mapSchemeDates.clear();
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

		List<RecordData> listRecordData = dbHelper.readSummaryRecordDataForDate(minDate, maxDate);
		insertSchemeDate(listRecordData);


		// Plans and events go into the same map after the records, so one day can carry schemes of
		// all three types.
		List<Object> listData = getList(getActivity(), minDate, maxDate);
		insertSchemeDate(listData);
		mCalendarView.setSchemeDate(mapSchemeDates);
	}

	/**
	 * Returns the plans and events whose calendar item lies wholly inside [startDate, endDate];
	 * the bounds are passed to the selection as strings.
	 */
	public static List<Object> getList(Context context, long startDate, long endDate)
	{
		List<CalendarItem> list = DataBaseUtils.queryCalendarItem(context, "_startTime>=? AND _endTime<=?", new String[]{String.valueOf(startDate), String.valueOf(endDate)});
		List<Object> result = new ArrayList<>();
		for (CalendarItem item : list)
		{
			// type 1: plan, type 2: event
			if (item.type == 1)
			{
				Plan plan = null;
				try
				{
					// A plan is kept only if a shown row with this id exists. A non-numeric id, an
					// empty result at get(0) or any other query failure is caught and leaves plan
					// null, so the item is skipped.
					plan = (Plan) DataBaseUtils.queryAllData(context, "_isShow=1 AND _id=?", new String[]{String.valueOf(Long.parseLong(item.id))}).get(0);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				if (plan != null)
					result.add(plan);
			} else if (item.type == 2)
			{
				Event event = null;
				try{
					// A failure while reading one event drops only that item and does not stop the
					// rest of the list.
					event = DataBaseUtils.readEvent(context, item.id);

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				if (event != null)
				{
					result.add(event);
				}
			}

		}

		return result;
	}

	/**
	 * Orders items by ascending start time; the long difference is reduced to its sign, so it is
	 * never truncated to an int.
	 */
	public static class MyComparator implements Comparator<Object>
	{

		@Override
		public int compare(Object o1, Object o2)
		{
			long value = getStartTime(o1) - getStartTime(o2);
			if(value > 0)
				return 1;
			else if(value < 0)
				return -1;
			else
				return 0;
		}

		long getStartTime(Object object)
		{
			if( object instanceof Plan )
			{
				return ((Plan) object).getStartTimeInMillis();
			}else if( object instanceof RecordData )
			{
				return ((RecordData)object).startTime.getTime();
			}

			// Any other type, Event included, counts as 0 and so sorts before every item with a
			// positive start time.
			return 0;
		}
	}

	/**
	 * Adds one scheme per item to mapSchemeDates, grouping the items by local calendar day.
	 */
	private void insertSchemeDate(List<?> list)
	{

		for(Object mData : list)
		{
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			if( mData instanceof RecordData)
				calendar.setTime(((RecordData)mData).startTime);
			if( mData instanceof Plan)
				calendar.setTime(new Date(((Plan)mData).getStartTimeInMillis()));
			if( mData instanceof Event)
				calendar.setTime(new Date(((Event)mData).getStart_DATETIMEInMillis()));


			int year = calendar.get(java.util.Calendar.YEAR);
			int month = calendar.get(java.util.Calendar.MONTH) + 1;
			int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
			// Keying by day makes all items on one day share one Calendar; for example, two
			// records on the 5th both become schemes of the entry created for the first of them.
			String strDate = Utils.getDateTime("yyyyMMdd", calendar.getTimeInMillis());
			Calendar.Scheme scheme = new Calendar.Scheme();

			if( mData instanceof RecordData)
				scheme.setType(ItemType.Record.ordinal());

			if(mData instanceof Plan)
				scheme.setType(ItemType.Plan.ordinal());

			if(mData instanceof Event)
				scheme.setType(ItemType.Event.ordinal());

			scheme.setObj(mData);

			if(mapSchemeDates.containsKey(strDate))
			{
				mapSchemeDates.get(strDate).addScheme(scheme);
			}else
			{
				Calendar LiCalendar = new Calendar();
				LiCalendar.setYear(year);
				LiCalendar.setMonth(month);
				LiCalendar.setDay(day);
				LiCalendar.addScheme(scheme);

				mapSchemeDates.put(strDate, LiCalendar);
			}

		}

	}



	/**
	 * Message 0 is sent after a deletion; it reloads the marks for the selected day's month and
	 * then rebuilds that day's list from the new schemes.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{

			if(msg.what == 0)
			{
				Calendar calendar = mCalendarView.getSelectedCalendar();
				int year = calendar.getYear();
				int month = calendar.getMonth();
				refreshData(year, month);

				selectCalendar(calendar);
			}
		}
	};

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final Object mData = mAdapter.getItem(position);
		// Plans, routes and events share one detail launcher; records go to RecordDetailActivity
		// with the object under the "MyData" extra.
		if((mData instanceof Plan) || (mData instanceof MyRoute) || (mData instanceof Event))
		{
			WorkoutListFragment.gotoDetailActivity(getActivity(), mData);
		}
		else if (mData instanceof RecordData )
		{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("MyData", (RecordData)mData);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), RecordDetailActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final Object mData = mAdapter.getItem(position);
		// Events cannot be deleted here; returning false leaves the long click unconsumed and
		// shows no dialog.
		if( mData instanceof Event)
			return false;

		MyDialogFragment.TwoBtnDialogCallback callback = new MyDialogFragment.TwoBtnDialogCallback() {
			@Override
			public void clickPositiveButton() {

				if(mData instanceof Plan)
				{
					Plan plan = (Plan)mData;
					 // Only a result other than -1 leads to the service's plan refresh.
					 Long id = DataBaseUtils.hideData(getActivity(), plan.getId(), plan.getType());
					if( id != -1 && mService != null)
						mService.refreshPlan();
				}else if(mData instanceof RecordData)
				{
					RecordData recordData = (RecordData)mData;
					DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
					dbHelper.deleteTrack(recordData.trackID);
					if(mService != null)
						mService.refreshRecord();
				}

				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void clickNegativeButton() {

			}
		};
		HashMap<String, String> params = new HashMap<>();
		params.put("title_text", MainApplication.mContext.getString(R.string.prompt));
		params.put("pos_btn_text", MainApplication.mContext.getString(R.string.ok));
		params.put("neg_btn_text", MainApplication.mContext.getString(R.string.cancel));
		params.put("msg_text", MainApplication.mContext.getString(R.string.del) +"?");

		MyDialogFragment dialogFragment = new MyDialogFragment(callback, params);
		dialogFragment.show(getFragmentManager(), "Delete");
		// Returning true consumes the long click, so onItemClick does not also fire for it.
		return true;
	}



	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			mService = binder.getService();
			// Also set in init from the bindService result, so uninit unbinds whenever a bind succeeded.
			mbBindService = true;

			Log.d(TAG, "LocalService onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

}
