/*
 * Checks the My tab of the main screen through Robolectric. The tests cover the trainer status
 * icon and BLE scan, the profile chip before and after sign-in, the board pager's pages, the
 * function grid's entries, and the week strip's day list. Rides and plans are seeded as in the
 * history tests, and app.run or Services.settle lets background work and refreshes finish before
 * views are read. The confirm helper answers the latest AlertDialog. The page helper finds the
 * board page that is currently shown by comparing each child's left edge with the pager's scroll
 * offset.
 */
package com.belleria.workoutplus.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.device.BleStandIn;
import com.belleria.host.device.FtmsTrainer;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.workoutplus.CalendarActivity;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.BoardLoopAdapter;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.ScanTrainerActivity;
import com.belleria.workoutplus.go.GoActivity;
import com.belleria.workoutplus.history.Rides;
import com.belleria.workoutplus.record.ChallengeRecordActivity;
import com.belleria.workoutplus.record.RecordDetailActivity;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.ride.browser.BrowserActivity;
import com.belleria.workoutplus.setting.ProfileActivity;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.belleria.workoutplus.summary.RangeDetailActivity;
import com.haibin.calendarview.CalendarView;
import com.jude.rollviewpager.RollPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My tab's toolbar, board, function grid and week strip. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    /** The trainer icon opens the scan; once a trainer is connected there, the icon shows it. */
    @Test
    public void trainerIconOpensScanAndFollowsTheConnection() throws Exception {
        BleStandIn.cadence = 90;
        FtmsTrainer trainer = (FtmsTrainer) new FtmsTrainer().inRange();
        Screens app = Screens.start();
        Activity main = app.top();
        MenuItem icon = shadowOf(main).getOptionsMenu().findItem(R.id.action_trainer_status);
        // Before the scan, the icon reflects whatever the gateway reports: drawable 01 when a
        // trainer is connected and 02 otherwise.
        assertEquals(BLEGateway.IsTrainerConnected() ? R.drawable.btn_navi_noza_01 : R.drawable.btn_navi_noza_02, shadowOf(icon.getIcon()).getCreatedFromResId());
        shadowOf(main).clickMenuItem(R.id.action_trainer_status);
        // Clicking the icon starts the scan activity, which app.run returns as the new top
        // activity.
        Activity scan = app.run(300);
        assertTrue(scan instanceof ScanTrainerActivity);
        BleStandIn.advertiseAll();
        app.run(1100);
        app.tap((ListView) scan.findViewById(R.id.scanTrainerList), trainer.device.getName(), false);
        app.run(1000);
        // Connecting from the scan list switches the toolbar icon to the connected drawable.
        assertTrue(trainer.isConnected());
        assertEquals(R.drawable.btn_navi_noza_01, shadowOf(icon.getIcon()).getCreatedFromResId());
    }

    /** Signed out the chip shows "---" and opens the account screen; signed in, the nickname, opening the profile. */
    @Test
    public void profileChipFollowsTheSignIn() throws Exception {
        Screens app = Screens.start();
        View chip = app.top().findViewById(R.id.viewProfileToolbar);
        // Signed out, the chip's title shows three dashes, and clicking the chip opens the
        // third-party account screen.
        assertEquals("---", ((TextView) chip.findViewById(R.id.title)).getText().toString());
        Activity accounts = app.click(chip);
        assertTrue(accounts instanceof ThirdPartyActivity);
        // the password forgotten: the button does nothing
        ((TextView) accounts.findViewById(R.id.etAccount)).setText("chip-" + System.nanoTime());
        // The login button is clicked with only an account name filled in, and the account must
        // still be logged out afterwards.
        app.click(R.id.btnLogin);
        app.run(1000);
        assertFalse(DataBaseUtils.queryParty_name(accounts, "Belleria").isLoginStatus());
        // Signing in through the helper with the same account name gives the chip a nickname
        // starting with "Rider ", which the profile screen must show as its title.
        app.signIn(((TextView) accounts.findViewById(R.id.etAccount)).getText().toString());
        app.back();
        chip = app.top().findViewById(R.id.viewProfileToolbar);
        String nickname = ((TextView) chip.findViewById(R.id.title)).getText().toString();
        assertTrue(nickname, nickname.startsWith("Rider "));
        Activity profile = app.click(chip);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals(nickname, ((TextView) profile.findViewById(R.id.tv_title)).getText().toString());
    }

    /** The board pages (latest ride, this week, this month, a workout, a route) open their screens; go starts the ride. */
    @Test
    public void boardPagesOpenTheirScreens() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        Activity main = app.top();
        RollPagerView board = (RollPagerView) main.findViewById(R.id.rollPagerView);
        TextView title = (TextView) main.findViewById(R.id.index_Board).findViewById(R.id.title);
        // no ride yet: the board starts on this week
        assertEquals(main.getString(R.string.board_range_record), title.getText().toString());

        // Two rides today and a plan dated today. Once they are parsed the board has four real
        // pages, with the latest ride among them.
        Rides.ride(Screens.day(0, 7), 10, "4101", null, null);
        Rides.ride(Screens.day(0, 10), 5, "4102", null, null);
        Screens.plan(5001, "Tempo today", Screens.day(0, 7));
        app.run(500);
        // the parsed rides refresh the board: the latest ride is on it
        assertEquals(4, ((BoardLoopAdapter) board.getViewPager().getAdapter()).getRealCount());
        // the cloud's routes, fetched once signed in with "get routes" on, show once My is opened again
        app.click(main.findViewById(R.id.viewProfileToolbar));
        // Signing in and turning on the get-routes switch makes the app fetch the cloud's routes.
        // The test waits until two of them are stored.
        app.signIn("board-" + System.nanoTime());
        app.top().findViewById(R.id.swGetRoute).performClick();
        app.await("the cloud's routes", () -> DataBaseUtils.readMyRoute(context).size() == 2);
        app.back();
        BottomNavigationViewEx navigation = (BottomNavigationViewEx) main.findViewById(R.id.navigation);
        // Leaving My for the More tab and coming back rebuilds the board, so the views are looked
        // up again and the routes add a fifth page.
        navigation.setSelectedItemId(R.id.navigation_more);
        app.run(300);
        navigation.setSelectedItemId(R.id.navigation_my);
        app.run(500);
        board = (RollPagerView) main.findViewById(R.id.rollPagerView);
        title = (TextView) main.findViewById(R.id.index_Board).findViewById(R.id.title);
        ViewPager pages = board.getViewPager();
        assertEquals(5, ((BoardLoopAdapter) pages.getAdapter()).getRealCount());
        // The loop steps at most five pages, one full turn of the board, until the latest-ride
        // title shows.
        for (int i = 0; i < 5 && !title.getText().toString().equals(main.getString(R.string.board_new_record)); i++) {
            pages.setCurrentItem(pages.getCurrentItem() + 1, false);
            app.run(300);
        }
        assertEquals(main.getString(R.string.board_new_record), title.getText().toString());
        String latest = new java.text.SimpleDateFormat("MM/dd HH:mm").format(Screens.day(0, 10));
        // The latest ride is the 5-minute one at 10:00: 05:00 and 8 × 299 m = 2.39 km.
        assertTrue(Screens.texts(page(pages)).contains(latest + "\n05:00\n2.39 km"));
        Activity detail = app.click(page(pages));
        assertTrue(detail instanceof RecordDetailActivity);
        assertEquals(main.getString(R.string.period_ride_morning), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        app.back();

        pages.setCurrentItem(pages.getCurrentItem() + 1, false);
        app.run(300);
        assertEquals(main.getString(R.string.board_range_record), title.getText().toString());
        String week = Screens.texts(page(pages));
        // The page after the latest ride shows this week: 2 rides, 10 + 5 = 15 minutes, 4.79 +
        // 2.39 = 7.18 km and 10 × 15 = 150 kcal. Its first line, the date range, must also appear
        // on the range screen it opens.
        assertTrue(week, week.contains("2\n15:00\n7.18km\n150 kcal"));
        Activity range = app.click(page(pages));
        assertTrue(range instanceof RangeDetailActivity);
        assertTrue(Screens.texts(range.findViewById(R.id.rangeViewpager)).contains(week.substring(0, week.indexOf('\n'))));
        app.back();

        // Stepping two pages passes one page to reach the workout page.
        pages.setCurrentItem(pages.getCurrentItem() + 2, false);
        app.run(300);
        assertEquals(main.getString(R.string.board_new_training), title.getText().toString());
        // the first shown workout (this one, or a catalogue plan a download brought in meanwhile)
        Plan shown = DataBaseUtils.queryAllData(context, "_isShow=1", null, "1").get(0);
        // The workout shown is compared with the first plan marked as shown in the database rather
        // than with the seeded one, because a downloaded catalogue plan may come first.
        View plan = page(pages);
        assertTrue(Screens.texts(plan), Screens.texts(plan).startsWith(shown.getTitle() + "\n"));
        plan.findViewById(R.id.imgbtnGo).performClick();
        Intent go = shadowOf(context).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), go.getComponent().getClassName());
        // The go button starts GoActivity for that plan. Clicking the page itself opens the plan's
        // detail.
        assertEquals(shown.getId(), go.getLongExtra("Plan_Id", 0));
        assertTrue(app.click(plan) instanceof ItemDetailActivity);
        app.back();

        pages.setCurrentItem(pages.getCurrentItem() + 1, false);
        app.run(300);
        assertEquals(main.getString(R.string.board_new_route), title.getText().toString());
        // The route page matches the first shown route in the database. Its go button passes the
        // route's id and type as string extras.
        MyRoute route = DataBaseUtils.readMyRoute(context, "_isShow=1", null, "1").get(0);
        View routePage = page(pages);
        assertTrue(Screens.texts(routePage), Screens.texts(routePage).startsWith(route.getName() + "\n"));
        routePage.findViewById(R.id.imgbtnGo).performClick();
        go = shadowOf(context).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), go.getComponent().getClassName());
        assertEquals(route.getId(), go.getStringExtra("_id"));
        assertEquals(route.getType(), go.getStringExtra("_type"));
    }

    /** The function grid's entries. */
    @Test
    public void functionGridOpensItsScreens() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        GridView grid = (GridView) app.top().findViewById(R.id.gridFunc);
        // a drag over the grid is swallowed: it does not scroll
        assertTrue(grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0)));

        // The first three grid items are found by their labels. Each opens its list screen, and
        // the route-simulation entry passes its label as the title extra.
        Activity favourites = app.tap(grid, context.getString(R.string.favorite_route_simulation), false);
        assertTrue(favourites instanceof WorkoutListActivity);
        assertEquals(context.getString(R.string.favorite_route_simulation), favourites.getIntent().getStringExtra("title"));
        app.back();
        assertTrue(app.tap(grid, context.getString(R.string.favorite_training), false) instanceof WorkoutListActivity);
        app.back();
        assertTrue(app.tap(grid, context.getString(R.string.challenge), false) instanceof ChallengeRecordActivity);
        app.back();

        // Items 2 and 4 are clicked by position. Position 2 starts a free ride in ERG mode, and
        // position 4 opens the browser.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent freeRide = shadowOf(context).getNextStartedActivity();
        assertEquals(GoActivity.class.getName(), freeRide.getComponent().getClassName());
        assertEquals("ERG", freeRide.getStringExtra("DashboardFreeRideMode"));
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertEquals(BrowserActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    /** The week strip lists the day's rides and workouts; tap opens, long-press hides a workout or deletes a ride. */
    @Test
    public void weekStripListsOpensHidesAndDeletes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        // The free ride at 07:00 and the workout ride at 10:00 get their track ids returned for
        // the database checks below. The plan 5002 is stored after its ride has been parsed.
        long free = Rides.ride(Screens.day(0, 7), 10, "4201", null, null);
        long workout = Rides.ride(Screens.day(0, 10), 5, "4202", 5002L, null);
        Screens.plan(5002, "Sweet spot", Screens.day(0, 7));
        app.run(1000);
        Activity main = app.top();
        ListView day = (ListView) main.findViewById(R.id.list);
        String time = new java.text.SimpleDateFormat("MM/dd ").format(Screens.day(0, 0));
        // Rows are newest first, then the plan. The regexes strip a number pair such as "3.5/5.0 "
        // and runs of stars from the rows first, so the comparison ignores those parts.
        assertEquals(time + "10:00 05:00 2.39 km \n" + time + "07:00 10:00 4.79 km \nSweet spot 45:00 \n", Screens.rows(day)
                .replaceAll("\\d+\\.\\d/\\d\\.\\d+ ", "").replaceAll("★+ ", ""));
        assertTrue(app.tap(day, time + "07:00", false) instanceof RecordDetailActivity);
        app.back();
        assertTrue(app.tap(day, "Sweet spot", false) instanceof ItemDetailActivity);
        app.back();

        app.tap(day, "Sweet spot", true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming the hide clears the plan's _isShow flag. The plan leaves the day list, and no
        // page of the board's real pages may start with its title.
        assertTrue(DataBaseUtils.queryAllData(context, "_id=? AND _isShow=1", new String[]{"5002"}).isEmpty());
        assertFalse(Screens.rows(day).contains("Sweet spot"));
        BoardLoopAdapter board = (BoardLoopAdapter) ((RollPagerView) main.findViewById(R.id.rollPagerView)).getViewPager().getAdapter();
        for (int i = 0; i < board.getRealCount(); i++) {
            assertFalse(Screens.texts(board.getView((ViewGroup) main.findViewById(R.id.rollPagerView), i)).startsWith("Sweet spot"));
        }

        app.tap(day, time + "07:00", true);
        // The negative button keeps both rides. Confirming with the positive button deletes only
        // the free ride, which leaves the workout ride as the first summary record.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, new DatabaseHelper(context).readSummaryAllRecord().size());
        app.tap(day, time + "07:00", true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(new DatabaseHelper(context).readSummaryRecordDataForTrackID(free));
        assertEquals(workout, new DatabaseHelper(context).readSummaryAllRecord().get(0).trackID);
        assertFalse(Screens.rows(day).contains(time + "07:00"));

        // a day without anything shows the empty view; the header opens the month calendar
        boolean sunday = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY;
        // The weeks here run Sunday to Saturday, so from a Sunday the next day, and on any other
        // day the day before, stays in the strip's week. That day has no rides, and the empty view
        // with the no-data hint shows.
        app.tapDay((CalendarView) main.findViewById(R.id.calendarView), Screens.day(sunday ? 1 : -1, 12), false);
        assertEquals(0, day.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(context.getString(R.string.hint_no_data), ((TextView) main.findViewById(R.id.layoutEmpty).findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(app.click(main.findViewById(R.id.index_Calendar)) instanceof CalendarActivity);
    }

    /** Presses a button of the shown confirmation, then lets the app refresh. */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Deleting or hiding refreshes the list and the board in the background, and 1000 ms of
        // settling lets that finish before the caller asserts.
        com.belleria.host.Services.settle(1000);
    }

    /** The board page now shown. */
    private static View page(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            // The shown page is the child whose left edge lines up with the pager's scroll offset.
            // When no child lines up, the test fails.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) return ((ViewGroup) pages).getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }
}
