package com.belleria.workoutplus.go;

import android.app.Dialog;
import android.widget.GridView;

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.record.RecordDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The back key's pause dialog: the ride's clock stands while it shows; resume rides on, discard drops the ride, save
 * keeps it in the history database with its FIT file and shows the ride detail.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseDialogTest {
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    /** The ride's time as the first dashboard cell shows it. */
    private String time() {
        return Rider.texts(((GridView) r.top().findViewById(R.id.gridView2)).getChildAt(0));
    }

    /** The ride's time in seconds (mm:ss in the first dashboard cell). */
    private int seconds() {
        Matcher ms = Pattern.compile("(\\d+):(\\d\\d)").matcher(time());
        return ms.find() ? Integer.parseInt(ms.group(1)) * 60 + Integer.parseInt(ms.group(2)) : 0;
    }

    private Dialog pause() {
        r.top().onBackPressed();
        r.run(300);
        Dialog dialog = r.dialog("GoFunc");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void resumeDiscardAndSave() throws Exception {
        r = Rider.start(true);
        DatabaseHelper history = new DatabaseHelper(r.app);
        r.tap(R.id.gridFunc, r.app.getString(R.string.title_FreeRide));
        r.countdown();
        r.ride(2);
        final Dialog dialog = pause();
        r.ride(1);
        final String paused = time();
        r.ride(2);
        assertEquals(paused, time());
        r.click(dialog, R.id.imgbtnResume);
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return !paused.equals(time());
            }
        }));
        r.click(pause(), R.id.imgbtnCancel);
        assertTrue(r.top() instanceof MainActivity);
        assertTrue(history.readSummaryAllRecord().isEmpty());

        r.tap(R.id.gridFunc, r.app.getString(R.string.title_FreeRide));
        r.countdown();
        // three seconds on the ride's clock and three readings of the trainer
        assertTrue(r.rideUntil(15, new Rider.Condition() {
            @Override
            public boolean holds() {
                return seconds() >= 3 && r.trainer.seconds >= 3;
            }
        }));
        r.click(pause(), R.id.imgbtnSave);
        r.run(2000);
        assertTrue(r.top() instanceof RecordDetailActivity);
        RecordData shown = (RecordData) r.top().getIntent().getSerializableExtra("MyData");
        RecordData saved = history.queryLastRecord();
        assertEquals(saved.trackID, shown.trackID);
        assertEquals(1, history.readSummaryAllRecord().size());
        assertTrue(saved.distance > 10);
        assertEquals(80, saved.maxPower);
        File fit = new File(history.readFitPath(saved.trackID));
        assertTrue(fit.getPath(), fit.length() > 0 && fit.getParentFile().equals(r.app.getExternalFilesDir("fit")));
    }
}
