package com.belleria.workoutplus.device;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.R;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user walks it in the device tests: the main screen, then each activity the app starts, driven through
 * its lifecycle as Android does (the one below pauses and stops, a finished one is destroyed and the one below resumes).
 */
final class Screens {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    /** Starts the local servers, the services and the app's main screen (which starts the device module). */
    static Screens start() throws Exception {
        LocalServers.start();
        Services.host();
        Screens screens = new Screens();
        screens.mStack.push(Robolectric.buildActivity(MainActivity.class).setup());
        screens.run(2000);
        return screens;
    }

    Activity top() {
        return mStack.peek().get();
    }

    /** More tab, then Devices: MyDeviceActivity. */
    Activity devices() {
        ((BottomNavigationViewEx) top().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        run(200);
        return tap(R.id.list, RuntimeEnvironment.getApplication().getString(R.string.setting_devices));
    }

    /** Taps the row of the list that shows the text; returns the screen on top afterwards. */
    Activity tap(int listId, String text) {
        ListView list = top().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                run(300);
                return top();
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rows(listId));
    }

    /** The texts of the list's rows, one row a line. */
    String rows(int listId) {
        ListView list = top().findViewById(listId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        return sb.toString();
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** Lets the app run for ms (services, main looper, threads), then opens the activities it started and closes finished ones. */
    void run(long ms) {
        Services.settle(ms);
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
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
            if (changed) Services.settle(100);
        }
    }

    /** Leaves the app: every screen destroyed (the main screen's end closes the BLE links). */
    void quit() {
        if (!mStack.isEmpty()) mStack.pop().pause().stop().destroy();
        while (!mStack.isEmpty()) mStack.pop().destroy();
    }
}
