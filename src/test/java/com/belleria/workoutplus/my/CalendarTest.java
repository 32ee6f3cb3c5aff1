/*
 * Checks the month calendar screen opened from the My tab's calendar header. It seeds a ride and a
 * plan today, a ride on a neighbouring day in the same month, and a joined event two days away. It
 * then checks the scheme types marked on the selected days and the rows listed for each day.
 * Long-press followed by confirming the dialog must remove a plan from the list and delete a ride
 * from the database. Paging to the next month must select that month's first day. The two types
 * overloads turn both the expected item kinds and a day's schemes into sets of ints so that they
 * can be compared.
 */
package com.belleria.workoutplus.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.workoutplus.CalendarActivity;
import com.belleria.workoutplus.CalendarFragment;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.history.Rides;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The month calendar marks the days with rides, workouts and events, lists a tapped day's, opens and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void monthMarksListsOpensAndDeletes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The other ride's day is tomorrow on the 1st of the month and yesterday otherwise, so it
        // always stays inside the current month. It is at 18:00, which gives the night title
        // checked later.
        boolean first = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) == 1;
        long otherDay = Screens.day(first ? 1 : -1, 18);
        Screens app = Screens.start();
        Rides.ride(Screens.day(0, 7), 10, "4301", null, null);
        long evening = Rides.ride(otherDay, 20, "4302", null, null);
        Screens.plan(5003, "Hills", Screens.day(0, 7));
        // a joined event two days from today, inside this month
        long eventDay = Screens.day(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) <= 2 ? 2 : -2, 9);
        // A nanoTime-based id keeps each run's event distinct. The content id is the event's own
        // id.
        Event event = new Event("cal-" + System.nanoTime(), Event.EventType.route);
        event.setContent_id(event.getId());
        // The event starts at 09:00 on its day and ends an hour later. It lands on day 3 or 4 when
        // today is the 1st or 2nd, and otherwise two days back, so it stays in this month.
        event.setStart_DATETIME(Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", eventDay));
        event.setEnd_DATETIME(Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", eventDay + 3600000));
        event.setIsJoind(true);
        DataBaseUtils.insertEvent(context, event);
        app.run(500);
        Activity calendar = app.click(app.top().findViewById(R.id.index_Calendar));
        assertTrue(calendar instanceof CalendarActivity);
        TextView title = (TextView) calendar.findViewById(R.id.tvToolbarTitle);
        SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy/MM/dd");
        // The toolbar title starts on today's date as year/month/day.
        assertEquals(titleFormat.format(Screens.day(0, 0)), title.getText().toString());
        CalendarView month = (CalendarView) calendar.findViewById(R.id.calendarView);
        // Today carries a ride and a plan, and its scheme types must equal exactly these two
        // ordinals.
        assertEquals(types(CalendarFragment.ItemType.Record, CalendarFragment.ItemType.Plan), types(month.getSelectedCalendar()));
        ListView list = (ListView) calendar.findViewById(R.id.list);
        String day = new SimpleDateFormat("MM/dd ").format(Screens.day(0, 0));
        // The 10-minute ride at 07:00 (8 × 599 m = 4.79 km) comes first, then the plan row.
        assertTrue(Screens.rows(list), Screens.rows(list).startsWith(day + "07:00 10:00 4.79 km \nHills 45:00 "));
        // The true flag makes this a long press, which opens the confirmation dialog. Pressing its
        // positive button removes the plan.
        app.tap(list, "Hills", true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1000);
        assertFalse(Screens.rows(list).contains("Hills"));

        // The event's day carries only the Event scheme.
        app.tapDay(month, eventDay, true);
        assertEquals(types(CalendarFragment.ItemType.Event), types(month.getSelectedCalendar()));

        app.tapDay(month, otherDay, true);
        assertEquals(titleFormat.format(otherDay), title.getText().toString());
        // Selecting the other day moves the title to that date, and that day carries only the
        // ride.
        assertEquals(types(CalendarFragment.ItemType.Record), types(month.getSelectedCalendar()));
        String ride = new SimpleDateFormat("MM/dd HH:mm").format(otherDay);
        assertEquals(ride + " 20:00 9.59 km \n", Screens.rows(list));
        Activity detail = app.tap(list, ride, false);
        assertTrue(detail instanceof RecordDetailActivity);
        // The 18:00 start gives this ride the night period title.
        assertEquals(context.getString(R.string.period_ride_night), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        app.back();
        app.tap(list, ride, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1000);
        // After confirming the deletion, the ride's summary is gone from the database, its row is
        // gone, and the empty layout shows.
        assertNull(new DatabaseHelper(context).readSummaryRecordDataForTrackID(evening));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.layoutEmpty).getVisibility());

        // paging to the next month selects its first day, which has nothing
        ViewPager pager = null;
        // The CalendarView's month pager is found as its ViewPager child. If there were more than
        // one, the last one would win.
        for (int i = 0; i < month.getChildCount(); i++) {
            if (month.getChildAt(i) instanceof ViewPager) pager = (ViewPager) month.getChildAt(i);
        }
        // Paging forward one month selects that month's first day. The title must show that date,
        // and the list must be empty.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        app.run(300);
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.MONTH, 1);
        next.set(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals(titleFormat.format(next.getTime()), title.getText().toString());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Turns the expected item kinds into their ordinals, matching how scheme types are compared
     * here.
     */
    private static Set<Integer> types(CalendarFragment.ItemType... types) {
        Set<Integer> set = new HashSet<>();
        for (CalendarFragment.ItemType type : types) set.add(type.ordinal());
        return set;
    }

    /**
     * Collects the scheme types of one calendar day. Because the result is a set, two rides on a
     * day count once, so the comparison checks kinds, not counts.
     */
    private static Set<Integer> types(Calendar day) {
        Set<Integer> set = new HashSet<>();
        for (Calendar.Scheme scheme : day.getSchemes()) set.add(scheme.getType());
        return set;
    }
}
