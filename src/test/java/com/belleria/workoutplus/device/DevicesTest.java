/*
 * Drives the app's device screens and the group-ride gateway against BleStandIn devices and local
 * servers. Most tests start the app through Screens, walk More -> Devices and choose a device from
 * a scan list. They then check both the screens and BLEGateway's connection state and readings;
 * pick does these steps for trainers. listen hooks a gateway listener that records the latest
 * reading array and sums distance, and later assertions read both. Each test sets BleStandIn
 * statics such as cadence and heartRate itself before use, and tearDown closes the screens after
 * each test.
 */
package com.belleria.workoutplus.device;

import android.animation.ValueAnimator;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.ParcelUuid;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.device.BleStandIn;
import com.belleria.host.device.CscSensor;
import com.belleria.host.device.DfuZipNames;
import com.belleria.host.device.GroupRideLeader;
import com.belleria.host.device.HeartRateStrap;
import com.belleria.host.device.MageneTrainer;
import com.belleria.host.device.NozaTrainer;
import com.belleria.host.device.TacxTrainer;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.sportmanager.ble.gatt.FileServer;
import com.belleria.stubs.server.LocalServers;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.device.gatt.EtenServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs and the group ride from More -> Devices with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Used for resource strings and for the app's file paths and database.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Set by each test through Screens.start; it stays null when a test fails before that, which
     * tearDown checks.
     */
    private Screens mApp;
    /**
     * Latest array from BLEGateway's listener. The tests read index 0 as a distance step, 1 as
     * cadence, 3 as speed and 4 as heart rate.
     */
    private double[] mLast;
    /**
     * Sum of the positive data[0] values seen since the last reset; wheelSize zeroes it before
     * measuring.
     */
    private double mDistance;

    @After
    public void tearDown() {
        // Closes every screen so the next test starts with a fresh Screens.
        if (mApp != null) mApp.quit();
    }

    private String text(int id) {
        // Reads the view from whichever screen is on top now, so the call must come after that
        // screen is open.
        return ((TextView) mApp.top().findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return mContext.getString(id);
    }

    private void listen() {
        // mLast stays null until the first callback, so tests call listen before the tick whose
        // values they assert.
        BLEGateway.registerListener(new BLEGateway.Listener() {
            @Override
            public void onValueChanged(double[] data) {
                // A copy is kept so that mLast holds this call's values even if the passed array
                // is filled again later.
                mLast = data.clone();
                // Zero and negative values are skipped, so only real distance steps add up.
                if (data[0] > 0) mDistance += data[0];
            }
        });
    }

    /** Starts the app and picks the trainer on More -> Devices -> Trainer -> Trainer; back on TrainerActivity. */
    private void pick(BleStandIn trainer) throws Exception {
        // cadence is static, so this pedalling value of 90 applies to every test device from
        // before the trainer comes in range.
        BleStandIn.cadence = 90;
        trainer.inRange();
        mApp = Screens.start();
        mApp.devices();
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer));
        // The first tap opens a screen that again lists a Trainer row; this second tap, on the new
        // top screen's list, opens the trainer scan.
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer));
        // Advertising starts only once the scan screen is open; the 1100 ms run lets the scan
        // report the devices before the list is searched.
        BleStandIn.advertiseAll();
        mApp.run(1100);
        // tap throws an AssertionError listing the rows if the trainer's name never shows up.
        mApp.tap(R.id.scanTrainerList, trainer.device.getName());
        mApp.run(500);
    }

    private static EditText editText(View view) {
        // Depth-first search for the first EditText under view, returning null when there is none;
        // it is used for dialog fields that have no known id.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String md5(File file) throws Exception {
        // Signum 1 keeps the digest positive, and %032X pads with leading zeros to 32 uppercase
        // hex digits, so a digest that starts with a zero byte still gives 32 characters.
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
    }

    @Test
    @Config(shadows = BleStandIn.ScanFilter.class)
    public void heartRateStrap() throws Exception {
        HeartRateStrap strap = new HeartRateStrap();
        strap.inRange();
        // A speed/cadence sensor and a trainer are also in range, so the exact row check below
        // proves that the heart-rate scan lists only the strap.
        new CscSensor().inRange();
        new TacxTrainer().inRange();
        mApp = Screens.start();
        mApp.devices();
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_HRM));
        assertTrue(mApp.top() instanceof ScanHrmActivity);
        BleStandIn.advertiseAll();
        mApp.run(1100);
        // Each text in a row is followed by a space, and each row ends with a newline, hence the
        // name plus " \n" for one row.
        assertEquals(strap.device.getName() + " \n", mApp.rows(R.id.scanHrmList));

        mApp.tap(R.id.scanHrmList, strap.device.getName());
        assertTrue(mApp.top() instanceof MyDeviceActivity);
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_HRM) + " " + strap.device.getName()));
        // Choosing the strap stores its address in the device preferences as well as connecting
        // it.
        assertEquals(strap.device.getAddress(), DeviceSharedPreferences.readHRM(mContext).address);
        assertTrue(BLEGateway.IsHrmConnected());
        listen();
        // The next tick notifies 142 bpm, which is expected both from the gateway and at index 4
        // of the listener array.
        BleStandIn.heartRate = 142;
        strap.tick();
        mApp.run(100);
        assertEquals(142, BLEGateway.getHRMReading(), 0);
        assertEquals(142, mLast[4], 0);
    }

    @Test
    @Config(shadows = BleStandIn.ScanFilter.class)
    public void speedCadenceSensor() throws Exception {
        CscSensor sensor = new CscSensor();
        sensor.inRange();
        new HeartRateStrap().inRange();
        mApp = Screens.start();
        mApp.devices();
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_CSC));
        assertTrue(mApp.top() instanceof ScanCscActivity);
        BleStandIn.advertiseAll();
        mApp.run(1100);
        assertEquals(sensor.device.getName() + " \n", mApp.rows(R.id.scanCscList));

        mApp.tap(R.id.scanCscList, sensor.device.getName());
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_CSC) + " " + sensor.device.getName()));
        assertTrue(BLEGateway.IsCscConnected());
        listen();
        BleStandIn.cadence = 75;
        for (int i = 0; i < 3; i++) {
            sensor.tick();
            mApp.run(100);
        }
        // The cadence must match 75 within 1, both from the gateway and at index 1 of the listener
        // array.
        assertEquals(75, BLEGateway.getCSCReading(), 1);
        assertEquals(75, mLast[1], 1);
    }

    @Test
    public void lostTrainerComesBack() throws Exception {
        TacxTrainer t = new TacxTrainer();
        pick(t);
        listen();
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer));
        ListView list = mApp.top().findViewById(R.id.scanTrainerList);
        // The icon is taken once from a row built by the adapter, and the later checks re-read its
        // drawable. They pass only if the app updates this same row view when the link state
        // changes.
        ImageButton icon = (ImageButton) list.getAdapter().getView(0, null, list).findViewById(R.id.ConnectionStateIcon);
        assertEquals(R.drawable.icn_link, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Going out of range must clear the connection and switch to the unlink drawable. It must
        // also show a toast with the name, a full-width colon and the not-connected text, and set
        // speed index 3 to NO_READING.
        t.outOfRange();
        mApp.run(200);
        assertFalse(BLEGateway.IsTrainerConnected());
        assertEquals(R.drawable.icn_unlink, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(t.device.getName() + "：" + string(R.string.MyDevice_Status_Not_Connected), ShadowToast.getTextOfLatestToast());
        assertEquals(BLEGateway.NO_READING, mLast[3], 0);

        // Coming back in range reconnects within 200 ms without a tap. Two ticks follow before
        // speed is checked against the trainer's field within 0.01.
        t.inRange();
        mApp.run(200);
        assertTrue(BLEGateway.IsTrainerConnected());
        assertEquals(R.drawable.icn_link, shadowOf(icon.getDrawable()).getCreatedFromResId());
        t.tick();
        t.tick();
        mApp.run(100);
        assertEquals(t.speed, mLast[3], 0.01);
    }

    @Test
    @Config(instrumentedPackages = "no.nordicsemi.android.dfu.internal", shadows = DfuZipNames.class)
    public void firmwareFromServer() throws Exception {
        NozaTrainer t = new NozaTrainer();
        pick(t);
        // the version read on connect is newer on the server: the app offers the update
        assertTrue(mApp.top() instanceof DialogActivity);
        // Accepting the offer opens the firmware screen. It shows the serial, the installed
        // version, and the server's newer version after a full-width colon and a newline.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.run(300);
        assertTrue(mApp.top() instanceof TrainerFirmwareActivity);
        assertEquals("01234", text(R.id.TrainerSNText));
        assertEquals("BT204.2.1.05", text(R.id.TrainerFirmwareVersionText));
        assertEquals(string(R.string.MyDevice_Firmware_New_Available) + "：\nBT204.2.2.00", text(R.id.TrainerUpdateStatusText));
        assertEquals(string(R.string.MyDevice_Firmware_Update_Now), text(R.id.TrainerUpdateButton));

        mApp.top().findViewById(R.id.TrainerUpdateButton).performClick();
        View busy = mApp.top().findViewById(R.id.TrainerFirmwareBusyingPane);
        // Polls up to 200 times every 250 ms, at most 50 s of app time, until the busy pane hides;
        // the checks after it run either way.
        for (int i = 0; i < 200 && busy.getVisibility() == View.VISIBLE; i++) mApp.run(250);
        File zip = new File(DeviceConstant.getNozaFirmwareSavePath(mContext), "N1_1.2.0.zip");
        // The downloaded zip must match the server's file byte for byte, compared by MD5.
        assertEquals(md5(new File("stubs/data/firmware/N1_1.2.0.zip")), md5(zip));
        // the trainer was told to restart in its bootloader, which came in range as "Dfu 01234"
        assertArrayEquals(new byte[]{(byte) 0xEA, (byte) 0xA8}, t.lastWrite("a026e002-0a7d-4ab3-97fa-f1500f9feb8b"));
        assertEquals("Dfu 01234", t.bootloader.device.getName());
        // DfuService connects to the bootloader, which has no DFU service to answer the transfer
        assertEquals(string(R.string.MyDevice_Firmware_Update_Fail) + " (DFU CHARACTERISTICS NOT FOUND)", text(R.id.TrainerUpdateStatusText));
    }

    @Test
    @Config(instrumentedPackages = "no.nordicsemi.android.dfu.internal", shadows = DfuZipNames.class)
    public void localFirmware() throws Exception {
        MageneTrainer t = new MageneTrainer();
        // The local firmware folder gets a zip and an info JSON that names the zip's digest in
        // lower case; md5 returns upper case, hence the toLowerCase.
        File dir = new File(DeviceConstant.getNozaFirmwareLocalPath(mContext));
        File zip = new File(dir, "S_1.0.4.zip");
        // Files.copy without options throws when the target already exists, so the folder must not
        // already hold this zip.
        Files.copy(new File("stubs/data/firmware/N1_1.2.0.zip").toPath(), zip.toPath());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "info"))) {
            // The info names version 1.0.4, while the trainer reports 1.0.3 below, so the local
            // file is newer than the installed firmware.
            out.write(("{\"DeviceType\":\"S\",\"Version\":\"1.0.4\",\"ReleaseDate\":\"1617235200\",\"MD5\":\"" + md5(zip).toLowerCase() + "\"}\n").getBytes());
        }
        pick(t);
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer_Firmware));
        assertEquals("12345", text(R.id.TrainerSNText));
        assertEquals("1.0.3", text(R.id.TrainerFirmwareVersionText));
        mApp.top().findViewById(R.id.TrainerUpdateButton).performClick();
        // The update asks for confirmation with the local-update message before it starts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.MyDevice_Firmware_Local_Update_Message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.run(100);
        View busy = mApp.top().findViewById(R.id.TrainerFirmwareBusyingPane);
        // Same wait as in firmwareFromServer: up to 200 runs of 250 ms while the busy pane is
        // visible.
        for (int i = 0; i < 200 && busy.getVisibility() == View.VISIBLE; i++) mApp.run(250);
        // DfuService connects to the trainer itself (buttonless), which has no DFU service
        assertEquals(string(R.string.MyDevice_Firmware_Update_Fail) + " (DFU CHARACTERISTICS NOT FOUND)", text(R.id.TrainerUpdateStatusText));
    }

    @Test
    public void wheelSize() throws Exception {
        // Built with its own name and the version that firmwareFromServer's server offers as
        // newer. The rows checked right after pick show that MyDeviceActivity is on top.
        NozaTrainer t = new NozaTrainer("NOZA-N1 02222", "BT204.2.2.00");
        pick(t);
        // The default of 2096 mm shows before any choice.
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_Trainer_WheelSize) + " 2096"));
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer_WheelSize));
        assertTrue(mApp.top() instanceof WheelSizeActivity);
        // Choosing 700x25C sets 2105 mm, which the device list shows after returning.
        mApp.tap(R.id.list, "700x25C");
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_Trainer_WheelSize) + " 2105"));
        listen();
        // One tick comes first, then the revolution count is read and mDistance is zeroed, so only
        // the four ticks after that baseline count.
        t.tick();
        mApp.run(100);
        long revs = (long) t.wheelRevs;
        mDistance = 0;
        for (int i = 0; i < 4; i++) {
            t.tick();
            mApp.run(100);
        }
        // Each wheel revolution adds 2.105 m: 10 more revolutions over the four ticks, for
        // example, must sum to 21.05 in mDistance.
        assertEquals(((long) t.wheelRevs - revs) * 2.105, mDistance, 1e-6);

        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer_WheelSize));
        // The custom entry opens a dialog whose field is prefilled with the current 2105; the
        // field is found through editText.
        mApp.tap(R.id.list, string(R.string.wheel_size_custom));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText mm = editText(dialog.getWindow().getDecorView());
        assertEquals("2105", mm.getText().toString());
        mm.setText("2150");
        // The typed 2150 mm is saved and shows on the device list after 200 ms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.run(200);
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_Trainer_WheelSize) + " 2150"));
    }

    @Test
    public void dataSmooth() throws Exception {
        MageneTrainer t = new MageneTrainer();
        pick(t);
        // Smoothing starts ON for this trainer.
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_Trainer_DataSmooth) + " ON"));
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer_DataSmooth));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the choice dialog is OFF. The choice must reach the trainer, turning its
        // smooth flag false, and the row must show OFF.
        dialog.getListView().performItemClick(null, 1, 1);
        mApp.run(300);
        assertFalse(t.smooth);
        assertTrue(mApp.rows(R.id.MyDeviceList).contains(string(R.string.MyDevice_Title_Trainer_DataSmooth) + " OFF"));
    }

    @Test
    public void spinDown() throws Exception {
        MageneTrainer t = new MageneTrainer();
        pick(t);
        // animations off (as the developer setting does): Robolectric's frames don't advance the clock
        ValueAnimator.setDurationScale(0);
        mApp.tap(R.id.MyDeviceList, string(R.string.MyDevice_Title_Trainer_SpinDown));
        assertTrue(mApp.top() instanceof SpinDownActivity);
        t.start(1000);
        List<String> targets = new ArrayList<>();
        // 32 one-second steps of the main looper. Consecutive equal targets are collapsed, so the
        // list holds each target once, in order.
        for (int i = 0; i < 32; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            String target = text(R.id.TargetSpeedValue);
            if (targets.isEmpty() || !targets.get(targets.size() - 1).equals(target)) targets.add(target);
        }
        // warm-up 10, 20, 30 km/h, then the trainer's spin-down speed is reached: stop pedalling
        assertEquals(Arrays.asList("10", "20", "30", "0"), targets);
        // Step 2's label is blue once the spin-down phase is reached.
        assertEquals(mContext.getResources().getColor(R.color.colorBlue), ((TextView) mApp.top().findViewById(R.id.SpinDownStep2)).getCurrentTextColor());
        // Cadence 0 stops pedalling on every test device; 20 s of looper time lets the coast-down
        // finish before the trainer stops.
        BleStandIn.cadence = 0;
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        t.stop();
        assertEquals(string(R.string.MyDevice_SpinDown_Success), text(R.id.CurrentSpeedUnit));
        // The measured time shows in full-width brackets, here 15.0 s.
        assertEquals(string(R.string.MyDevice_SpinDown_Result_This_Time) + "【 15.0s 】", text(R.id.SpinDownResultThisTime));
    }

    @Test
    public void usageRecordedAndSent() throws Exception {
        // a ride on an earlier day not sent yet
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // The stored serial has a hyphen where the advertised name has a space, and the upload is
        // expected to carry this hyphenated form.
        DataBaseUtils.insertUsage(mContext, "NOZA-N1-05151", yesterday);
        pick(new NozaTrainer("NOZA-N1 05151", "BT204.2.2.00"));
        String sent = null;
        // Polls the local server's held usage uploads up to 200 times, running the app 100 ms in
        // between, about 20 s at most. sent is the matching upload's device field, a JSON array
        // text.
        for (int i = 0; i < 200 && sent == null; i++) {
            for (Map<String, Object> usage : LocalServers.held("usage")) {
                if (usage.get("device").toString().contains("NOZA-N1-05151")) sent = usage.get("device").toString();
            }
            mApp.run(100);
        }
        JSONArray devices = new JSONArray(sent);
        assertEquals(1, devices.length());
        assertEquals("NOZA-N1-05151", devices.getJSONObject(0).getString("sn"));
        JSONArray times = devices.getJSONObject(0).getJSONArray("actTime");
        assertEquals(1, times.length());
        // The sent time must begin with yesterday's local time to the second, formatted without a
        // zone; anything after that is not checked.
        assertTrue(times.getString(0).startsWith(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(yesterday))));
        // the sent day is cleared, today's connection is kept for a later day
        List<Long> kept = new ArrayList<>();
        // Each row holds the serial at 0 and a Long time at 1. Exactly one row for this serial
        // must remain, newer than yesterday: the connection pick made today.
        for (Object[] row : DataBaseUtils.queryAllUsage(mContext)) if (row[0].equals("NOZA-N1-05151")) kept.add((Long) row[1]);
        assertEquals(1, kept.size());
        assertTrue(kept.get(0) > yesterday);
    }

    @Test
    public void groupRideLeader() throws Exception {
        mApp = Screens.start();
        List<String> events = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is enabled so that startRide can advertise.
        shadowOf(adapter).setEnabled(true);
        // Ride code 42 and the leader's name make this app the Leader. The advertisement must
        // carry EtenServer's service UUID and one more UUID, in this order.
        assertTrue(GroupRideGateway.startRide(mContext, 42, "Anna", events(events)));
        assertEquals(GroupRideGateway.Identity.Leader, GroupRideGateway.getIdentity());
        assertEquals(Arrays.asList(ParcelUuid.fromString(EtenServer.SERVICE_ID_ETEN), ParcelUuid.fromString("0000e042-0000-1000-8000-00805f9b34fb")),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());

        // a member phone connects to the leader's GATT server and registers
        Field field = FileServer.class.getDeclaredField("mGattServer");
        field.setAccessible(true);
        // The GATT server is a private field of FileServer, read by reflection from the gateway's
        // server so member requests can be driven through its shadow.
        BluetoothGattServer server = (BluetoothGattServer) field.get(GroupRideGateway.getEtenServer());
        BluetoothGattService service = server.getService(UUID.fromString(EtenServer.SERVICE_ID_ETEN));
        BluetoothGattCharacteristic commands = service.getCharacteristic(UUID.fromString(EtenServer.CHARACTERISTIC_ID_READ_WRITE)),
                messages = service.getCharacteristic(UUID.fromString(EtenServer.CHARACTERISTIC_ID_NOTIFY));
        BluetoothDevice bob = adapter.getRemoteDevice("F0:0D:00:00:B0:B0");
        shadowOf(server).notifyConnection(bob);
        // Each write asks for a response (responseNeeded true), so three writes give the three
        // responses checked below. Registering with R_ plus a name makes the leader notify L_00
        // plus its own name.
        shadowOf(server).notifyOnCharacteristicWriteRequest(bob, 1, commands, false, true, 0, "R_Bob".getBytes());
        assertEquals("L_00Anna", new String(messages.getValue()));
        // This command comes back unchanged on the notify characteristic.
        shadowOf(server).notifyOnCharacteristicWriteRequest(bob, 2, commands, false, true, 0, "V_20042".getBytes());
        assertEquals("V_20042", new String(messages.getValue()));
        // Plain text reaches the callback as a message event.
        shadowOf(server).notifyOnCharacteristicWriteRequest(bob, 3, commands, false, true, 0, "hello".getBytes());
        // GoRide notifies G_ followed by the raw bytes.
        GroupRideGateway.GoRide(new byte[]{1, 2, 3});
        assertEquals("G_\1\2\3", new String(messages.getValue()));
        assertEquals(3, shadowOf(server).getResponses().size());
        shadowOf(server).notifyDisconnection(bob);
        // The leader gets number 0; the member joins as 1 and is reported quit as 1 on
        // disconnection.
        assertEquals(Arrays.asList("number 0", "joined 1 Bob", "message hello", "quit 1"), events);

        GroupRideGateway.stopRide();
        // stopRide closes the GATT server and clears the identity.
        assertTrue(shadowOf(server).isClosed());
        assertEquals(GroupRideGateway.Identity.None, GroupRideGateway.getIdentity());
    }

    @Test
    public void groupRideMember() throws Exception {
        // The ride's leader device for code 42; its members and messages lists record what it
        // receives.
        GroupRideLeader leader = new GroupRideLeader("Anna", 42);
        leader.inRange();
        mApp = Screens.start();
        List<String> events = new ArrayList<>();
        assertTrue(GroupRideGateway.joinRide(mContext, 42, "Bob", events(events)));
        assertEquals(GroupRideGateway.Identity.Member, GroupRideGateway.getIdentity());
        // a member list asked for before the link is up is not sent, and holds back no later command
        GroupRideGateway.getMemberList();
        BleStandIn.advertiseAll();
        mApp.run(500);
        // After advertising and 500 ms, the member's name is the only registration at the leader.
        assertEquals(Arrays.asList("Bob"), leader.members);
        GroupRideGateway.broadcast("hello".getBytes());
        leader.say("hi Bob");
        leader.go(new byte[]{1, 2, 3});
        mApp.run(300);
        // Only the member's broadcast lands in leader.messages; the leader's text and go bytes go
        // to the member's callback.
        assertEquals(Arrays.asList("hello"), leader.messages);
        leader.quit();
        mApp.run(300);
        // The member is number 1 and the leader is reported as 0. Quitting ends in onDisconnected
        // with the ride code 42.
        assertEquals(Arrays.asList("number 1", "joined 0 Anna", "message hi Bob", "go [1, 2, 3]", "disconnected 42"), events);
        assertFalse(leader.isConnected());
        GroupRideGateway.stopRide();
    }

    private static GroupRideGateway.EventCallback events(final List<String> events) {
        // Every callback appends a line, including timeout and mismatch callbacks no test expects,
        // so any extra call makes the list comparison fail.
        return new GroupRideGateway.EventCallback() {
            @Override public void onMemberJoined(int member, String title) { events.add("joined " + member + " " + title); }
            @Override public void onMemberQuit(int member) { events.add("quit " + member); }
            @Override public void onGetMyNumber(int number) { events.add("number " + number); }
            @Override public void onConnectionTimeout(int serverCode) { events.add("connection timeout " + serverCode); }
            @Override public void onScanTimeout(int serverCode) { events.add("scan timeout " + serverCode); }
            @Override public void onDisconnected(int serverCode) { events.add("disconnected " + serverCode); }
            @Override public void onMessageReceived(byte[] msg) { events.add("message " + new String(msg)); }
            @Override public void onRideGo(byte[] msg) { events.add("go " + Arrays.toString(msg)); }
            @Override public void onProtocolMismatch(GroupRideGateway.ProtocolMismatch state) { events.add("mismatch " + state); }
        };
    }
}
