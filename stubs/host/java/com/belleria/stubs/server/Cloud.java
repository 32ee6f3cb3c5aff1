// Stand-in for the maker's cloud servers (see the class comment).
package com.belleria.stubs.server;

import static com.belleria.stubs.server.LocalServers.data;
import static com.belleria.stubs.server.LocalServers.dataFiles;
import static com.belleria.stubs.server.LocalServers.find;
import static com.belleria.stubs.server.LocalServers.held;
import static com.belleria.stubs.server.LocalServers.next;
import static com.belleria.stubs.server.LocalServers.route;
import static com.belleria.stubs.server.LocalServers.user;

import com.belleria.stubs.server.LocalServers.Call;
import com.belleria.stubs.server.LocalServers.Reply;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The maker's cloud: webapi (cookie accessToken: records, routes, sign-in, device usage), the workoutplus REST
 * service (header access-token: events, team-ride data, workout storage), the plan catalogue and firmware.
 * Shapes follow the app code that reads them (LocalService, sportmanager team/http, DeviceUsage,
 * TrainerFirmwareHelper).
 */
final class Cloud {

    private static final String WEBAPI = "(?:webapi|cn\\.tour)\\.vendor\\.example";
    private static final String REST = "rest\\.(?:vendor\\.example|belleria\\.com)/workoutplus";
    private static final String PLANS = "(?:plans\\.example|training\\.belleria\\.com|training\\.vendor\\.example)/workout/api/v1/plans";
    private static final String FIRMWARE = "api\\.firmware\\.example/connectServer";

    private Cloud() {
    }

    static void register() {
        route("POST", WEBAPI + "/moment/login/login\\.php", Cloud::login);
        route("POST", WEBAPI + "/moment/api/member/profile", c -> {
            Long user = user(c);
            if (user == null) return webapiDenied();
            JSONObject member = member(user).put("userId", String.valueOf(user)).put("birth", "1990-01-01").put("gender", "m").put("weight", "70");
            return Reply.json(new JSONObject().put("error_code", 0).put("result", member));
        });
        route("POST", WEBAPI + "/moment/api/record/upload", Cloud::uploadRecord);
        route("POST", WEBAPI + "/moment/api/record/my_lists", Cloud::listRecords);
        route("GET|POST", WEBAPI + "/moment/api/record/download/(\\d+)", c -> {
            Map<String, Object> record = find("records", "id", Long.valueOf(c.group(1)));
            return record == null || !record.get("user").equals(user(c)) ? Reply.bytes(null) : Reply.bytes((byte[]) record.get("file"));
        });
        route("POST", WEBAPI + "/moment/api/route/(my|favorites)", Cloud::listRoutes);
        route("POST", WEBAPI + "/moment/api/route/([^/]+)", c -> {
            if (user(c) == null) return webapiDenied();
            for (String route : dataFiles("routes")) {
                if (new JSONObject(route).getJSONObject("result").getString("GUID").equals(c.group(1))) return Reply.json(route);
            }
            return Reply.json(404, new JSONObject().put("error_code", 404).put("description", "no such route"));
        });
        route("POST", WEBAPI + "/connectServer/api/activity", c -> {
            JSONObject usage = new JSONObject(c.text());
            held("usage").add(entry("device", usage.getJSONArray("device").toString(), "connApp", usage.getJSONObject("connApp").toString()));
            return Reply.json(new JSONObject().put("success", true));
        });
        route("GET", FIRMWARE + "/api/deviceLatestVersion", Cloud::firmware);
        route("GET", FIRMWARE + "/firmware/([^/]+)", c -> Reply.bytes(data("firmware/" + c.group(1))));
        route("GET", PLANS, c -> {
            JSONArray list = new JSONArray();
            for (String plan : dataFiles("plans")) {
                JSONObject data = new JSONObject(plan).getJSONObject("data");
                list.put(new JSONObject().put("id", data.get("id")).put("title", data.get("title")).put("week", data.get("week"))
                        .put("level", data.get("level")).put("updateDatetime", data.get("updateDatetime")));
            }
            return Reply.json(new JSONObject().put("success", true).put("data", list));
        });
        route("GET", PLANS + "/(\\d+)", c -> {
            byte[] plan = data("plans/" + c.group(1) + ".json");
            return plan == null ? Reply.json(404, failure(404)) : Reply.json(new String(plan, "UTF-8"));
        });
        route("POST", REST + "/events", Cloud::createEvent);
        route("GET", REST + "/events/(code/)?(\\d+)", Cloud::getEvent);
        route("GET", REST + "/events/(\\d+)/file", c -> {
            Map<String, Object> event = find("events", "id", Long.valueOf(c.group(1)));
            return user(c) == null || event == null ? Reply.bytes(null) : Reply.bytes((byte[]) event.get("file"));
        });
        route("POST", REST + "/events/(\\d+)/(participate|exit|cancel)", Cloud::joinEvent);
        route("POST", REST + "/events/(\\d+)/belleriaActivity", Cloud::uploadActivity);
        route("GET", REST + "/activities/(\\d+)", c -> {
            Map<String, Object> activity = find("activities", "id", Long.valueOf(c.group(1)));
            return user(c) == null || activity == null ? Reply.bytes(null) : Reply.bytes((byte[]) activity.get("file"));
        });
        route("GET", REST + "/events/(\\d+)/participants", c -> teamData(c, false));
        route("GET", REST + "/events/(\\d+)/userData", c -> teamData(c, true));
        route("POST", REST + "/events/(\\d+)/userData", Cloud::postUserData);
        route("POST", REST + "/storage/workout", Cloud::storeWorkout);
        route("GET", REST + "/storage/workout", Cloud::listWorkouts);
        route("GET", REST + "/storage/workout/(\\d+)(/file)?", Cloud::getWorkout);
    }

