package com.teldarix.stravazpot.upload.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.belleria.stubs.server.LocalServers;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ride's FIT file goes to www.strava.com (the local server) the way LocalService.UploadToStrava sends it. */
@RunWith(RobolectricTestRunner.class)
public class UploadAPITest {

    @Test
    public void uploadsRideAndReportsDuplicate() throws Exception {
        LocalServers.start();
        File fit = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("fit"), "ride_" + System.nanoTime() + ".fit");
        writeRide(fit);
        StravaConfig config = StravaConfig.withToken("strava-test-token").debug().build();

        UploadStatus status = upload(new UploadAPI(config), fit);

        assertNull(status.getError());
        List<Map<String, Object>> uploads = LocalServers.held("strava.uploads");
        Map<String, Object> held = uploads.get(uploads.size() - 1);
        assertEquals(status.getId(), held.get("id"));
        assertEquals(fit.getName(), held.get("external_id"));
        assertEquals("virtualride", held.get("activity_type"));
        assertEquals("A complete ride around the city", held.get("name"));
        assertArrayEquals(Files.readAllBytes(fit.toPath()), (byte[]) held.get("file"));

        try {
            upload(new UploadAPI(config), fit);
            fail("a second upload of the same ride is a duplicate");
        } catch (StravaAPIException e) {
            // read the way UploadToStrava reads it
            assertTrue(e.getMessage().contains("duplicate of activity"));
            JSONObject error = new JSONObject(e.getMessage());
            assertEquals(status.getId(), error.getLong("id"));
            assertTrue(error.getString("error").endsWith("duplicate of activity " + held.get("activity_id")));
        }
    }

    private static UploadStatus upload(UploadAPI uploadAPI, File file) {
        return uploadAPI.uploadFile(file)
                .withDataType(DataType.FIT)
                .withActivityType(UploadActivityType.VIRTUAL_RIDE)
                .withName("A complete ride around the city")
                .withDescription("No description")
                .isPrivate(false)
                .hasTrainer(false)
                .isCommute(false)
                .withExternalID(file.getName())
                .execute();
    }

    /** Ten minutes of riding, one record a minute. */
    private static void writeRide(File file) {
        long start = System.currentTimeMillis() - 600000;
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.DEVELOPMENT);
        id.setTimeCreated(new DateTime(new Date(start)));
        encoder.write(id);
        for (int minute = 0; minute <= 10; minute++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(new Date(start + minute * 60000L)));
            record.setDistance(minute * 500f);
            record.setSpeed(8.3f);
            record.setPower(180 + minute);
            record.setHeartRate((short) (120 + minute));
            record.setCadence((short) 88);
            encoder.write(record);
        }
        encoder.close();
    }
}
