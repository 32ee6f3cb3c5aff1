// Stand-in for the Strava and TrainingPeaks servers (see the class comment).
package com.belleria.stubs.server;

import static com.belleria.stubs.server.Cloud.entry;
import static com.belleria.stubs.server.Cloud.md5;
import static com.belleria.stubs.server.Cloud.snapshot;
import static com.belleria.stubs.server.LocalServers.dataFiles;
import static com.belleria.stubs.server.LocalServers.held;
import static com.belleria.stubs.server.LocalServers.map;
import static com.belleria.stubs.server.LocalServers.next;
import static com.belleria.stubs.server.LocalServers.route;
import static com.belleria.stubs.server.LocalServers.user;

import com.belleria.stubs.server.LocalServers.Call;
import com.belleria.stubs.server.LocalServers.Reply;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Strava API v3 (uploads, athlete routes, route streams, token) and TrainingPeaks (file upload, workouts of the
 * day and their files, token refresh). Strava has one athlete here: every athlete id lists the seeded routes
 * (stubs/data/routes, the same ones the maker's cloud serves). Strava tokens are stand-ins: any non-empty one is
 * good; TrainingPeaks takes only the access tokens its token endpoint issued.
 */
final class ThirdParty {

    private static final String STRAVA = "www\\.strava\\.com";
    private static final String TP = "api\\.trainingpeaks\\.com/v1";
    private static final long ATHLETE = 1;

    private ThirdParty() {
    }

    static void register() {
        route("POST", STRAVA + "(?:/api/v3)?/oauth/token", ThirdParty::stravaToken);
        route("POST", STRAVA + "/api/v3/uploads", ThirdParty::stravaUpload);
        // Strava pages this list with page and per_page, but here those query values are ignored
        // and every seeded route comes back in one reply.
        route("GET", STRAVA + "/api/v3/athletes/\\d+/routes", c -> {
            if (user(c) == null) return stravaError(401, "Authorization Error", "access_token");
            JSONArray list = new JSONArray();
            for (String route : dataFiles("routes")) list.put(stravaRoute(new JSONObject(route).getJSONObject("result")));
            return Reply.json(list);
        });
        route("GET", STRAVA + "/api/v3/routes/(\\d+)(/streams)?", ThirdParty::stravaRouteOrStreams);
        route("POST", "oauth\\.trainingpeaks\\.com/oauth/token", ThirdParty::tpToken);
        route("GET", TP + "/athlete/profile", c -> {
            Long user = tpUser(c);
            if (user == null) return Reply.json(401, "{}");
            // The profile's names and email are built from the athlete number, not kept as data,
            // so every athlete gets the same first name and a made-up address.
            return Reply.json(new JSONObject().put("Id", user).put("FirstName", "Rider").put("LastName", String.valueOf(user))
                    .put("Email", "rider" + user + "@trainingpeaks.example"));
        });
        route("POST", TP + "/file", ThirdParty::tpUpload);
        route("GET", TP + "/workouts/wod/(\\d{4}-\\d{2}-\\d{2})", ThirdParty::tpWorkouts);
        route("GET", TP + "/workouts/wod/file/(\\d+)/?", c -> {
            if (tpUser(c) == null) return Reply.json(401, "{}");
            if (!"json".equals(c.query.get("format"))) return Reply.json(400, new JSONObject().put("message", "format"));
            for (JSONObject seed : tpSeeds()) {
                if (String.valueOf(seed.getJSONObject("workout").get("Id")).equals(c.group(1))) return Reply.json(seed.getJSONObject("file"));
            }
            return Reply.json(404, "{}");
        });
    }

    // ---- Strava ----

    private static Reply stravaError(int status, String message, String field) throws Exception {
        return Reply.json(status, new JSONObject().put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("resource", "Athlete").put("field", field).put("code", "invalid"))));
    }

    /** authorization_code (code) or refresh_token grants; the answer names the one athlete. */
    private static Reply stravaToken(Call c) throws Exception {
        // Strava's token endpoint requires client_id and client_secret and checks grant_type and
        // the code itself. None of those is checked here, so any non-empty code or refresh token
        // other than the text null is accepted.
        String grant = c.form.containsKey("refresh_token") ? c.form.get("refresh_token") : c.form.get("code");
        if (grant == null || grant.isEmpty() || grant.equals("null")) return stravaError(400, "Bad Request", "refresh_token");
        // Strava includes the athlete object only when an authorization code is exchanged, not on
        // a refresh. Here it is included for both grants and always names the one fixed athlete.
        return Reply.json(new JSONObject().put("token_type", "Bearer").put("access_token", "strava-" + UUID.randomUUID())
                .put("refresh_token", c.form.containsKey("refresh_token") ? grant : "strava-refresh-" + UUID.randomUUID())
                .put("expires_at", System.currentTimeMillis() / 1000 + 21600).put("expires_in", 21600)
                .put("athlete", new JSONObject().put("id", ATHLETE).put("firstname", "Rider").put("lastname", String.valueOf(ATHLETE))));
    }

    /**
     * multipart file, data_type, activity_type, name, description, private, trainer, commute, external_id. A FIT
     * file must carry the ".FIT" signature. The same file or external id again answers 409 with the upload status
     * whose error names the activity it duplicates.
     */
    private static Reply stravaUpload(Call c) throws Exception {
        Long user = user(c);
        Object[] file = c.files.get("file");
        if (user == null) return stravaError(401, "Authorization Error", "access_token");
        if (file == null) return stravaError(400, "Bad Request", "file");
        byte[] bytes = (byte[]) file[1];
        if ("fit".equals(c.form.get("data_type")) && (bytes.length < 12 || !new String(bytes, 8, 4, "ISO-8859-1").equals(".FIT"))) {
            return stravaError(400, "Improperly formatted data", "file");
        }
        String md5 = md5(bytes);
        for (Map<String, Object> held : snapshot("strava.uploads")) {
            if (held.get("user").equals(user) && (held.get("md5").equals(md5) || held.get("external_id").equals(c.form.get("external_id")))) {
                return Reply.json(409, uploadStatus(held).put("error", file[0] + " duplicate of activity " + held.get("activity_id"))
                        .put("status", "There was an error processing your activity."));
            }
        }
        Map<String, Object> upload = entry("id", next("strava.upload", 9000000), "activity_id", next("strava.activity", 7000000),
                "user", user, "external_id", String.valueOf(c.form.get("external_id")), "fileName", file[0], "file", bytes, "md5", md5);
        upload.putAll(c.form);
        held("strava.uploads").add(upload);
        return Reply.json(201, uploadStatus(upload).put("error", JSONObject.NULL).put("status", "Your activity is still being processed."));
    }

    private static JSONObject uploadStatus(Map<String, Object> upload) throws Exception {
        return new JSONObject().put("id", upload.get("id")).put("id_str", String.valueOf(upload.get("id")))
                .put("external_id", upload.get("external_id")).put("activity_id", JSONObject.NULL);
    }

    /** routes/{id}: the route; routes/{id}/streams: latlng, distance and altitude along its vertices. */
    private static Reply stravaRouteOrStreams(Call c) throws Exception {
        if (user(c) == null) return stravaError(401, "Authorization Error", "access_token");
        for (String text : dataFiles("routes")) {
            JSONObject route = new JSONObject(text).getJSONObject("result");
            if (!String.valueOf(route.getLong("id")).equals(c.group(1))) continue;
            if (c.group(2) == null) return Reply.json(stravaRoute(route));
            JSONArray vertices = route.getJSONArray("vertices");
            JSONArray latlng = new JSONArray(), distance = new JSONArray(), altitude = new JSONArray();
            double meters = 0;
            for (int i = 0; i < vertices.length(); i++) {
                JSONObject v = vertices.getJSONObject(i);
                if (i > 0) meters += haversine(vertices.getJSONObject(i - 1), v);
                latlng.put(new JSONArray().put(v.getDouble("lat")).put(v.getDouble("lng")));
                distance.put(Math.round(meters * 10) / 10.0);
                altitude.put(v.getDouble("alt"));
            }
            JSONArray streams = new JSONArray();
            for (Object[] stream : new Object[][]{{"latlng", latlng}, {"distance", distance}, {"altitude", altitude}}) {
                streams.put(new JSONObject().put("type", stream[0]).put("data", stream[1]).put("series_type", "distance")
                        .put("original_size", vertices.length()).put("resolution", "high"));
            }
            return Reply.json(streams);
        }
        return stravaError(404, "Record Not Found", "id");
    }

    private static JSONObject stravaRoute(JSONObject route) throws Exception {
        long id = route.getLong("id");
        // type and sub_type are fixed at 1 for every route, where Strava reports each route's own
        // kind. starred comes from the seed's bookmark count, not from the calling athlete.
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", route.getString("name"))
                .put("description", route.optString("memo")).put("athlete", new JSONObject().put("id", ATHLETE))
                .put("distance", route.getDouble("distance")).put("elevation_gain", route.getDouble("ascent"))
                .put("map", new JSONObject().put("id", "r" + id).put("summary_polyline", polyline(route.getJSONArray("vertices"))))
                .put("type", 1).put("sub_type", 1).put("private", false).put("starred", !"0".equals(route.optString("countBookmark", "0")))
                .put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(route.getString("createDatetime")).getTime() / 1000);
    }

    /** Google's encoded polyline of the vertices. */
    private static String polyline(JSONArray vertices) throws Exception {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i < vertices.length(); i++) {
            long lat = Math.round(vertices.getJSONObject(i).getDouble("lat") * 1e5);
            long lng = Math.round(vertices.getJSONObject(i).getDouble("lng") * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; value >= 0x20; value >>= 5) out.append((char) ((0x20 | (value & 0x1f)) + 63));
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static double haversine(JSONObject a, JSONObject b) throws Exception {
        double lat1 = Math.toRadians(a.getDouble("lat")), lat2 = Math.toRadians(b.getDouble("lat"));
        double dLng = Math.toRadians(b.getDouble("lng") - a.getDouble("lng"));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    // ---- TrainingPeaks ----

    /**
     * authorization_code (code: a new athlete) or refresh_token grants (a refresh token issued here: the same
     * athlete); both issue a new access and refresh token. Anything else answers 400 invalid_grant.
     */
    private static Reply tpToken(Call c) throws Exception {
        // Unlike a real OAuth server, a code is never checked as one that was issued or not yet
        // used, so any non-empty code with grant_type authorization_code makes a new athlete.
        // client_id, client_secret and redirect_uri are not checked either.
        String code = c.form.get("code");
        Long user = "authorization_code".equals(c.form.get("grant_type")) && code != null && !code.isEmpty()
                ? Long.valueOf(next("user", 1000)) : (Long) map("tp.refresh").get(String.valueOf(c.form.get("refresh_token")));
        if (user == null) return Reply.json(400, new JSONObject().put("error", "invalid_grant"));
        String access = "tp-" + UUID.randomUUID(), refresh = "tpr-" + UUID.randomUUID();
        map("tp.tokens").put(access, user);
        map("tp.refresh").put(refresh, user);
        return Reply.json(new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("expires_in", 3600).put("refresh_token", refresh).put("scope", "file:write workouts:read"));
    }

    /** The athlete of an access token issued by tpToken; null (401) for any other token. */
    private static Long tpUser(Call c) {
        String token = c.token();
        return token == null ? null : (Long) map("tp.tokens").get(token);
    }

    /** form UploadClient, FileName, Data (base64). 200 [{Id}], 422 for a file already held, 415 for a non-FIT file. */
    private static Reply tpUpload(Call c) throws Exception {
        Long user = tpUser(c);
        if (user == null) return Reply.json(401, "{}");
        byte[] bytes = Base64.getMimeDecoder().decode(c.form.getOrDefault("Data", ""));
        if (bytes.length < 12 || !new String(bytes, 8, 4, "ISO-8859-1").equals(".FIT")) return Reply.json(415, "{}");
        String md5 = md5(bytes);
        for (Map<String, Object> held : snapshot("tp.files")) {
            if (held.get("user").equals(user) && held.get("md5").equals(md5)) return Reply.json(422, "{}");
        }
        Map<String, Object> upload = entry("Id", next("tp.file", 600000), "user", user, "UploadClient", c.form.get("UploadClient"),
                "FileName", c.form.get("FileName"), "file", bytes, "md5", md5);
        held("tp.files").add(upload);
        return Reply.json(new JSONArray().put(new JSONObject().put("Id", upload.get("Id")).put("FileName", upload.get("FileName"))));
    }

    /** The seeded workouts whose WorkoutDay falls in numberOfDays days from the date. */
    private static Reply tpWorkouts(Call c) throws Exception {
        if (tpUser(c) == null) return Reply.json(401, "{}");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long from = day.parse(c.group(1)).getTime();
        long to = from + Long.parseLong(c.query.getOrDefault("numberOfDays", "1")) * 24 * 3600 * 1000;
        JSONArray list = new JSONArray();
        for (JSONObject seed : tpSeeds()) {
            JSONObject workout = seed.getJSONObject("workout");
            long time = day.parse(workout.getString("WorkoutDay")).getTime();
            if (!"true".equals(c.query.get("includeDescription"))) workout.put("Description", JSONObject.NULL);
            if (time >= from && time < to) list.put(workout);
        }
        return Reply.json(list);
    }

    /**
     * stubs/data/trainingpeaks: {"day": n, "workout": list entry, "file": workout file}; without a WorkoutDay it is on
     * the day n days (0 when absent) from today.
     */
    private static List<JSONObject> tpSeeds() throws Exception {
        List<JSONObject> seeds = new ArrayList<>();
        for (String text : dataFiles("trainingpeaks")) {
            JSONObject seed = new JSONObject(text);
            JSONObject workout = seed.getJSONObject("workout");
            long day = System.currentTimeMillis() + seed.optLong("day", 0) * 24 * 3600 * 1000;
            if (!workout.has("WorkoutDay")) workout.put("WorkoutDay", new SimpleDateFormat("yyyy-MM-dd'T'00:00:00").format(day));
            seeds.add(seed);
        }
        return seeds;
    }
}
