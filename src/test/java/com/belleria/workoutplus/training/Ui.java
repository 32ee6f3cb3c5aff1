package com.belleria.workoutplus.training;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.ImportActivity;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.WorkoutMesg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's side of the workout and route tests: the app from its launcher, each screen it opens kept in a stack and
 * driven through its lifecycle as Android does (results go back to the screen that asked, a singleTask screen gets the
 * new intent), taps on what the screen shows, and the intents the app hands to other apps.
 */
public final class Ui {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app started for other apps (share choosers), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final List<Intent> requests = new LinkedList<>();

    /** The local servers, the app's services and its launcher screen. */
    public static Ui start() throws Exception {
        LocalServers.start();
        Services.host();
        Ui ui = new Ui();
        ui.open(ui.app.getPackageManager().getLaunchIntentForPackage(ui.app.getPackageName()));
        return ui;
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Turns the device: the top screen is recreated from its saved state. */
    public void rotate() {
        stack.peek().recreate();
        run(300);
    }

    /** Opens the intent as another app (or the launcher) would, then lets the app run. */
    public Activity open(Intent intent) {
        push(intent);
        run(500);
        return top();
    }

    /** Lets the app run for the time, then opens the screens it started and closes the finished ones. */
    public void run(long millis) {
        Services.settle(millis);
        for (boolean changed = true; changed; ) {
            Intent next = shadowOf(app).getNextStartedActivity();
            changed = next != null || closeFinished();
            if (next != null && next.getComponent() == null) outside.add(next);
            else if (next != null) push(next);
            if (changed) Services.settle(100);
        }
    }

    private void push(Intent intent) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            for (ActivityController<? extends Activity> c : stack) {
                if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && c.get().getClass().getName().equals(info.name)) {
                    if (stack.peek() == c) {
                        c.pause().newIntent(intent).resume();
                        return;
                    }
                    while (stack.peek() != c) close(0);
                    c.newIntent(intent).restart().resume();
                    return;
                }
            }
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), intent);
            if (!stack.isEmpty()) stack.peek().pause();
            opened.setup();
            if (!stack.isEmpty()) stack.peek().stop();
            stack.push(opened);
            requests.add(0, intent);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys the screen at the index (0 is the top one, the only one still running). */
    private Activity close(int index) {
        ActivityController<? extends Activity> done = stack.remove(index);
        requests.remove(index);
        if (index == 0) done.pause().stop();
        done.destroy();
        return done.get();
    }

    /** Destroys a finished screen; the top one hands its result to the screen below, which comes back. */
    private boolean closeFinished() {
        for (int i = 0; i < stack.size() && stack.size() > 1; i++) {
            if (!stack.get(i).get().isFinishing()) continue;
            Intent request = requests.get(i);
            Activity done = close(i);
            if (i == 0) {
                stack.peek().restart();
                try {
                    shadowOf(top()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result goes back
                }
                stack.peek().resume();
            }
            return true;
        }
        return false;
    }

    /** Taps what shows the text (or its first line) on the top screen: the row of a list, a card or the view itself. */
    public Activity tap(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts());
        return tap(view);
    }

    public Activity tap(int id) {
        return tap(top().findViewById(id));
    }

    private Activity tap(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                run(300);
                return top();
            }
            if (v.hasOnClickListeners() || v.isClickable()) {
                v.performClick();
                run(300);
                return top();
            }
        }
        throw new AssertionError("nothing to tap at " + view);
    }

    /** Long-presses the row of a list that shows the text. */
    public void press(String text) {
        for (View v = find(top().getWindow().getDecorView(), text); v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                run(300);
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + texts());
    }

    /** Picks the toolbar menu item of the top screen. */
    public Activity menu(int id) {
        ((Toolbar) top().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        run(300);
        return top();
    }

    public void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    public void back() {
        top().onBackPressed();
        run(300);
    }

    /** The dialog the top screen shows under the tag, or null. */
    public Dialog dialog(String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isAdded() ? null : f.getDialog();
    }

    /** Presses a button of the dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        run(300);
    }

    /** Signs in to the maker's cloud on its account screen, as PartyDetailFragment does. */
    public void signIn(String account, String password) throws Exception {
        type(R.id.etAccount, account);
        type(R.id.etPassword, password);
        tap(R.id.btnLogin);
        final String signedIn = app.getString(R.string.party_detail_logout) + "|";
        if (!until(8000, () -> texts().contains(signedIn))) throw new AssertionError("not signed in: " + texts());
    }

    /** Every text the top screen shows, '|' after each. */
    public String texts() {
        return texts(top().getWindow().getDecorView());
    }

    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (shown.equals(text) || shown.startsWith(text + "\n"))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the app until the check holds or the time is up; returns whether it holds. */
    public boolean until(long millis, Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; run(200)) {
            if (check.call()) return true;
        }
        return check.call();
    }

    /** Imports the file as the import screen does once a file is picked: OK, then OK on the success page. */
    public void importFile(File file) throws Exception {
        open(new Intent(app, ImportActivity.class).setData(Uri.fromFile(file)));
        tap(R.id.btnOK);
        if (!until(8000, () -> texts().contains("Import finished."))) throw new AssertionError(file + ": " + texts());
        tap(R.id.btnOK);
    }

    /** Whether the catalogue's Endurance Base (101) and Threshold Intervals (102) are stored, files last. */
    public static boolean catalogued(Context context) {
        return DataBaseUtils.queryAllData(context, "_id IN (?, ?) AND _jsonFilePath != ''", new String[]{"101", "102"}, "").size() == 2;
    }

    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** A ride of 20 s going north from 25.0N 121.5E and climbing 2 m a second, as a FIT activity; workout names the plan item ridden, or null. */
    public static File fit(File file, String workout) throws Exception {
        long t0 = 1600000000000L;
        file.getParentFile().mkdirs();
        FileEncoder encoder = new FileEncoder(file);
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setTimeCreated(new DateTime(new Date(t0)));
        encoder.write(id);
        if (workout != null) {
            WorkoutMesg plan = new WorkoutMesg();
            plan.setWktName(workout);
            encoder.write(plan);
        }
        for (int i = 0; i < 20; i++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(new Date(t0 + i * 1000)));
            record.setPositionLat((int) ((25.0 + i * 0.0005) * Math.pow(2, 31) / 180));
            record.setPositionLong((int) (121.5 * Math.pow(2, 31) / 180));
            record.setAltitude(100f + 2 * i);
            record.setDistance(55f * i);
            record.setPower(180);
            encoder.write(record);
        }
        SessionMesg session = new SessionMesg();
        session.setStartTime(new DateTime(new Date(t0)));
        session.setTimestamp(new DateTime(new Date(t0 + 20000)));
        session.setTotalTimerTime(20f);
        session.setTotalDistance(55f * 19);
        session.setTotalAscent(38);
        encoder.write(session);
        encoder.close();
        return file;
    }
}
