package com.belleria.workoutplus.event;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.belleria.host.Services;
import com.belleria.host.device.FtmsTrainer;
import com.belleria.sportmanager.ble.BLEGateway;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.setting.ThirdPartyActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** For the event and team-ride tests: the app's user signs in as the app does; other riders act on the local cloud. */
public final class Riders {
    public static final String REST = "https://rest.vendor.example/workoutplus";

    private Riders() {
    }

    /**
     * Signs the app in to the maker's cloud with the party detail's login, as a new account (a new user). The app's
     * database outlives a test in this JVM, so a sign-in left from an earlier test is signed out first.
     */
    public static void signIn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(ThirdPartyActivity.class,
                new Intent(app, ThirdPartyActivity.class).putExtra("PartyName", "Belleria")).setup().get();
        if (DataBaseUtils.queryParty_name(app, "Belleria").isLoginStatus()) {
            activity.findViewById(R.id.btnLogin).performClick();
        }
        ((EditText) activity.findViewById(R.id.etAccount)).setText("rider-" + UUID.randomUUID());
        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret");
        activity.findViewById(R.id.btnLogin).performClick();
        assertTrue("signed in", await(new Callable<Boolean>() {
            public Boolean call() {
                return DataBaseUtils.queryParty_name(app, "Belleria").isLoginStatus();
            }
        }, 10000));
    }

    /** An FTMS trainer in range, connected by the app's gateway. */
    public static FtmsTrainer trainer() throws Exception {
        FtmsTrainer trainer = new FtmsTrainer();
        trainer.inRange();
        BLEGateway.getFitnessMachineHelper(RuntimeEnvironment.getApplication()).connect(trainer.device.getAddress());
        assertTrue("trainer connected", await(new Callable<Boolean>() {
            public Boolean call() {
                return BLEGateway.IsTrainerConnected();
            }
        }, 10000));
        return trainer;
    }

    /**
     * Lets the app run until the condition holds or the time is up; the condition's last value. Robolectric's clock
     * keeps pace with the real one, which the network, the app's timers and the events' times follow.
     */
    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (condition.call()) return true;
            long next = System.currentTimeMillis() + 100;
            Services.settle(0);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        return condition.call();
    }

    /** A new rider: a token of its own, another user on the cloud. */
    public static String rider() {
        return UUID.randomUUID().toString();
    }

    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(millis);
    }

    /** A rider's request to the workoutplus REST service (JSON body or none); the JSON reply. */
    public static JSONObject rest(String method, String path, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(REST + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("access-token", token);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        return new JSONObject(read(connection));
    }

    /** A rider creates an event (type route or workout) with its content file; the reply's data {id, code}. */
    public static JSONObject createEvent(String token, String type, String title, long start, long end, File content) throws Exception {
        return post("/events", token, content, "title", title, "type", type, "startDatetime", time(start), "endDatetime", time(end),
                "content", content.getName(), "description", "", "privacy", "p").getJSONObject("data");
    }

    /** A rider's multipart request with fields (name, value, ...) and a file as uploadFile; the JSON reply. */
    public static JSONObject post(String path, String token, File file, String... fields) throws Exception {
        String boundary = "b" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) new URL(REST + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("access-token", token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < fields.length; i += 2) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                        + fields[i + 1] + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\""
                    + file.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(Files.readAllBytes(file.toPath()));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        return new JSONObject(read(connection));
    }

    /** The QR text an event's owner shows (EventDetailActivity's), built from the cloud's event. */
    public static String qrCode(String token, String eventId) throws Exception {
        JSONObject event = rest("GET", "/events/" + eventId, token, null).getJSONObject("data");
        return new JSONObject().put("version", 1).put("id", event.getString("uId")).put("title", event.getString("title"))
                .put("ownerName", event.getJSONObject("creator").getString("nickName"))
                .put("ownerId", event.getJSONObject("creator").getString("userId"))
                .put("startTime", event.getString("startDatetime")).put("endTime", event.getString("endDatetime"))
                .put("description", event.getString("description")).put("code", event.getInt("code"))
                .put("content", event.getString("content")).put("type", event.getString("type")).toString();
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }
}
