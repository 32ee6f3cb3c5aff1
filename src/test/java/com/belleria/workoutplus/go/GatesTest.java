/*
 * Checks two ways the ride screen refuses to start its countdown. With no saved trainer, the Free
 * Ride tile brings up the "GoNoDevice" dialog, and its OK button opens the device screen. With a
 * saved NOZA-ONE trainer, a route's go button brings up the "Prompt" dialog, which closes back to
 * the route's detail screen.
 */
package com.belleria.workoutplus.go;

import android.app.Dialog;

import com.belleria.host.device.MageneTrainer;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.device.MyDeviceActivity;
import com.belleria.workoutplus.route.RouteDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ride screen's gates: with no trainer connected its dialog leads to the device screen; a NOZA-ONE trainer
 * cannot ride a route, so the route ride only tells so and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    @Test
    public void noTrainerLeadsToDevices() throws Exception {
        // With false, Rider.start passes a null trainer, so no trainer is put in range or saved
        // and the gateway has nothing to connect.
        r = Rider.start(false);
        assertFalse(BLEGateway.IsTrainerConnected());
        r.tap(R.id.gridFunc, r.app.getString(R.string.title_FreeRide));
        Dialog dialog = r.dialog("GoNoDevice");
        assertNotNull(dialog);
        // No "Timer" dialog means the countdown never began behind the gate.
        assertNull(r.dialog("Timer"));
        r.click(dialog, R.id.btnOK);
        assertTrue(r.top() instanceof MyDeviceActivity);
    }

    @Test
    public void nozaOneCannotRideRoutes() throws Exception {
        r = Rider.start(new MageneTrainer("NOZA-ONE 12345"), BLEGateway.DEVICE_TYPE_NOZA_ONE);
        assertTrue(BLEGateway.IsTrainerConnected());
        r.go(r.importRoute("Flat", 100, 100, 100));
        Dialog dialog = r.dialog("Prompt");
        assertNotNull(dialog);
        assertTrue(Rider.texts(dialog.getWindow().getDecorView()).contains(r.app.getString(R.string.rs_control_msg)));
        // Six seconds of app clock show that the prompt does not give way to a countdown by
        // itself.
        r.run(6000);
        assertNull(r.dialog("Timer"));
        r.click(dialog, R.id.imgbtn);
        assertTrue(r.top() instanceof RouteDetailActivity);
    }
}