    // ---- webapi: records and routes (errors as error_code) ----

    private static Reply webapiDenied() throws Exception {
        return Reply.json(401, new JSONObject().put("error_code", 401).put("description", "invalid accessToken"));
    }

    /**
     * form account, password: an account's first sign-in sets its password; every sign-in gets a new token of the
     * account's user. A wrong password answers error_code 1.
     */
    private static Reply login(Call c) throws Exception {
        String account = c.form.get("account"), password = c.form.get("password");
        if (account == null || password == null) return Reply.json(new JSONObject().put("error_code", 2).put("description", "account and password"));
        Object[] held = (Object[]) LocalServers.map("accounts").computeIfAbsent(account, k -> new Object[]{password, next("user", 1000)});
        if (!held[0].equals(password)) return Reply.json(new JSONObject().put("error_code", 1).put("description", "wrong password"));
        String token = UUID.randomUUID().toString();
        LocalServers.map("tokens").put(token, held[1]);
        return Reply.json(new JSONObject().put("error_code", 0).put("result", new JSONObject().put("accessToken", token)));
    }

    /** multipart name, privacy, fileUpload. A file the user already uploaded answers error_code 15 with its record. */
    private static Reply uploadRecord(Call c) throws Exception {
        Long user = user(c);
        Object[] file = c.files.get("fileUpload");
        if (user == null) return webapiDenied();
        if (file == null) return Reply.json(400, new JSONObject().put("error_code", 400).put("description", "no fileUpload"));
        Map<String, Object> held = findFile("records", user, (byte[]) file[1]);
        if (held != null) return Reply.json(new JSONObject().put("error_code", 15).put("data", guid(held)));
        long now = System.currentTimeMillis();
        Map<String, Object> record = entry("id", next("record", 5000), "GUID", UUID.randomUUID().toString(), "user", user,
                "name", c.form.get("name"), "privacy", c.form.get("privacy"), "time", now, "beginDatetime", iso(now),
                "fileName", file[0], "file", file[1], "md5", md5((byte[]) file[1]));
        held("records").add(record);
        return Reply.json(new JSONObject().put("error_code", 0).put("description", "").put("result", guid(record)));
    }

