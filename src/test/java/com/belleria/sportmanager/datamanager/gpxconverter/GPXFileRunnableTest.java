/*
 * Writes a GPX document to a file, runs GPXFileRunnable on it on the test thread, and records
 * which GPXListener method fired. A three-point track is checked for its totals and for the route
 * JSON it writes. A truncated document must end in parserFail, with the input handed back.
 */
package com.belleria.sportmanager.datamanager.gpxconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXInputData;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXOutputData;
import com.belleria.sportmanager.datamanager.math.GeographyMath;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GPX import: a track becomes route JSON; a broken document ends in parserFail.
 */
@RunWith(RobolectricTestRunner.class)
public class GPXFileRunnableTest {

    /**
     * Slot 0 holds the name of the listener method that was called and slot 1 its argument, where
     * one is kept. JUnit creates a new instance for each test, so both slots start out null.
     */
    private final Object[] result = new Object[2];

    private GPXListener listener = new GPXListener() {
        public void success(GPXOutputData outputData) { result[0] = "success"; result[1] = outputData; }
        public void writeFileFail(GPXInputData inputData) { result[0] = "writeFileFail"; }
        public void outofLimit(GPXInputData inputData) { result[0] = "outofLimit"; }
        public void parserFail(GPXInputData inputData) { result[0] = "parserFail"; result[1] = inputData; }
    };

    private GPXInputData run(String gpx) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "hill.gpx");
        FileWriter writer = new FileWriter(file);
        writer.write(gpx);
        writer.close();
        GPXInputData input = new GPXInputData();
        input.filePath = file.getPath();
        input.outputFolderPath = new File(app.getFilesDir(), "route/gpx").getPath();
        GPXFileRunnable runnable = new GPXFileRunnable(input);
        runnable.setListener(listener);
        // Called directly, so the listener has fired by the time run returns.
        runnable.run();
        return input;
    }

    @Test
    public void trackBecomesRouteJson() throws Exception {
        run("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">\n"
                + " <wpt lat=\"25.0005\" lon=\"121.5\"><name>Left</name><src>Belleria Turn by Turn</src></wpt>\n"
                + " <trk><name>Hill</name><trkseg>\n"
                + "  <trkpt lat=\"25.000\" lon=\"121.5\"><ele>100</ele><time>2020-01-01T00:00:00Z</time></trkpt>\n"
                + "  <trkpt lat=\"25.001\" lon=\"121.5\"><ele>110</ele></trkpt>\n"
                + "  <trkpt lat=\"25.002\" lon=\"121.5\"><ele>105</ele></trkpt>\n"
                + " </trkseg></trk>\n</gpx>\n");
        assertEquals("success", result[0]);
        GPXOutputData out = (GPXOutputData) result[1];
        // Both legs span 0.001 degrees of latitude at the same longitude, so one leg's length
        // serves for both.
        double leg = GeographyMath.getPosDist(25.000, 121.5, 25.001, 121.5);
        assertEquals(2 * leg, out.distance, 0.01);
        // With elevations 100, 110 and 105, the rise of 10 counts as ascent and the drop of 5 as
        // descent.
        assertEquals(10, out.ascent, 1e-6);
        assertEquals(5, out.descent, 1e-6);
        assertEquals("Hill", out.name);

        // The route sits under the "result" member, with its numbers stored as strings.
        JSONObject route = new JSONObject(new String(Files.readAllBytes(new File(out.filePath).toPath()), "UTF-8")).getJSONObject("result");
        assertEquals(out.ID, route.getString("GUID"));
        assertEquals(2 * leg, Double.parseDouble(route.getString("distance")), 0.01);
        assertEquals(10, Double.parseDouble(route.getString("ascent")), 1e-6);
        JSONArray vertices = route.getJSONArray("vertices");
        assertEquals(3, vertices.length());
        assertEquals("25.001", vertices.getJSONObject(1).getString("lat"));
        // The values keep the text they had in the GPX: "110", not "110.0".
        assertEquals("110", vertices.getJSONObject(1).getString("alt"));
        JSONArray instructions = route.getJSONArray("instructions");
        // The one wpt becomes the one instruction. At latitude 25.0005 it lies halfway along the
        // first leg, so its distance is about leg / 2, within 1 m.
        assertEquals(1, instructions.length());
        assertEquals(leg / 2, Double.parseDouble(instructions.getJSONObject(0).getString("distance")), 1);
    }

    @Test
    public void brokenGpxEndsInParserFail() throws Exception {
        // The document stops inside an attribute of the second trkpt, so the XML cannot be parsed.
        GPXInputData input = run("<gpx><trk><trkseg><trkpt lat=\"25.0\" lon=\"121.5\"><ele>100</ele></trkpt><trkpt lat=");
        assertEquals("parserFail", result[0]);
        // parserFail receives the same GPXInputData that was passed in, still with its file path.
        assertSame(input, result[1]);
        assertNotNull(input.filePath);
    }
}
