/*
 * Drives the app through Robolectric to check a ride's detail screen, the week and month
 * statistics, and the challenge record list. Each test seeds rides with Rides.ride, which writes
 * and parses a FIT file, and seeds plans with Screens.plan. It then runs the main looper with
 * app.run so that parsing and UI refreshes finish before any view is read. Screens steps through
 * the screens by tapping rows, clicking views and menu items, and going back. The assertions
 * compare view text joined with newlines, chart datasets, the map's shapes and the intents that
 * were started.
 */
package com.belleria.workoutplus.history;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.my.Screens;
import com.belleria.workoutplus.record.ChallengeRecordActivity;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.belleria.workoutplus.summary.RangeDetailActivity;
import com.belleria.workoutplus.summary.SportFragment;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.jude.rollviewpager.RollPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A ride's detail, the week and month statistics and the challenge records, reached from the My tab. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Formats a date as month/day with a trailing space, so concatenating it with "07:00" gives
     * the exact prefix of a list row. It uses the default locale, and it is shared by all tests in
     * this class.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("MM/dd ");

    /** Summary (with the cloud's sync time), time in zones, laps and the route map; a workout ride can be challenged. */
    @Test
    public void rideDetailShowsSummaryZonesLapsAndRoute() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        // A 20-minute ride on a route, starting today at 07:00, with no plan. Its route id is not
        // among the saved routes, which is why the challenge menu item is hidden further down.
        Rides.ride(Screens.day(0, 7), 20, "4401", null, "R-3001");
        Screens.plan(5004, "Threshold", Screens.day(0, 7));
        // A 5-minute workout ride at 10:00 linked to plan 5004. The returned track id is compared
        // later with the challenge intent's TrackID.
        long workout = Rides.ride(Screens.day(0, 10), 5, "4402", 5004L, null);
        // Gives the parser callbacks and the refresh of the day list time to reach the main
        // thread. Without it the list may still be empty when a row is tapped.
        app.run(1000);
        ListView day = (ListView) app.top().findViewById(R.id.list);
        String today = DAY.format(Screens.day(0, 0));
        Activity detail = app.tap(day, today + "07:00", false);
        // 9.59 km comes from the session distance written by Rides: 8 m/s × (1200 − 1) s = 9592 m.
        assertTrue(Screens.texts(detail.findViewById(R.id.layoutInfo)).startsWith(context.getString(R.string.period_ride_morning) + "\n20:00\n9.59 km"));
        ViewPager tabs = (ViewPager) detail.findViewById(R.id.viewpager);
        // The route ride has four tabs: summary, zone charts, laps and map. The workout ride below
        // has three.
        assertEquals(4, tabs.getAdapter().getCount());
        String summary = Screens.rows((ListView) tabs.findViewById(R.id.summary_list));
        // Each value traces back to the FIT data. 1200 s gives 00:20:00. Heart rate 110 + i % 60
        // tops out at 169. Power 150 + i % 100 tops out at 249. Average heart rate 139 and cadence
        // 85 are the session fields.
        for (String row : new String[]{"Moving time: 00:20:00 Total time: 00:20:00", "Distance: 9.59 km", "Avg HR: 139 bpm Max HR: 169 bpm",
                "Max power: 249w", "Avg cadence: 85 rpm", context.getString(R.string.completerate) + ": 100.0%",
                context.getString(R.string.last_synced_time)}) {
            assertTrue(row + " in\n" + summary, summary.contains(row));
        }
        Menu menu = shadowOf(detail).getOptionsMenu();
        // the route is not among the saved routes, so it cannot be challenged; signed out, nothing to sync
        assertFalse(menu.findItem(R.id.action_challenge).isVisible());
        // The sync item is expected hidden here because no account has signed in.
        assertFalse(menu.findItem(R.id.action_sync_record).isVisible());

        tabs.setCurrentItem(1, false);
        app.run(300);
        ListView charts = (ListView) tabs.findViewById(R.id.list);
        String chartRows = Screens.rows(charts);
        // The zone targets 190 bpm and 200 W are the values written in the ride's ZonesTargetMesg.
        assertTrue(chartRows, chartRows.contains(context.getString(R.string.heartRateSection) + " " + context.getString(R.string.zonesTarget_MaxHeartRate) + " : 190"));
        assertTrue(chartRows, chartRows.contains(context.getString(R.string.powerSection) + " " + context.getString(R.string.zonesTarget_FTP) + " : 200"));
        // distance has no zones: no zone chart under it
        assertEquals(View.GONE, charts.getAdapter().getView(0, null, charts).findViewById(R.id.layoutLevel).getVisibility());
        // Rows 2 and 4 hold the two zone charts, with five and seven bars. assertZones checks the
        // bar count and that the shares add up to about 100.
        assertZones(charts.getAdapter().getView(2, null, charts), 5);
        assertZones(charts.getAdapter().getView(4, null, charts), 7);

        tabs.setCurrentItem(2, false);
        app.run(300);
        // Each lap lasts 600 s: 8 × 600 = 4800 m, shown as 4.8 km, and 8 m/s × 3.6 = 28.8 km/h.
        // The total row adds the laps to 9.6 km, while the summary shows 9.59 km because the
        // session distance is 8 × 1199 m.
        assertEquals("1 00:10:00 4.8 km 28.8 km/h \n2 00:10:00 4.8 km 28.8 km/h \n" + context.getString(R.string.record_round_toatil_value) + " 00:20:00 9.6 km \n",
                Screens.rows((ListView) tabs.findViewById(R.id.number_of_turns_list)));

        tabs.setCurrentItem(3, false);
        app.run(1000);
        // A one-element array lets the anonymous callback hand the map back to the test. The map
        // is only filled once app.run lets the async callback run.
        final GoogleMap[] map = new GoogleMap[1];
        find(tabs, MapView.class).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        app.run(100);
        // One polyline point per record: a 20-minute ride writes 1200 one-second records. The
        // first point's latitude is record 0's 25.0 degrees.
        assertEquals(1200, map[0].getPolylines().get(0).getPoints().size());
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(25.0, map[0].getPolylines().get(0).getPoints().get(0).latitude, 1e-6);

        app.back();
        // The list row for the 10:00 workout ride. The detail activity above was closed by
        // app.back first.
        detail = app.tap(day, today + "10:00", false);
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.action_challenge).isVisible());
        // Clicking the challenge item must start GoActivity in challenge mode, carrying both this
        // ride's track id and its plan id.
        shadowOf(detail).clickMenuItem(R.id.action_challenge);
        Intent challenge = shadowOf(context).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(GoActivity.ChallengeMode.ON.name(), challenge.getStringExtra("ChallengeMode"));
        assertEquals(workout, challenge.getLongExtra("TrackID", 0));
        assertEquals(5004, challenge.getLongExtra("Plan_Id", 0));
    }

    /** This week's statistics from the board, its chart and rides, the week before, then this month. */
    @Test
    public void weekAndMonthStatistics() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        // Two rides today (10 and 5 minutes) and one of 20 minutes exactly a week earlier. This
        // week therefore sums to 15 minutes, and the week before to 20.
        Rides.ride(Screens.day(0, 7), 10, "4501", null, null);
        Rides.ride(Screens.day(0, 10), 5, "4502", null, null);
        Rides.ride(Screens.day(-7, 9), 20, "4503", null, null);
        app.run(1000);
        // RollPagerView wraps a plain ViewPager. Stepping it one page at a time until the shown
        // page's text starts with this week's date range finds the week page whatever page the
        // board opened on.
        ViewPager board = ((RollPagerView) app.top().findViewById(R.id.rollPagerView)).getViewPager();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        String thisWeek = date.format(SportFragment.getWeekStartDate()) + "~" + date.format(SportFragment.getWeekEndDate());
        while (!Screens.texts(page(board)).startsWith(thisWeek)) {
            board.setCurrentItem(board.getCurrentItem() + 1, false);
            app.run(100);
        }
        Activity range = app.click(page(board));
        assertTrue(range instanceof RangeDetailActivity);
        ViewPager periods = ((RollPagerView) range.findViewById(R.id.rangeViewpager)).getViewPager();
        // The range screen pages through six periods.
        assertEquals(6, periods.getAdapter().getCount());
        String week = Screens.texts(page(periods));
        // Two rides, 10 + 5 = 15:00, 4.79 + 2.39 = 7.18 km, and calories at 10 per minute, giving
        // 150 kcal.
        assertEquals(thisWeek + "\n2\n15:00\n7.18km\n150 kcal\n", week);

        ViewPager tabs = (ViewPager) range.findViewById(R.id.viewpager);
        ListView charts = (ListView) tabs.findViewById(R.id.list);
        // The regex cuts the title from its first "(" onward, so any bracketed suffix after the
        // record_time label does not affect the comparison.
        assertEquals(context.getString(R.string.record_time), ((android.widget.TextView) charts.getAdapter().getView(0, null, charts).findViewById(R.id.titleTV)).getText().toString().replaceAll("\\(.*", ""));
        IDataSet<? extends Entry> minutes = find(charts.getAdapter().getView(0, null, charts), BarChart.class).getData().getDataSetByIndex(0);
        assertEquals(7, minutes.getEntryCount());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives indexes 0..6 in
        // Sunday-first order, the order of the seven bars. Today's bar must hold 10 + 5 = 15
        // minutes.
        int weekday = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1;
        assertEquals(15, minutes.getEntryForIndex(weekday).getY(), 0.01);
        tabs.setCurrentItem(1, false);
        app.run(300);
        // The ride list is taken from the second child of the tabs pager, which holds the second
        // tab's page once it is shown.
        ListView rides = (ListView) ((View) tabs.getChildAt(1)).findViewById(R.id.list);
        String today = DAY.format(Screens.day(0, 0));
        // Rows are newest first: the 10:00 ride (300 s, 8 × 299 = 2392 m) before the 07:00 ride
        // (600 s, 8 × 599 = 4792 m).
        assertEquals(today + "10:00 05:00 2.39 km \n" + today + "07:00 10:00 4.79 km \n", Screens.rows(rides));
        assertTrue(app.tap(rides, today + "07:00", false) instanceof RecordDetailActivity);
        app.back();

        // the week before: the ride of seven days ago
        periods.setCurrentItem(4, false);
        // Page index 4 is expected to show the week that starts seven days before this week's
        // start date.
        app.run(300);
        java.util.Calendar weekBefore = java.util.Calendar.getInstance();
        weekBefore.setTime(SportFragment.getWeekStartDate());
        weekBefore.add(java.util.Calendar.DAY_OF_MONTH, -7);
        String before = Screens.texts(page(periods));
        assertTrue(before, before.startsWith(date.format(weekBefore.getTime()) + "~"));
        // One ride of 20 minutes: 9.59 km and 10 × 20 = 200 kcal.
        assertTrue(before, before.endsWith("\n1\n20:00\n9.59km\n200 kcal\n"));

        // Switching to months rebuilds the periods. After that, the page shown must start on the
        // first day of this month, and the menu offers the week view instead of the month view.
        shadowOf(range).clickMenuItem(R.id.action_month);
        app.run(1200);
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        assertTrue(Screens.texts(page(periods)).startsWith(date.format(first.getTime()) + "~"));
        assertTrue(shadowOf(range).getOptionsMenu().findItem(R.id.action_week).isVisible());
        assertFalse(shadowOf(range).getOptionsMenu().findItem(R.id.action_month).isVisible());
    }

    /** A locale whose week starts on Monday still gets this week as Sunday to Saturday, with today in it. */
    @Test
    public void weekIsSundayToSaturdayInAnyLocale() {
        Locale locale = Locale.getDefault();
        // Germany's locale starts the week on Monday. The default is restored in finally so that
        // later tests do not inherit it.
        Locale.setDefault(Locale.GERMANY);
        try {
            Date start = SportFragment.getWeekStartDate(), end = SportFragment.getWeekEndDate(), now = new Date();
            assertTrue(start + "~" + end, !start.after(now) && !end.before(now));
            // Day names are formatted in the US locale so that the expected "Sun~Sat" does not
            // depend on the default locale set above.
            SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
            assertEquals("Sun~Sat", weekday.format(start) + "~" + weekday.format(end));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The challenge list holds the finished workout and route rides, newest first, and reloads on return. */
    @Test
    public void challengeRecordsList() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        GridView grid = (GridView) app.top().findViewById(R.id.gridFunc);
        // With no rides yet, the challenge list shows its empty text.
        Activity list = app.tap(grid, context.getString(R.string.challenge), false);
        assertTrue(list instanceof ChallengeRecordActivity);
        // nothing yet: the empty text
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvEmpty).getVisibility());
        app.back();

        // A free ride at 07:00, a workout ride at 10:00 and a route ride at 12:00. Only the latter
        // two are expected in the list, newest first.
        Rides.ride(Screens.day(0, 7), 10, "4601", null, null);
        Screens.plan(5006, "Over-unders", Screens.day(0, 7));
        Rides.ride(Screens.day(0, 10), 5, "4602", 5006L, null);
        Rides.ride(Screens.day(0, 12), 20, "4603", null, "R-3002");
        list = app.tap(grid, context.getString(R.string.challenge), false);
        ListView rides = (ListView) list.findViewById(R.id.list);
        String today = DAY.format(Screens.day(0, 0));
        assertEquals(today + "12:00 20:00 9.59 km \n" + today + "10:00 05:00 2.39 km \n", Screens.rows(rides));
        Activity detail = app.tap(rides, today + "10:00", false);
        assertTrue(detail instanceof RecordDetailActivity);
        // A ride opened from this list still offers the challenge item.
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.action_challenge).isVisible());
    }

    /** Checks a time-in-zone bar chart: one bar a zone, the shares adding up to the whole ride. */
    private static void assertZones(View row, int zones) {
        // Data set 0 of the first HorizontalBarChart found in the row holds one entry per zone.
        IDataSet<? extends Entry> bars = find(row, HorizontalBarChart.class).getData().getDataSetByIndex(0);
        assertEquals(zones, bars.getEntryCount());
        float total = 0;
        for (int i = 0; i < zones; i++) total += bars.getEntryForIndex(i).getY();
        // The tolerance of 1.5 allows the per-zone percentages to be rounded, for example five
        // shares each rounded to one decimal place.
        assertEquals(100, total, 1.5);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in that order, or null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page of a pager now shown. */
    private static View page(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            // The shown page is the child whose left edge lines up with the pager's scroll offset.
            // While a scroll is in progress no child may line up, and the method then fails the
            // test.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) return pages.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }
}
