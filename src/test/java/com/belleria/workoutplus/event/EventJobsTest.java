/*
 * Each test signs a rider in against local servers. It then drives the event screens as single
 * Robolectric activities, passing intents and activity results between them by hand. Events are
 * created on the server through Riders, with either the signed-in rider's token or a second
 * rider's (owner). Opening an event's detail stores it in the app's database. Assertions then read
 * the screens, DataBaseUtils, and the records LocalServers holds. Asynchronous work is waited out
 * with Services.settle or polled with Riders.await up to a deadline, and most polls wait until the
 * cloud members of a detail screen have arrived.
 */
package com.belleria.workoutplus.event;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.WelcomeActivity;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.qrcode.MyCaptureActivity;
import com.belleria.workoutplus.ride.WorkoutListActivity;
import com.belleria.workoutplus.view.MyDialogFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    /**
     * The L makes the product a long, so offsets such as 48 * HOUR = 172,800,000 ms stay long
     * arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Resolved against the working directory, and sent as the route of every event the tests
     * create.
     */
    private static final File ROUTE = new File("stubs/data/routes/R-3001.json");

    private Application app;
    /**
     * Token of a second rider, so events created with it belong to someone other than the
     * signed-in rider.
     */
    private String owner;

    @Before
    public void setUp() throws Exception {
        // The servers start before the services and the sign-in that talk to them.
        LocalServers.start();
        Services.host();
        Riders.signIn();
        app = RuntimeEnvironment.getApplication();
        owner = Riders.rider();
    }

    /** Events the app stored from the cloud fill the hidden Events tab's five lists. */
    @Test
    public void eventListsSortStoredEvents() throws Exception {
        // The signed-in rider's own token, read from the app's preferences, so the "Soon" event is
        // created by the app's rider.
        String token = app.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE).getString("Belleria_Token", null);
        // A random suffix keeps this run's titles apart from events already on the server. shows()
        // matches titles together with it.
        String tag = " " + UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Soon starts in 1 h, Later starts in 48 h, and Past ended an hour ago.
        String mine = Riders.createEvent(token, "route", "Soon" + tag, now + HOUR, now + 2 * HOUR, ROUTE).getString("id");
        String open = Riders.createEvent(owner, "route", "Later" + tag, now + 48 * HOUR, now + 49 * HOUR, ROUTE).getString("id");
        String ended = Riders.createEvent(owner, "route", "Past" + tag, now - 3 * HOUR, now - HOUR, ROUTE).getString("id");
        for (String[] event : new String[][]{{token, mine}, {owner, open}, {owner, ended}}) {
            // Opening each event's detail is what stores it in the app, and the code is built from
            // the creator's token and the event id.
            open(new Intent(app, EventDetailActivity.class).putExtra("qrcodeString", Riders.qrCode(event[0], event[1])));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.navigation);
        // The event item is selected even though it is hidden, as the next assertion requires, so
        // that its lists load.
        navigation.setSelectedItemId(R.id.navigation_event);
        Services.settle(500);
        assertFalse(navigation.getMenu().findItem(R.id.navigation_event).isVisible());
        Map<String, List<String>> lists = lists((RecyclerView) main.findViewById(R.id.recycler_view));

        // Each triple reads (Soon, Later, Past). Soon is expected in coming-soon, joined and
        // my-created, Later only in unjoined, and Past only in ended.
        assertEquals(Arrays.asList(true, false, false), shows(lists.get(app.getString(R.string.Category_Event_ComimgSoon)), tag));
        assertEquals(Arrays.asList(true, false, false), shows(lists.get(app.getString(R.string.Category_Event_Joined)), tag));
        assertEquals(Arrays.asList(false, true, false), shows(lists.get(app.getString(R.string.Category_Event_Unjoined)), tag));
        assertEquals(Arrays.asList(true, false, false), shows(lists.get(app.getString(R.string.Category_Event_MyCreated)), tag));
        assertEquals(Arrays.asList(false, false, true), shows(lists.get(app.getString(R.string.Category_Event_Ended)), tag));
    }

    /** A workout picked from the list, a start date and time picked, saved to the cloud with its file, then shown. */
    @Test
    public void createdEventIsPostedStoredAndShown() throws Exception {
        // Waits up to 10 s until plan 101 titled "X" is in the database, because the workout
        // picked later must exist.
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return DataBaseUtils.isDataExist(app, 101, "X");
            }
        }, 10000));
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        Services.settle(100);
        MyDialogFragment picker = (MyDialogFragment) create.getSupportFragmentManager().findFragmentByTag("TeamRidePicker");
        // The second item of the ride-type picker leads to a workout list started for a result.
        shadowOf((AlertDialog) picker.getDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(WorkoutListActivity.class.getName(), pick.intent.getComponent().getClassName());

        WorkoutListActivity list = Robolectric.buildActivity(WorkoutListActivity.class, pick.intent).setup().get();
        Services.settle(500);
        ListView plans = (ListView) list.findViewById(R.id.list);
        for (int i = 0; i < plans.getAdapter().getCount(); i++) {
            // Only rows whose item is a Plan with id 101 are tapped, and the loop goes on over
            // every row.
            if (plans.getAdapter().getItem(i) instanceof Plan && ((Plan) plans.getAdapter().getItem(i)).getId() == 101) {
                plans.getAdapter().getView(i, null, plans).findViewById(R.id.imgbtnGo).performClick();
            }
        }
        assertTrue(list.isFinishing());
        // Robolectric does not return results between separately built activities, so the list's
        // result is handed to the creator by hand.
        shadowOf(create).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        Calendar start = Calendar.getInstance();
        // The start is set to tomorrow's date, and the date positive button then brings up the
        // time picker.
        start.add(Calendar.DATE, 1);
        create.findViewById(R.id.tvStartDate).performClick();
        Services.settle(100);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.settle(100);
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("TimePicker")).getDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.settle(100);
        // A random title picks this event out among everything the server holds.
        String name = "Evening " + UUID.randomUUID();
        ((EditText) create.findViewById(R.id.etName)).setText(name);
        shadowOf(create).clickMenuItem(R.id.action_save);

        Intent shown = startedWithin(create, EventDetailActivity.class, 10000);
        Event event = (Event) shown.getSerializableExtra("Event");
        Map<String, Object> posted = null;
        // When more than one record matches the title, the last one wins.
        for (Map<String, Object> held : LocalServers.held("events").toArray(new Map[0])) {
            if (name.equals(held.get("title"))) posted = held;
        }
        assertEquals("workout", posted.get("type"));
        // Only the first 19 characters are compared, for example "yyyy-MM-dd" + "T18:30:00", so
        // anything after the seconds is ignored.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()) + "T18:30:00", ((String) posted.get("startDatetime")).substring(0, 19));
        Plan plan = (Plan) DataBaseUtils.queryDataFromId(app, 101).get(0);
        // The posted file must be byte-for-byte the stored plan's JSON file.
        assertArrayEquals(Files.readAllBytes(new File(plan.getJsonFilePath()).toPath()), (byte[]) posted.get("file"));
        assertEquals(String.valueOf(posted.get("id")), event.getId());
        assertTrue(event.getIsJoind());
        // The plan is stored again under the event's id and keeps the workout's title.
        assertEquals(plan.getTitle(), ((Plan) DataBaseUtils.queryDataFromId(app, Long.parseLong(event.getId())).get(0)).getTitle());
        assertEquals(name, text(Robolectric.buildActivity(EventDetailActivity.class, shown).setup().get(), R.id.tvName));
    }

    /** The scanner hands in another rider's event code; the event opens, stored as not joined, with its route. */
    @Test
    public void scannedEventOpensInDetail() throws Exception {
        long now = System.currentTimeMillis();
        String id = Riders.createEvent(owner, "route", "Harbour sprint", now + 2 * HOUR, now + 3 * HOUR, ROUTE).getString("id");
        // Camera permission is granted so that JoinEventActivity starts the scanner at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        JoinEventActivity join = Robolectric.buildActivity(JoinEventActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(join).getNextStartedActivityForResult();
        assertEquals(MyCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Stands for the scanner's answer: the QR text plus its format, in the extras the zxing
        // Intents.Scan keys name.
        Intent scanned = new Intent().putExtra(Intents.Scan.RESULT, Riders.qrCode(owner, id))
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(join).receiveResult(scan.intent, android.app.Activity.RESULT_OK, scanned);
        // The join screen hands off to the detail and finishes.
        assertTrue(join.isFinishing());

        final EventDetailActivity detail = open(shadowOf(join).getNextStartedActivity());
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                // The poll lasts until the go button turns enabled, up to 10 s.
                return detail.findViewById(R.id.btnGo).isEnabled();
            }
        }, 10000));
        assertEquals("Harbour sprint", text(detail, R.id.tvName));
        // The join button still offers to participate, which fits the stored not-joined state.
        assertEquals(app.getString(R.string.event_detail_participate), text(detail, R.id.btnJoin));
        assertFalse(DataBaseUtils.readEvent(app, id).getIsJoind());
        // The route is stored under the event id with type "EVENT".
        assertEquals("River Loop", DataBaseUtils.readMyRoute(app, id, "EVENT").getName());
    }

    /** The event link goes through the launcher and the sign-in gate, imports the event by its code and opens it. */
    @Test
    public void eventLinkImportsTheEvent() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject created = Riders.createEvent(owner, "route", "Link ride", now + 2 * HOUR, now + 3 * HOUR, ROUTE);
        Uri link = Uri.parse(linkScheme() + "://eventid/" + created.getInt("code"));
        ImportEventActivity first = Robolectric.buildActivity(ImportEventActivity.class,
                new Intent(Intent.ACTION_VIEW, link).setClass(app, ImportEventActivity.class)).setup().get();
        Intent welcome = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The first import screen only forwards to the launcher, carrying the code in "eventid" (0
        // if absent).
        assertEquals(created.getInt("code"), welcome.getIntExtra("eventid", 0));

        WelcomeActivity launcher = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // The launcher's next started intent brings up the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Services.settle(500);
        ShadowActivity.IntentForResult imported = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImportEventActivity.class.getName(), imported.intent.getComponent().getClassName());
        // The main screen asks for the import with request code 789.
        assertEquals(789, imported.requestCode);

        final ImportEventActivity second = Robolectric.buildActivity(ImportEventActivity.class, imported.intent).setup().get();
        // The poll lasts until the import screen reports success, up to 10 s.
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return text(second, R.id.tvText).equals(app.getString(R.string.hint_get_event_success));
            }
        }, 10000));
        second.findViewById(R.id.btnOK).performClick();
        // The import's result is given back to the main screen by hand, and the main screen then
        // starts the detail.
        shadowOf(main).receiveResult(imported.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        EventDetailActivity detail = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Link ride", text(detail, R.id.tvName));
        assertEquals(created.getString("id"), DataBaseUtils.readEvent(app, created.getString("id")).getId());
    }

    /** Joining and leaving another rider's event, showing an own event's QR code and cancelling it. */
    @Test
    public void detailJoinsLeavesSharesAndCancels() throws Exception {
        long now = System.currentTimeMillis();
        String theirs = Riders.createEvent(owner, "route", "Their ride", now + 2 * HOUR, now + 3 * HOUR, ROUTE).getString("id");
        // Another rider's event opens with one member, its creator.
        final EventDetailActivity other = open(new Intent(app, EventDetailActivity.class).putExtra("qrcodeString", Riders.qrCode(owner, theirs)));
        other.findViewById(R.id.btnJoin).performClick();
        // Joining adds the app's rider, so the poll waits for exactly two members.
        assertTrue(Riders.await(members(other, 2), 10000));
        assertTrue(DataBaseUtils.readEvent(app, theirs).getIsJoind());
        assertEquals(View.VISIBLE, other.findViewById(R.id.btnGo).getVisibility());
        // A second tap leaves the event, after the confirmation prompt.
        other.findViewById(R.id.btnJoin).performClick();
        confirm(other);
        assertTrue(Riders.await(members(other, 1), 10000));
        assertFalse(DataBaseUtils.readEvent(app, theirs).getIsJoind());

        String token = app.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE).getString("Belleria_Token", null);
        String mine = Riders.createEvent(token, "route", "My ride", now + 2 * HOUR, now + 3 * HOUR, ROUTE).getString("id");
        String code = Riders.qrCode(token, mine);
        final EventDetailActivity own = open(new Intent(app, EventDetailActivity.class).putExtra("qrcodeString", code));
        own.findViewById(R.id.btnQR).performClick();
        Services.settle(100);
        // The QR text is JSON, and its "code" number is what the screen shows as the server code.
        assertEquals(String.valueOf(new JSONObject(code).getInt("code")), text(own, R.id.tvServerCode));
        Bitmap qr = ((BitmapDrawable) ((ImageView) own.findViewById(R.id.imgQRcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decoding the shown bitmap with zxing must give back the exact QR text.
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // Pops the QR view off the back stack before the cancel button is used.
        own.getSupportFragmentManager().popBackStackImmediate();
        own.findViewById(R.id.btnCancel).performClick();
        confirm(own);
        assertTrue(Riders.await(new Callable<Boolean>() {
            public Boolean call() {
                return text(own, R.id.tvStatus).equals(app.getString(R.string.event_detail_status_cancelled));
            }
        }, 10000));
        assertEquals(Event.EventStatus.c, DataBaseUtils.readEvent(app, mine).getStatus());
        // The server's copy must carry status "c" as well as the local one.
        assertEquals("c", Riders.rest("GET", "/events/" + mine, token, null).getJSONObject("data").getString("status"));
    }

    /** Starts an event detail and waits for its members from the cloud. */
    private EventDetailActivity open(Intent intent) throws Exception {
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        final EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // members() checks for an exact count, so open only returns once the list holds exactly
        // one member.
        assertTrue(Riders.await(members(detail, 1), 10000));
        return detail;
    }

    /** The next activity of the given class that the activity starts, waiting for it. */
    private static Intent startedWithin(android.app.Activity activity, Class<?> type, long millis) throws Exception {
        // Each round drains every intent started so far, then settles 100 ms. Intents of other
        // classes are consumed and not seen again.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Services.settle(100)) {
            for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
            }
        }
        // Reached only after the deadline passes with no matching start.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static Callable<Boolean> members(final EventDetailActivity detail, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Reads the detail's member list directly, which this class can reach from the
                // same package.
                return detail.mMemberDataList.size() == count;
            }
        };
    }

    private static void confirm(EventDetailActivity activity) {
        // Settles first so that the prompt fragment exists, then settles again so that the
        // confirmed action can run.
        Services.settle(100);
        MyDialogFragment prompt = (MyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Prompt");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.settle(100);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names each category row of the tab shows, bound through the tab's own adapters. */
    private static Map<String, List<String>> lists(RecyclerView categories) {
        // Keys are category titles, so two rows with the same title would keep only the last one's
        // names.
        Map<String, List<String>> lists = new HashMap<>();
        RecyclerView.Adapter outer = categories.getAdapter();
        for (int i = 0; i < outer.getItemCount(); i++) {
            // Each position gets a holder created and bound through the adapter, so every item is
            // read without any layout pass.
            RecyclerView.ViewHolder row = outer.createViewHolder(categories, outer.getItemViewType(i));
            outer.bindViewHolder(row, i);
            RecyclerView items = (RecyclerView) row.itemView.findViewById(R.id.recycler_view);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < items.getAdapter().getItemCount(); j++) {
                RecyclerView.ViewHolder item = items.getAdapter().createViewHolder(items, items.getAdapter().getItemViewType(j));
                items.getAdapter().bindViewHolder(item, j);
                names.add(((TextView) item.itemView.findViewById(R.id.tv_title)).getText().toString());
            }
            lists.put(((TextView) row.itemView.findViewById(R.id.title)).getText().toString(), names);
        }
        return lists;
    }

    /** Whether the list shows this test's soon, later and past events. */
    private static List<Boolean> shows(List<String> names, String tag) {
        // The returned list reads (Soon, Later, Past).
        return Arrays.asList(names.contains("Soon" + tag), names.contains("Later" + tag), names.contains("Past" + tag));
    }

    /**
     * The scheme ImportEventActivity's link check compares with, read out of the class: the string constant it loads
     * right after asking the Uri for its scheme.
     */
    private static String linkScheme() throws Exception {
        final String[] scheme = new String[1];
        // Every method of the class is visited, and the flag is checked against each constant
        // load.
        new ClassReader(ImportEventActivity.class.getResourceAsStream("ImportEventActivity.class")).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    private boolean afterGetScheme;

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                        // Any method call resets the flag, and only a call to Uri.getScheme sets
                        // it, so only a constant loaded with no call in between counts.
                        afterGetScheme = owner.equals("android/net/Uri") && method.equals("getScheme");
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        // Only the first match in the class is kept, and any constant load clears
                        // the flag.
                        if (afterGetScheme && scheme[0] == null) scheme[0] = (String) value;
                        afterGetScheme = false;
                    }
                };
            }
        }, 0);
        // Fails the test when the class loads no constant right after getScheme.
        assertNotNull(scheme[0]);
        return scheme[0];
    }
}