    /** sTime, eTime (ms, by upload time), count (-1 = all), devices. */
    private static Reply listRecords(Call c) throws Exception {
        Long user = user(c);
        if (user == null) return webapiDenied();
        long from = Long.parseLong(c.form.getOrDefault("sTime", "0"));
        long to = Long.parseLong(c.form.getOrDefault("eTime", String.valueOf(Long.MAX_VALUE)));
        int count = Integer.parseInt(c.form.getOrDefault("count", "-1"));
        JSONArray list = new JSONArray();
        for (Map<String, Object> record : snapshot("records")) {
            long time = (Long) record.get("time");
            if (record.get("user").equals(user) && time >= from && time <= to && (count < 0 || list.length() < count)) {
                list.put(guid(record).put("name", record.get("name")).put("beginDatetime", record.get("beginDatetime")));
            }
        }
        return Reply.json(new JSONObject().put("error_code", 0).put("result", new JSONObject().put("totalCount", list.length()).put("data", list)));
    }

    /** The seeded routes are every user's; favorites are those with bookmarks. page (1-based) and count select one page. */
    private static Reply listRoutes(Call c) throws Exception {
        if (user(c) == null) return webapiDenied();
        List<JSONObject> routes = new ArrayList<>();
        for (String text : dataFiles("routes")) {
            JSONObject route = new JSONObject(text).getJSONObject("result");
            if (c.group(1).equals("my") || !route.optString("countBookmark", "0").equals("0")) {
                JSONObject summary = new JSONObject();
                for (String key : Arrays.asList("id", "GUID", "name", "distance", "ascent", "descent", "difficulty", "thumb", "createDatetime", "updateDatetime")) {
                    summary.put(key, route.get(key));
                }
                routes.add(summary);
            }
        }
        int count = Integer.parseInt(c.form.getOrDefault("count", String.valueOf(Math.max(1, routes.size()))));
        int first = (Integer.parseInt(c.form.getOrDefault("page", "1")) - 1) * count;
        JSONArray page = new JSONArray();
        for (int i = first; i < Math.min(routes.size(), first + count); i++) page.put(routes.get(i));
        return Reply.json(new JSONObject().put("error_code", 0).put("result", new JSONObject().put("totalCount", routes.size()).put("data", page)));
    }

    // ---- firmware ----

