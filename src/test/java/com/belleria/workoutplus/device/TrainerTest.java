package com.belleria.workoutplus.device;

import android.app.Application;

import com.belleria.host.device.BleStandIn;
import com.belleria.host.device.FtmsTrainer;
import com.belleria.host.device.HeartRateStrap;
import com.belleria.host.device.MageneTrainer;
import com.belleria.host.device.NozaTrainer;
import com.belleria.host.device.TacxTrainer;
import com.belleria.host.device.WahooKickr;
import com.belleria.sportmanager.ble.BLEDevice;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.workoutplus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each kind of trainer is told apart in the scan, connected through its own helper and protocol, saved, reports
 * its ride and takes ERG power, slope and resistance, and is connected again on the next start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrainerTest {
    /**
     * The "{0}" name labels each run by the first value, and the second value is the BLEGateway
     * type that the saved trainer must carry.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        return Arrays.asList(new Object[][]{
                {"FTMS", BLEGateway.DEVICE_TYPE_FTM},
                {"Tacx", BLEGateway.DEVICE_TYPE_TACX},
                {"Wahoo KICKR", BLEGateway.DEVICE_TYPE_WAHOO},
                {"NOZA-S", BLEGateway.DEVICE_TYPE_MAGENE},
                {"NOZA-ONE", BLEGateway.DEVICE_TYPE_NOZA_ONE},
                {"NOZA-N1", BLEGateway.DEVICE_TYPE_NOZA}});
    }

    private final String mKind;
    private final int mType;
    private Screens mApp;
    /**
     * Copy of the last array delivered to the listener: index 1 is checked against cadence, index
     * 2 against power and index 3 against speed.
     */
    private double[] mLast;
    /**
     * Sum of only the positive values at index 0 of each delivered array.
     */
    private double mDistance;

    public TrainerTest(String kind, int type) {
        mKind = kind;
        mType = type;
    }

    private BleStandIn trainer() {
        switch (mKind) {
            case "FTMS": return new FtmsTrainer();
            case "Tacx": return new TacxTrainer();
            case "Wahoo KICKR": return new WahooKickr();
            case "NOZA-S": return new MageneTrainer();
            case "NOZA-ONE": return new MageneTrainer("NOZA-ONE 12345");
            default: return new NozaTrainer("NOZA-N1 01234", "BT204.2.2.00");
        }
    }

    @After
    public void tearDown() {
        // mApp is null when the test fails before Screens.start, and then there is nothing to tear
        // down.
        if (mApp != null) mApp.quit();
    }

    private void ride(BleStandIn t, int seconds) {
        for (int i = 0; i < seconds; i++) {
            t.tick();
            mApp.run(100);
        }
    }

    @Test
    public void pickConnectRideAndReconnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleStandIn.cadence = 90;
        BleStandIn t = trainer().inRange();
        // The strap is advertised along with the trainer so that the scan's filtering is
        // exercised.
        new HeartRateStrap().inRange();
        mApp = Screens.start();
        mApp.devices();
        mApp.tap(R.id.MyDeviceList, app.getString(R.string.MyDevice_Title_Trainer));
        // The trainer row is tapped twice, and the scan screen is only expected on top after the
        // second tap.
        mApp.tap(R.id.MyDeviceList, app.getString(R.string.MyDevice_Title_Trainer));
        assertTrue(mApp.top() instanceof ScanTrainerActivity);
        BleStandIn.advertiseAll();
        // Gives the scan 1100 ms to list the advertisements.
        mApp.run(1100);
        // the strap is not a trainer and is not listed
        assertEquals(t.device.getName() + " \n", mApp.rows(R.id.scanTrainerList));

        mApp.tap(R.id.scanTrainerList, t.device.getName());
        assertTrue(mApp.top() instanceof TrainerActivity);
        assertTrue(t.isConnected());
        assertTrue(BLEGateway.IsTrainerConnected());
        BLEDevice.saved saved = DeviceSharedPreferences.readTrainer(app);
        assertEquals(t.device.getAddress(), saved.address);
        // Checks that the kind was recognised, not just connected.
        assertEquals(mType, saved.type);
        assertTrue(mApp.rows(R.id.MyDeviceList).startsWith(app.getString(R.string.MyDevice_Title_Trainer) + " " + t.device.getName()));

        BLEGateway.registerListener(new BLEGateway.Listener() {
            @Override
            public void onValueChanged(double[] data) {
                mLast = data.clone();
                if (data[0] > 0) mDistance += data[0];
            }
        });
        // ERG, slope and resistance in the trainer's own protocol (the NOZA-ONE takes none: BLEGateway has no case for it)
        boolean controlled = mType != BLEGateway.DEVICE_TYPE_NOZA_ONE;
        // The call returns whether the command was accepted, which is expected to be false only
        // for DEVICE_TYPE_NOZA_ONE.
        assertEquals(controlled, BLEGateway.setTrainerResistanceByPower(200));
        mApp.run(100);
        ride(t, 5);
        assertEquals(controlled ? BleStandIn.Mode.ERG : BleStandIn.Mode.FREE, t.mode);
        assertEquals(controlled ? 200 : t.power, mLast[2], 0.5);
        assertEquals(t.speed, mLast[3], 0.01);
        // the first reading after connecting only primes the distance
        assertEquals(t.distance - t.speed, mDistance, 2.1);
        if (mType == BLEGateway.DEVICE_TYPE_FTM) assertEquals(90, mLast[1], 0.5);

        assertEquals(controlled, BLEGateway.setTrainerResistanceBySlope(4));
        mApp.run(100);
        if (controlled) assertEquals(4, t.slope, 0.01);
        assertEquals(controlled, BLEGateway.setTrainerResistance(40));
        mApp.run(100);
        // the Noza takes resistance as slope / 4
        if (controlled) assertEquals(40, mType == BLEGateway.DEVICE_TYPE_NOZA ? t.slope * 4 : t.resistance, 0.01);
        ride(t, 1);
        assertEquals(t.power, mLast[2], 0.5);

        // the next start connects the saved trainer again
        mApp.quit();
        assertFalse(t.isConnected());
        mApp = Screens.start();
        assertTrue(t.isConnected());
        assertTrue(BLEGateway.IsTrainerConnected());
    }
}
