package com.belleria.workoutplus.my;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.sportmanager.datamanager.fitconverter.FitParser;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.db.DataBase;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.haibin.calendarview.CalendarView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The My, history and settings screens as a person walks them: each activity the app starts is opened over the one
 * below (which pauses and stops), a finished one is destroyed and the one below resumes.
 */
public class Screens {
    private static Application sHosted;
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    /** Starts the servers and services, then the app from its launcher icon (WelcomeActivity). */
    public static Screens start() throws Exception {
        return start(null);
    }

    /** As {@link #start()}, with the launcher intent changed by extras first (when not null). */
    public static Screens start(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sHosted != app) {
            LocalServers.start();
            // Each test is a new install of the app, but the JVM keeps the app's static database helpers (FitParser's
            // for GpsLog.db, DataBase's for workout.db), which belong to the application of the test that made them.
            forget(FitParser.class, "INSTANCE");
            forget(DataBase.class, "mDB");
            forget(DataBase.class, "mDatabaseHelper");
            Services.host();
            sHosted = app;
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) launch.putExtras(extras).setData(extras.getData());
        Screens screens = new Screens();
        screens.mStack.push(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup());
        screens.run(2000);
        return screens;
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public Activity top() {
        return mStack.peek().get();
    }

    /** Lets the app run for ms, then opens the screens it started and closes finished ones. */
    public Activity run(long ms) {
        Services.settle(ms);
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null && next.getComponent() == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                try {
                    ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    ActivityController<? extends Activity> below = mStack.peek();
                    below.pause();
                    opened.setup();
                    below.stop();
                    if (below.get().isFinishing()) mStack.pop().destroy();
                    mStack.push(opened);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                changed = true;
            } else if (top().isFinishing() && mStack.size() > 1) {
                mStack.pop().pause().stop().destroy();
                mStack.peek().restart().resume();
                changed = true;
            }
            if (changed) Services.settle(300);
        }
        // Lays the screen out again, as the next frame on a device would.
        top().getWindow().getDecorView().requestLayout();
        Services.settle(100);
        return top();
    }

    /** Lets the app run until the condition holds (background tasks and servers take real time); fails after 20 s. */
    public Activity await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never came: " + what);
            run(200);
        }
        return run(200);
    }

    /** Clicks the view; returns the screen on top afterwards. */
    public Activity click(View view) {
        if (!view.performClick()) throw new AssertionError("nothing took the click on " + view);
        return run(300);
    }

    /** Clicks the view of that id on the top screen. */
    public Activity click(int id) {
        return click(top().findViewById(id));
    }

    /** The Back key; returns the screen on top afterwards. */
    public Activity back() {
        top().onBackPressed();
        return run(300);
    }

    /** Taps (or long-presses) the row of the list that shows the text; returns the screen on top afterwards. */
    public Activity tap(AdapterView<?> list, String text, boolean longPress) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                else list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return run(300);
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rows(list));
    }

    /** The texts of the list's rows, one row a line. */
    public static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, (ViewGroup) list)).replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /** Every shown text under view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Today at that hour (local time), moved by days. */
    public static long day(int days, int hour) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        c.set(java.util.Calendar.HOUR_OF_DAY, hour);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Taps the day of millis on the calendar's shown page (a week row, or a month of six rows starting on Sunday). */
    public Activity tapDay(CalendarView calendar, long millis, boolean month) {
        ViewPager pager = null;
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (calendar.getChildAt(i) instanceof ViewPager) pager = (ViewPager) calendar.getChildAt(i);
        }
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        int cell = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        if (month) {
            int dayOfMonth = c.get(java.util.Calendar.DAY_OF_MONTH);
            c.set(java.util.Calendar.DAY_OF_MONTH, 1);
            cell = c.get(java.util.Calendar.DAY_OF_WEEK) - 1 + dayOfMonth - 1;
        }
        float x = (cell % 7 + 0.5f) * page.getWidth() / 7, y = (cell / 7 + 0.5f) * page.getHeight() / (month ? 6 : 1);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return run(300);
    }

    /** Signs in to the maker's cloud on its account screen, which must be on top. */
    public Activity signIn(String account) {
        ((TextView) top().findViewById(R.id.etAccount)).setText(account);
        ((TextView) top().findViewById(R.id.etPassword)).setText("secret");
        click(R.id.btnLogin);
        return await("sign-in", () -> DataBaseUtils.queryParty_name(top(), "Belleria").isLoginStatus());
    }

    /**
     * A workout the rider adds for the day of dayMillis, saved as AddWorkoutActivity saves one (LocalService
     * SAVE_WORKOUT with the plan's JSON; the catalogue plan 101 lends its steps).
     */
    public static void plan(long id, String title, long dayMillis) throws Exception {
        JSONObject plan = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/plans/101.json")), "UTF-8"));
        plan.getJSONObject("data").put("id", id).put("title", title).getJSONArray("topics").getJSONObject(0)
                .put("workoutDatetime", Utils.getDateTime("yyyy-MM-dd'T'HH:mm:ssZ", dayMillis));
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, LocalService.class).setAction("SAVE_WORKOUT").putExtra("planString", plan.toString()));
        long end = System.currentTimeMillis() + 20000;
        do {
            Services.settle(200);
        } while (DataBaseUtils.queryDataFromId(app, id).isEmpty() && System.currentTimeMillis() < end);
    }
}