    private static Reply firmware(Call c) throws Exception {
        JSONArray list = new JSONObject(new String(data("firmware/firmware.json"), "UTF-8")).getJSONArray("SoftwareList");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String file = (String) item.remove("File");
            answer.put(item.put("FirmwareUrl", "https://" + c.host + "/connectServer/firmware/" + file).put("MD5", md5(data("firmware/" + file))));
        }
        return Reply.json(new JSONObject().put("success", true).put("SoftwareList", answer));
    }

    // ---- workoutplus REST: events, team ride, workout storage (errors as success:false, errorCode) ----

    private static JSONObject failure(int code) throws Exception {
        return new JSONObject().put("success", false).put("errorCode", code);
    }

    private static Reply denied() throws Exception {
        return Reply.json(401, failure(401));
    }

    /** multipart title, type, startDatetime, endDatetime, content, description, privacy, uploadFile. */
    private static Reply createEvent(Call c) throws Exception {
        Long user = user(c);
        if (user == null) return denied();
        Object[] file = c.files.get("uploadFile");
        long n = next("event", 0);
        Map<String, Object> event = entry("id", 5000000000000000000L + n, "code", 100000 + n, "owner", user,
                "fileName", file == null ? null : file[0], "file", file == null ? null : file[1],
                "participants", new ArrayList<>(Arrays.asList(user)), "cancelled", false);
        event.putAll(c.form);
        held("events").add(event);
        return Reply.json(new JSONObject().put("success", true).put("data",
                new JSONObject().put("id", String.valueOf(event.get("id"))).put("code", event.get("code"))));
    }

    /** GET events/{id} or events/code/{code}: the event, its file URL and its participants. */
    private static Reply getEvent(Call c) throws Exception {
        if (user(c) == null) return denied();
        Map<String, Object> event = find("events", c.group(1) == null ? "id" : "code", Long.valueOf(c.group(2)));
        if (event == null) return Reply.json(404, failure(404));
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String status = (Boolean) event.get("cancelled") ? "c" : now < format.parse((String) event.get("startDatetime")).getTime() ? "y"
                : now < format.parse((String) event.get("endDatetime")).getTime() ? "s" : "e";
        JSONObject data = new JSONObject().put("uId", String.valueOf(event.get("id"))).put("status", status)
                .put("file", "https://" + c.host + "/workoutplus/events/" + event.get("id") + "/file").put("code", event.get("code"))
                .put("creator", new JSONObject().put("userId", String.valueOf(event.get("owner"))).put("nickName", "Rider " + event.get("owner")));
        for (String key : Arrays.asList("title", "type", "startDatetime", "endDatetime", "description", "content", "privacy")) {
            data.put(key, event.get(key));
        }
        JSONArray participants = new JSONArray();
        for (Object member : new ArrayList<>((List<?>) event.get("participants"))) {
            JSONObject participant = member((Long) member);
            for (Map<String, Object> activity : snapshot("activities")) {
                if (activity.get("event").equals(event.get("id")) && activity.get("user").equals(member)) {
                    participant.put("activity", new JSONObject().put("finishDatetime", activity.get("finishDatetime"))
                            .put("completionRate", activity.get("completionRate"))
                            .put("file", "https://" + c.host + "/workoutplus/activities/" + activity.get("id")));
                }
            }
            participants.put(participant);
        }
        return Reply.json(new JSONObject().put("success", true).put("data", data.put("participants", participants)));
    }

    private static JSONObject member(long user) throws Exception {
        return new JSONObject().put("userId", user).put("nickName", "Rider " + user)
                .put("headURL", "http://webapi.workout.example/moment/api/member/photo/" + user);
    }

    /** participate and exit change the member list (409 when already so); cancel is the owner's (403 otherwise). */
    @SuppressWarnings("unchecked")
    private static Reply joinEvent(Call c) throws Exception {
        Long user = user(c);
        if (user == null) return denied();
        Map<String, Object> event = find("events", "id", Long.valueOf(c.group(1)));
        if (event == null) return Reply.json(404, failure(404));
        List<Object> members = (List<Object>) event.get("participants");
        synchronized (event) {
            switch (c.group(2)) {
                case "participate":
                    if (members.contains(user)) return Reply.json(failure(409));
                    members.add(user);
                    break;
                case "exit":
                    if (!members.remove(user)) return Reply.json(failure(409));
                    break;
                default:
                    if (!user.equals(event.get("owner"))) return Reply.json(failure(403));
                    event.put("cancelled", true);
            }
        }
        return Reply.json(new JSONObject().put("success", true).put("errorCode", 0));
    }

    /** multipart name, privacy, finishDatetime, uploadFile, completionRate, movingTime, avgSpeed, powerWeightRatio. */
    private static Reply uploadActivity(Call c) throws Exception {
        Long user = user(c);
        Object[] file = c.files.get("uploadFile");
        Long eventId = Long.valueOf(c.group(1));
        if (user == null) return denied();
        if (find("events", "id", eventId) == null || file == null) return Reply.json(404, failure(404));
        Map<String, Object> held = findFile("activities", user, (byte[]) file[1]);
        if (held != null && held.get("event").equals(eventId)) {
            return Reply.json(failure(204).put("data", guid(held)));
        }
        Map<String, Object> activity = entry("id", next("activity", 0), "GUID", UUID.randomUUID().toString(), "event", eventId,
                "user", user, "fileName", file[0], "file", file[1], "md5", md5((byte[]) file[1]));
        activity.putAll(c.form);
        activity.put("completionRate", (int) Float.parseFloat(c.form.getOrDefault("completionRate", "-1")));
        held("activities").add(activity);
        return Reply.json(new JSONObject().put("success", true).put("errorCode", 0).put("result", guid(activity)));
    }

    /** participants: {userId, nickName, headURL}; userData: {userId, prepare and/or competition} of those who posted. */
    @SuppressWarnings("unchecked")
    private static Reply teamData(Call c, boolean userData) throws Exception {
        if (user(c) == null) return denied();
        Map<String, Object> event = find("events", "id", Long.valueOf(c.group(1)));
        if (event == null) return Reply.json(404, failure(404));
        JSONArray list = new JSONArray();
        for (Object member : new ArrayList<>((List<Object>) event.get("participants"))) {
            if (!userData) {
                list.put(member((Long) member));
                continue;
            }
            JSONObject data = new JSONObject().put("userId", member);
            for (Map<String, Object> posted : snapshot("userData")) {
                if (posted.get("event").equals(event.get("id")) && posted.get("user").equals(member)) {
                    data.put((String) posted.get("phase"), new JSONObject((String) posted.get("data")));
                }
            }
            if (data.length() > 1) list.put(data);
        }
        return Reply.json(new JSONObject().put("success", true).put("data", list));
    }

    /** JSON body {"data":{"prepare":{...}}} in the waiting room, {"data":{"competition":{...}}} riding; the latest of each per user is kept. */
    private static Reply postUserData(Call c) throws Exception {
        Long user = user(c);
        if (user == null) return denied();
        Long eventId = Long.valueOf(c.group(1));
        JSONObject body = new JSONObject(c.text()).getJSONObject("data");
        String phase = body.has("prepare") ? "prepare" : "competition";
        String data = body.getJSONObject(phase).toString();
        synchronized (held("userData")) {
            held("userData").removeIf(posted -> posted.get("event").equals(eventId) && posted.get("user").equals(user) && posted.get("phase").equals(phase));
            held("userData").add(entry("event", eventId, "user", user, "phase", phase, "data", data));
        }
        return Reply.json(new JSONObject().put("success", true));
    }

    /** multipart uId, updateTime, uploadFile: kept per user and uId, replacing an older copy. */
    private static Reply storeWorkout(Call c) throws Exception {
        Long user = user(c);
        Object[] file = c.files.get("uploadFile");
        if (user == null) return denied();
        if (file == null || c.form.get("uId") == null) return Reply.json(400, failure(400));
        synchronized (held("workouts")) {
            held("workouts").removeIf(w -> w.get("user").equals(user) && w.get("uId").equals(c.form.get("uId")));
            held("workouts").add(entry("user", user, "uId", c.form.get("uId"), "updateTime", c.form.get("updateTime"),
                    "status", "y", "fileName", file[0], "file", file[1]));
        }
        return Reply.json(new JSONObject().put("success", true).put("errorCode", 0));
    }

    /** start and end (ms) select by updateTime. */
    private static Reply listWorkouts(Call c) throws Exception {
        Long user = user(c);
        if (user == null) return denied();
        long from = Long.parseLong(c.query.getOrDefault("start", "0"));
        long to = Long.parseLong(c.query.getOrDefault("end", String.valueOf(Long.MAX_VALUE)));
        JSONArray list = new JSONArray();
        for (Map<String, Object> workout : snapshot("workouts")) {
            long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse((String) workout.get("updateTime")).getTime();
            if (workout.get("user").equals(user) && time >= from && time <= to) {
                list.put(new JSONObject().put("uId", workout.get("uId")).put("updateTime", workout.get("updateTime"))
                        .put("status", workout.get("status")).put("file", "https://" + c.host + "/workoutplus/storage/workout/" + workout.get("uId") + "/file"));
            }
        }
        return Reply.json(new JSONObject().put("success", true).put("data", list));
    }

    /** One workout's uId and updateTime, or errorCode 201 when the server does not hold it; /file gives the file. */
    private static Reply getWorkout(Call c) throws Exception {
        Long user = user(c);
        if (user == null) return denied();
        for (Map<String, Object> workout : snapshot("workouts")) {
            if (workout.get("user").equals(user) && workout.get("uId").equals(c.group(1))) {
                return c.group(2) != null ? Reply.bytes((byte[]) workout.get("file")) : Reply.json(new JSONObject().put("success", true)
                        .put("data", new JSONObject().put("uId", workout.get("uId")).put("updateTime", workout.get("updateTime"))));
            }
        }
        return c.group(2) != null ? Reply.bytes(null) : Reply.json(failure(201));
    }

    // ---- helpers ----

    static Map<String, Object> entry(Object... keysAndValues) {
        Map<String, Object> entry = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) entry.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return entry;
    }

    static List<Map<String, Object>> snapshot(String list) {
        synchronized (held(list)) {
            return new ArrayList<>(held(list));
        }
    }

    private static Map<String, Object> findFile(String list, Long user, byte[] file) throws Exception {
        String md5 = md5(file);
        for (Map<String, Object> item : snapshot(list)) {
            if (item.get("user").equals(user) && md5.equals(item.get("md5"))) return item;
        }
        return null;
    }

    private static JSONObject guid(Map<String, Object> item) throws Exception {
        return new JSONObject().put("GUID", item.get("GUID")).put("id", item.get("id"));
    }

    static String iso(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(time);
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
