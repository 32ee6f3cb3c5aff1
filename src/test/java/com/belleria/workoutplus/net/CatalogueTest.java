/*
 * Clears the stored X plans, then lets ThirdPartyActivity.getServerData download the catalogue and
 * waits until its plans appear as text in the Training tab. The database and the request log are
 * then checked: four X plans, each fetched once and kept as a JSON file named by its id. A second
 * getServerData lists the catalogue again without fetching any plan it already holds.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belleria.host.Services;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ThirdPartyActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan catalogue downloaded by DOWNLOAD_ALL_PLAN, stored as "X" plans and shown in the Training tab. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void catalogueDownloadsOnceIntoTheTrainingTab() throws Exception {
        Activity main = Net.start();
        Net.dropPlans("X");
        ((BottomNavigationViewEx) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_training);
        Services.settle(300);
        // With the X plans dropped, the tab must not already show a catalogue plan, or the
        // download below would prove nothing.
        assertTrue(Net.texts(main.getWindow().getDecorView()), !Net.texts(main.getWindow().getDecorView()).contains("FTP test"));

        ThirdPartyActivity.getServerData(main);
        // Heart rate test appearing on screen marks the catalogue as downloaded and shown.
        Net.until(20000, () -> Net.texts(main.getWindow().getDecorView()).contains("Heart rate test"));

        String shown = Net.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Endurance Base") && shown.contains("FTP test"));
        assertEquals(4, DataBaseUtils.queryAllData(main, "_type=?", new String[]{"X"}, "").size());
        Plan ftpTest = DataBaseUtils.queryDataFromId(main, 1012L).get(0);
        assertEquals("X", ftpTest.getType());
        // Each plan's JSON is kept in a file named plan/<id>.json.
        assertTrue(new File(ftpTest.getJsonFilePath()).getPath().endsWith("plan/1012.json"));
        assertEquals(4, Net.requests("GET training.belleria.com/workout/api/v1/plans/").size());

        // A later refresh lists the catalogue again but fetches no plan it already holds.
        ThirdPartyActivity.getServerData(main);
        // Two list requests in the log mean the second refresh has reached the catalogue; the
        // extra second gives any plan fetch it starts time to arrive before the count.
        Net.until(20000, () -> Net.requests("GET plans.example/workout/api/v1/plans -> 200").size() == 2);
        Services.settle(1000);
        assertEquals(4, Net.requests("GET training.belleria.com/workout/api/v1/plans/").size());
    }
}
