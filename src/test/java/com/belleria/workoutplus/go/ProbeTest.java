package com.belleria.workoutplus.go;

import android.app.Dialog;

import com.belleria.workoutplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Rider r = Rider.start(true);
        System.out.println("PROBE connected " + r.trainer.isConnected() + " " + com.belleria.sportmanager.ble.BLEGateway.IsTrainerConnected());
        r.tap(R.id.gridFunc, r.app.getString(R.string.title_FreeRide));
        System.out.println("PROBE top " + r.top());
        r.run(7000);
        android.view.ViewGroup vp = r.top().findViewById(R.id.viewPager);
        for (int i = 0; i < vp.getChildCount(); i++) System.out.println("PROBE page " + vp.getChildAt(i) + " " + r.app.getResources().getResourceEntryName(vp.getChildAt(i).getId()) + " vis " + vp.getChildAt(i).getVisibility() + " " + vp.getChildAt(i).getLeft() + " " + vp.getChildAt(i).getWidth());
        System.out.println("PROBE adapter " + ((android.support.v4.view.ViewPager) vp).getAdapter().getCount());
        r.ride(4);
        System.out.println("PROBE mode " + r.trainer.mode + " erg " + r.trainer.ergWatts + " writes " + r.trainer.writes);
        System.out.println("PROBE texts " + Rider.texts(r.top().getWindow().getDecorView()));
        r.quit();
    }
}
