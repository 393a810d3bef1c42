// Stand-in for the data behind the app's web API: the in-memory state of the stub server (users,
// tasks with their questions, reservations and answers, uploads, discussions, withdrawals, the
// geocoder's street list), loaded from the seed file stubs/stubserver/seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubState {
    public static final String SEED_PATH = "stubs/stubserver/seed.json";

    public static class User {
        public String id, email, password, code = "";
        public JsonObject personal = new JsonObject();
        /** A picture of the seed (stubs/stubserver/img/<name>.png) until the user uploads one. */
        public String avatarImage = "";
        public byte[] avatar;
        public double balance;
        public final List<JsonObject> withdrawals = new ArrayList<>();
    }

    /** A task taken by a user: ongoing, then inReview once its answers are in, then accepted or rejected (or expired). */
    public static class Reservation {
        public int id, taskId;
        public String userId, status, rejectReason = "";
        public long created, deadline, updated;
        /** Question id -> {type, answer, gps, date}. */
        public final Map<Integer, JsonObject> answers = new LinkedHashMap<>();
    }

    public static class Message {
        public boolean incoming;
        public long date;
        public String text = "", photoId;
        public int order;
    }

    public static class Discussion {
        public int id, reservationId;
        public String userId;
        public final List<Message> messages = new ArrayList<>();
    }

    public static class StoredFile {
        public String id, userId, name;
        public byte[] data;
    }

    public final File imgDir;
    public JsonObject city, versions, remoteConfig;
    public String terms, currency;
    public JsonArray badges, streets;
    public final Map<Integer, JsonObject> tasks = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Reservation> reservations = new LinkedHashMap<>();
    public final Map<Integer, Discussion> discussions = new LinkedHashMap<>();
    public final Map<String, StoredFile> files = new HashMap<>();
    /** "user:<id>" or "device:<deviceID or fcm_token>" -> the capabilities last reported. */
    public final Map<String, Map<String, String>> capabilities = new HashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    public final List<String> passwordResets = new ArrayList<>();
    /** "METHOD /path" of every request served, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private int nextId = 6001;

    /** Reads the seed from SEED_PATH under the working directory, else from -Dstubserver.seed. */
    public static StubState load() {
        File seed = new File(SEED_PATH);
        if (!seed.isFile() && System.getProperty("stubserver.seed") != null) {
            seed = new File(System.getProperty("stubserver.seed"));
        }
        try {
            return new StubState(seed);
        } catch (IOException e) {
            throw new RuntimeException("stubserver: cannot read the seed " + seed.getAbsolutePath(), e);
        }
    }

    private StubState(File seedFile) throws IOException {
        imgDir = new File(seedFile.getAbsoluteFile().getParentFile(), "img");
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        city = seed.getAsJsonObject("city");
        versions = seed.getAsJsonObject("versions");
        remoteConfig = seed.getAsJsonObject("remote_config");
        terms = seed.get("terms").getAsString();
        currency = seed.get("currency").getAsString();
        badges = seed.getAsJsonArray("badges");
        streets = seed.getAsJsonArray("streets");
        for (JsonElement e : seed.getAsJsonArray("tasks")) {
            tasks.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsString();
            u.email = o.get("email").getAsString();
            u.password = o.get("password").getAsString();
            u.code = o.get("code").getAsString();
            u.balance = o.get("balance").getAsDouble();
            u.avatarImage = o.get("avatar").getAsString();
            u.personal = o.getAsJsonObject("personal");
            users.put(u.id, u);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("reservations")) {
            JsonObject o = e.getAsJsonObject();
            Reservation r = new Reservation();
            r.id = o.get("id").getAsInt();
            r.userId = o.get("user").getAsString();
            r.taskId = o.get("task").getAsInt();
            r.status = o.get("status").getAsString();
            r.rejectReason = o.get("reject_reason").getAsString();
            r.updated = now - o.get("hours_ago").getAsLong() * 3600_000L;
            r.created = r.updated - 3600_000L;
            r.deadline = r.created + 24 * 3600_000L;
            reservations.put(r.id, r);
        }
    }

    public int newId() {
        return nextId++;
    }

    public User user(String id) {
        return id == null ? null : users.get(id);
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    public JsonObject question(int taskId, int questionId) {
        JsonObject task = tasks.get(taskId);
        if (task == null) return null;
        for (JsonElement e : task.getAsJsonArray("questions")) {
            if (e.getAsJsonObject().get("id").getAsInt() == questionId) return e.getAsJsonObject();
        }
        return null;
    }

    /** The reservation that holds the task now (ongoing), or null when the task is vacant. */
    public Reservation holder(int taskId) {
        for (Reservation r : reservations.values()) {
            if (r.taskId == taskId && "ongoing".equals(r.status)) return r;
        }
        return null;
    }

    /** True when the user has sent answers for the task (whatever the verdict). */
    public boolean done(String userId, int taskId) {
        for (Reservation r : reservations.values()) {
            if (r.taskId == taskId && r.userId.equals(userId)
                    && !"ongoing".equals(r.status) && !"expired".equals(r.status)) return true;
        }
        return false;
    }

    /** Ongoing reservations past their deadline free their task. */
    public void expire(long now) {
        for (Reservation r : reservations.values()) {
            if ("ongoing".equals(r.status) && r.deadline < now) {
                r.status = "expired";
                r.updated = now;
            }
        }
    }

    public StoredFile store(String userId, String name, byte[] data) {
        StoredFile f = new StoredFile();
        f.id = String.valueOf(newId());
        f.userId = userId;
        f.name = name;
        f.data = data;
        files.put(f.id, f);
        return f;
    }
}
