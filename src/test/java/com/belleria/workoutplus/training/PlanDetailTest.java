/*
 * Tests a catalogue plan's detail screen. A ride of plan 101 is first uploaded through the stub
 * cloud with uploadRide, then the app signs in and syncs the catalogue and that ride. The test
 * then checks the summary numbers, the steps, the ride row, marking a favourite, and the .xpw
 * share. For the share, it checks that the copy matches the plan's stored JSON and that the copy
 * is cleared once the share sheet returns.
 */
package com.belleria.workoutplus.training;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.ride.ImportActivity;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpCookie;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A catalogue plan's detail: summary with TSS/IF, steps, the rides on it, favourite, and sharing it as .xpw. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PlanDetailTest {

    @Test
    public void detailShowsStepsAndRidesAndShares() throws Exception {
        Ui ui = Ui.start();
        // The rider rode Endurance Base (plan item 101) on another phone, which uploaded the ride.
        uploadRide("detail@example.com", "pw", Ui.fit(new File(ui.app.getCacheDir(), "ride.fit"), "101"));
        // The sign-in happens on the account screen that the tile opens; back then returns to the
        // Training tab.
        ui.tap(R.id.navigation_training);
        ui.tap("Log in to Belleria to get its content");
        ui.signIn("detail@example.com", "pw");
        ui.back();
        DatabaseHelper records = new DatabaseHelper(ui.app);
        // Both the catalogue and the synced ride must be present: summary records for train id 101
        // appear only once the uploaded ride has arrived.
        assertTrue(ui.until(8000, () -> Ui.catalogued(ui.app) && !records.readSummaryRecordDataForTrainID(101).isEmpty()));

        ui.tap("Belleria workouts");
        ui.tap("Threshold Intervals");
        assertTrue(ui.texts(), ui.texts().contains("Threshold Intervals||Total time|35:00|Level|★★|TSS|30.4|IF|0.68|"));
        ui.back();
        Activity detail = ui.tap("Endurance Base");
        assertTrue(detail instanceof ItemDetailActivity);
        assertTrue(ui.texts(), ui.texts().contains("Endurance Base||Total time|45:00|Level|★|TSS|25.8|IF|0.58|"));
        ui.tap("Steps");
        assertTrue(ui.texts(), ui.texts().contains("Endurance Base|STEP 1|Warm up|Time 10:00|FTP 90~110(45~55%)      |Steady|Time 30:00|"));
        ui.tap("Rides");
        // The ride from Ui.fit has a 20 s timer and a distance of 55 × 19 = 1045 m, shown here as
        // 00:20 and 1.04 km.
        assertTrue(ui.texts(), ui.texts().contains("|00:20|1.04 km|"));

        ui.menu(R.id.action_addfavorite);
        // The favourite mark is read back from the database row for plan 101.
        assertTrue(DataBaseUtils.queryDataFromId(ui.app, 101L).get(0).isFavorite());

        ui.menu(R.id.action_share);
        // The share chooser is the last intent handed to another app; the ACTION_SEND intent it
        // carries holds the file URI.
        Intent chooser = ui.outside.get(ui.outside.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.belleria.workoutplus.provider/shared/101.xpw", shared.toString());
        // The plan's stored JSON and the .xpw copy are both read as UTF-8 and must be equal.
        String plan = new String(Files.readAllBytes(new File(DataBaseUtils.readDatajsonFilePath(ui.app, 101L)).toPath()), "UTF-8");
        File copy = new File(ImportActivity.getSharedCachePath(ui.app), "101.xpw");
        assertEquals(plan, new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // Back from the share sheet, the shared copy is cleared.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, null);
        // An empty directory listing means the shared copy was deleted.
        assertEquals(0, new File(ImportActivity.getSharedCachePath(ui.app)).list().length);
    }

    /** Another phone of the rider's signs in and uploads a ride to the maker's cloud, as the app does. */
    static void uploadRide(String account, String password, File fit) throws Exception {
        Request<String> login = NoHttp.createStringRequest(Constant.login_url, RequestMethod.POST);
        login.add("account", account);
        login.add("password", password);
        // The access token is taken from result.accessToken in the login reply.
        String token = new JSONObject(NoHttp.startRequestSync(login).get()).getJSONObject("result").getString("accessToken");
        Request<String> upload = NoHttp.createStringRequest(Constant.webapi_url + "record/upload", RequestMethod.POST);
        // The upload sends the token as a cookie named accessToken.
        upload.addHeader(new HttpCookie("accessToken", token));
        upload.add("name", fit.getName());
        upload.add("privacy", 0);
        upload.add("fileUpload", fit);
        // An error_code of 0 in the reply means the upload was accepted.
        assertEquals(0, new JSONObject(NoHttp.startRequestSync(upload).get()).getInt("error_code"));
    }
}
