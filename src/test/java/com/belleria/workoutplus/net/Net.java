package com.belleria.workoutplus.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.host.Start;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBase;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ThirdPartyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The network jobs' shared steps: signing in on the account screen and reading what the local servers were asked. */
final class Net {

    private Net() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences accounts() {
        return app().getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);
    }

    /** Opens the party's account screen as checkShouldGotoBelleriaLogin does, types the input and signs in */
    static ThirdPartyActivity signIn(String party, String... input) throws Exception {
        ThirdPartyActivity activity = Robolectric.buildActivity(ThirdPartyActivity.class,
                new Intent(app(), ThirdPartyActivity.class).putExtra("PartyName", party)).setup().get();
        Services.settle(300);
        if (input.length == 2) {
            ((EditText) activity.findViewById(R.id.etAccount)).setText(input[0]);
            ((EditText) activity.findViewById(R.id.etPassword)).setText(input[1]);
        } else {
            ((EditText) activity.findViewById(R.id.etCode)).setText(input[0]);
        }
        return answered(activity);
    }

    /** Presses the account screen's sign-in button and runs the app until the sign-in has its answer. */
    static ThirdPartyActivity answered(final ThirdPartyActivity activity) throws Exception {
        activity.findViewById(R.id.btnLogin).performClick();
        until(20000, () -> activity.findViewById(R.id.btnLogin).isEnabled());
        return activity;
    }

    /** Sets the party row's flags as its switches would. */
    static void flags(String party, boolean getRoute, boolean getCourse, boolean autoUpload) {
        PartyData row = DataBaseUtils.queryParty_name(app(), party);
        row.setGetRoute(getRoute);
        row.setGetCourse(getCourse);
        row.setAutoUpload(autoUpload);
        DataBaseUtils.updateParty(app(), row);
    }

    /** The servers' request lines ("METHOD host/path -> status") since start() containing the text, oldest first. */
    static List<String> requests(String text) {
        List<String> lines = new ArrayList<>();
        synchronized (LocalServers.held("requests")) {
            for (Map<String, Object> line : LocalServers.held("requests").subList(first, LocalServers.held("requests").size())) {
                if (String.valueOf(line.get("line")).contains(text)) lines.add((String) line.get("line"));
            }
        }
        return lines;
    }

    private static int first;

    /**
     * The app's start on a device with its storage mounted: the launcher activity and what it opens, with the local
     * servers and services hosted. The app's
     * databases outlive a test in this JVM, so the accounts left signed in by earlier tests are signed out first.
     */
    static Activity start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalServers.start();
        Services.host();
        first = LocalServers.held("requests").size();
        for (PartyData row : DataBaseUtils.queryAllParty(app())) {
            row.setLoginStatus(false);
            DataBaseUtils.updateParty(app(), row);
            flags(row.getPartyName(), false, false, false);
        }
        return Start.launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Drops the plans of a type that earlier tests in this JVM left behind. */
    static void dropPlans(String type) {
        for (Plan plan : DataBaseUtils.queryAllData(app(), "_type=?", new String[]{type}, "")) DataBaseUtils.deletePlan(app(), plan);
    }

    /** Drops the routes of a type that earlier tests in this JVM left behind. */
    static void dropRoutes(String type) {
        new DataBase(app()).deleteDB("Table_Route", "_type=?", new String[]{type});
    }

    /** Every text shown under the view. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Runs the app until the check holds or the time is up. */
    static boolean until(long millis, java.util.concurrent.Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (check.call()) return true;
            Services.settle(200);
        }
        return check.call();
    }
}
