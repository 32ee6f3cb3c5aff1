package com.belleria.workoutplus.go;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.host.device.BleStandIn;
import com.belleria.host.device.FtmsTrainer;
import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.datamanager.ActivityRecordService;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.DeviceSharedPreferences;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.route.RouteDetailActivity;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapView;
import com.google.android.libraries.maps.OnMapReadyCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rider of the ride tests: the app started from its main screen with a stand-in trainer saved as the app saves a
 * picked trainer (so the app connects it on start), the screens the app opens driven through their lifecycle, and the
 * ride run in real seconds (the recording loop is a real timer) with Robolectric's clock kept in pace.
 */
public final class Rider {
    final Application app = RuntimeEnvironment.getApplication();
    final BleStandIn trainer;
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    private Rider(BleStandIn trainer) {
        this.trainer = trainer;
    }

    /** The app's start with an FTMS trainer in range and saved, or (connected=false) with none. */
    static Rider start(boolean connected) throws Exception {
        return start(connected ? new FtmsTrainer() : null, BLEGateway.DEVICE_TYPE_FTM);
    }

    static Rider start(BleStandIn trainer, int type) throws Exception {
        LocalServers.start();
        Services.host();
        Rider r = new Rider(trainer);
        BleStandIn.cadence = 90;
        BleStandIn.heartRate = 130;
        shadowOf(r.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // frames come with the clock, as on a phone, instead of running an animation to its end at once
        ShadowChoreographer.setPaused(true);
        if (trainer != null) {
            trainer.inRange();
            DeviceSharedPreferences.saveTrainer(r.app, new BLEDevice(trainer.device, type));
        }
        r.mStack.push(Robolectric.buildActivity(MainActivity.class).setup());
        r.run(2000);
        return r;
    }

    /** Imports a GPX route as a user does (ImportActivity on the file): ele[i] is the altitude of the i-th point,
     *  27.8 m north of the one before. */
    MyRoute importRoute(String name, double... ele) throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>\n");
        for (int i = 0; i < ele.length; i++) gpx.append(String.format(Locale.US, "<trkpt lat=\"%.5f\" lon=\"121.5\"><ele>%.1f</ele></trkpt>\n", 25 + i * 0.00025, ele[i]));
        File file = new File(app.getExternalFilesDir("import"), name + ".gpx");
        FileWriter writer = new FileWriter(file);
        writer.write(gpx.append("</trkseg></trk></gpx>\n").toString());
        writer.close();
        open(new Intent(app, ImportActivity.class).setData(Uri.fromFile(file)));
        click(R.id.btnOK);
        String done = app.getString(R.string.msg_import_success);
        for (int i = 0; i < 200 && !texts(top().getWindow().getDecorView()).contains(done); i++) run(200);
        click(R.id.btnOK);
        for (MyRoute route : DataBaseUtils.readMyRoute(app)) if (name.equals(route.getName())) return route;
        throw new AssertionError("route not imported");
    }

    /** Opens the route's detail screen and presses go there. */
    Activity go(MyRoute route) {
        open(new Intent(app, RouteDetailActivity.class).putExtra("_id", route.getId()).putExtra("_type", route.getType()));
        shadowOf(top()).clickMenuItem(R.id.action_go);
        run(300);
        return top();
    }

    /** Lets the ride screen get ready and count down to the start. */
    void countdown() {
        for (int i = 0; i < 100 && dialog("Timer") == null; i++) run(200);
        if (dialog("Timer") == null) throw new AssertionError("no countdown");
        for (int i = 0; i < 40 && dialog("Timer") != null; i++) run(100);
    }

    /** The ride screen's map, as its MapView hands it out. */
    GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) ((ViewGroup) top().findViewById(R.id.maplayout)).getChildAt(0)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        run(0);
        return map[0];
    }

    /** Whether the ride screen shows its finish page. */
    boolean finished() {
        return top() instanceof GoActivity && ((GoActivity) top()).getSupportFragmentManager().findFragmentByTag(GoFinishFragment.TAG) != null;
    }

    /** The finish page's message. */
    String finishMessage() {
        return texts(((GoActivity) top()).getSupportFragmentManager().findFragmentByTag(GoFinishFragment.TAG).getView().findViewById(R.id.tvMessage));
    }

    Activity top() {
        return mStack.peek().get();
    }

    /** Opens the activity as the app's own startActivity would, from the screen on top. */
    Activity open(Intent intent) {
        top().startActivity(intent);
        run(300);
        return top();
    }

    /** Lets the app run for ms of Robolectric's clock, then opens started activities and ends finished ones. */
    void run(long ms) {
        Services.settle(ms);
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    mStack.peek().pause();
                    opened.setup();
                    mStack.peek().stop();
                    mStack.push(opened);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                changed = true;
            }
            for (Iterator<ActivityController<? extends Activity>> i = mStack.iterator(); i.hasNext(); ) {
                ActivityController<? extends Activity> c = i.next();
                if (c.get().isFinishing() && mStack.size() > 1) {
                    boolean top = c == mStack.peek();
                    i.remove();
                    end(top ? c.pause().stop() : c);
                    if (top) mStack.peek().restart().resume();
                    changed = true;
                }
            }
            if (changed) Services.settle(100);
        }
    }

    /** Destroys the stopped activity. A ride screen was the record service's only client: Android then ends the service
     *  and the next ride binds a new one, which the host's one service does not do by itself. */
    private void end(ActivityController<? extends Activity> c) {
        c.destroy();
        if (c.get() instanceof GoActivity) {
            ActivityRecordService service = Robolectric.buildService(ActivityRecordService.class).create().get();
            Intent intent = new Intent(app, ActivityRecordService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Rides for the given seconds: the trainer reports each second, the app's clock keeps pace with the real one. */
    void ride(int seconds) {
        for (int s = 0; s < seconds; s++) {
            if (trainer != null) trainer.tick();
            for (int i = 0; i < 10; i++) {
                long t0 = System.nanoTime();
                run(0);
                sleep(100 - (System.nanoTime() - t0) / 1000000);
            }
        }
    }

    /** Rides until the condition holds, at most the given seconds. */
    boolean rideUntil(int seconds, Condition condition) {
        for (int s = 0; s < seconds; s++) {
            if (condition.holds()) return true;
            ride(1);
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds();
    }

    static void sleep(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog shown under the tag by the screen on top (the app's dialogs are support DialogFragments). */
    Dialog dialog(String tag) {
        Fragment f = ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag(tag);
        return f instanceof DialogFragment && f.isAdded() ? ((DialogFragment) f).getDialog() : null;
    }

    /** Clicks the view in the dialog, then lets the app run. */
    void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        run(300);
    }

    void click(int id) {
        top().findViewById(id).performClick();
        run(300);
    }

    /** Taps the item of the list or grid whose texts hold the text; returns the screen on top afterwards. */
    Activity tap(int listId, String text) {
        AbsListView list = top().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(text)) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                run(300);
                return top();
            }
        }
        throw new AssertionError("no item \"" + text + "\"");
    }

    /** The visible texts under the view, separated by blanks. */
    public static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** Leaves the app: the trainer goes, every screen is destroyed. */
    void quit() {
        if (trainer != null) trainer.outOfRange();
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> c = mStack.pop();
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }
}
