// Stand-in for the app's web API (<base>/api/v1/<method>, /api/v2/... and /api/v3/... answers and
// uploads) and for the Yandex geocoder (http://geocode-maps.yandex.ru/1.x/?geocode=...&format=json):
// a small HTTP server on 127.0.0.1:18080, and on port 80 for the geocoder's host (stubs/hosts maps it
// to 127.0.0.1), doing the work on the in-memory StubState. It runs in the JVM of the tests.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubState.Discussion;
import stubserver.StubState.Message;
import stubserver.StubState.Reservation;
import stubserver.StubState.StoredFile;
import stubserver.StubState.User;

public class StubServer {
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://localhost:" + PORT;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    private static final Object LOCK = new Object();
    private static final Pattern ANSWER_URL =
            Pattern.compile("/api/v([23])/reserved_tasks/(\\d+)/(?:task_questions/(\\d+)(?:/(photo|multiple))?|(ready))/?");
    private static final Pattern POINT = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static final Set<String> STREET_WORDS = new HashSet<>(Arrays.asList(
            "улица", "ул", "проспект", "пр", "переулок", "пер", "площадь", "бульвар", "шоссе", "набережная"));
    private static final List<String> PAY_SYSTEMS = Arrays.asList("qiwi", "yandexmoney", "wwf", "paypal", "webmoney");

    private static StubServer instance;
    private static String failOnce;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private ExecutorService executor;
    private StubState st;

    /** Starts the server once (later calls return the running one). */
    public static StubServer start() {
        synchronized (LOCK) {
            if (instance == null) {
                StubServer s = new StubServer();
                s.st = StubState.load();
                s.executor = Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                });
                s.listen(PORT, true);
                s.listen(80, false);
                instance = s;
            }
            return instance;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (instance != null) {
                for (HttpServer server : instance.servers) server.stop(0);
                instance.executor.shutdownNow();
                instance = null;
            }
        }
    }

    /** Reloads the seed state (starting the server if needed). */
    public static void reset() {
        synchronized (LOCK) {
            start().st = StubState.load();
            failOnce = null;
        }
    }

    /** For tests: the next request whose path contains the given text fails once, as a busy server's would. */
    public static void failOnce(String pathPart) {
        synchronized (LOCK) {
            failOnce = pathPart;
        }
    }

    /** The live state, for tests to look into (read it while the app is idle). */
    public static StubState state() {
        return start().st;
    }

    /** Sets the Android versions that `versions` reports (reset() restores the seed's). */
    public static void setVersions(String min, String max) {
        synchronized (LOCK) {
            state().versions.addProperty("min", min);
            state().versions.addProperty("max", max);
        }
    }

    /** Sets a remote-config value that the stand-in Firebase Remote Config fetches (reset() restores the seed's). */
    public static void setRemoteConfig(String key, String value) {
        synchronized (LOCK) {
            state().remoteConfig.addProperty(key, value);
        }
    }

    /** The remote-config values, as the stand-in Firebase Remote Config fetches them. */
    public static Map<String, String> remoteConfig() {
        synchronized (LOCK) {
            Map<String, String> values = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : state().remoteConfig.entrySet()) {
                values.put(e.getKey(), e.getValue().getAsString());
            }
            return values;
        }
    }

    /** The moderator's verdict on sent answers: accepted pays the task's price into the balance. */
    public static void moderate(int reservedTaskId, boolean accepted, String rejectReason) {
        synchronized (LOCK) {
            StubState s = state();
            Reservation r = s.reservations.get(reservedTaskId);
            if (r == null) throw new IllegalArgumentException("no reservation " + reservedTaskId);
            r.status = accepted ? "accepted" : "rejected";
            r.rejectReason = accepted ? "" : rejectReason;
            r.updated = System.currentTimeMillis();
            if (accepted) s.user(r.userId).balance += s.tasks.get(r.taskId).get("price").getAsDouble();
        }
    }

    private void listen(int port, boolean required) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
            servers.add(server);
        } catch (IOException e) {
            if (required) throw new RuntimeException("stubserver: cannot listen on port " + port, e);
            System.err.println("stubserver: port " + port + " not available, the geocoder is not served: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** One request's parameters: query, form, multipart text parts and a JSON body's top level. */
    static class Req {
        String method, path;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonObject json = new JsonObject();

        String p(String key) {
            List<String> l = params.get(key);
            return l == null || l.isEmpty() || l.get(0) == null ? "" : l.get(0).trim();
        }

        List<String> all(String key) {
            return params.containsKey(key) ? params.get(key) : new ArrayList<String>();
        }

        void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        void form(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) add(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }

        void multipart(byte[] b, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;
                int next = indexOf(b, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(b, blank, start);
                if (headEnd >= 0 && headEnd < next) {
                    String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                    byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
                    Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
                    if (name.find()) {
                        if (head.contains("filename=")) files.put(name.group(1), content);
                        else add(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            Matcher boundary = Pattern.compile("boundary=(\"?)([^\";,]+)\\1").matcher(type);
            if (body.length == 0) return r;
            if (type.toLowerCase(Locale.US).startsWith("multipart/") && boundary.find()) {
                r.multipart(body, boundary.group(2));
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    r.json = JsonParser.parseString(text).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) r.add(e.getKey(), e.getValue().getAsString());
                    }
                } else {
                    r.form(text);
                }
            }
            return r;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                return s;
            }
        }

        static int indexOf(byte[] b, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (b[i + j] != what[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = Req.parse(ex);
            synchronized (LOCK) {
                st.calls.add(r.method + " " + r.path);
                st.expire(System.currentTimeMillis());
                if (failOnce != null && r.path.contains(failOnce)) {
                    failOnce = null;
                    reply = json(503, fail("Сервер временно недоступен"));
                } else {
                    reply = route(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, fail("Ошибка сервера: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok(JsonElement body) {
        return json(200, body);
    }

    /** v2/v3 calls count any 2xx as success, so their errors go out as 422 with the error text. */
    private Reply rejected(String error) {
        return json(422, fail(error));
    }

    private Reply binary(byte[] data) {
        if (data == null) return json(404, fail("Файл не найден"));
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        return new Reply(200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", data);
    }

    private byte[] image(String name) throws IOException {
        File f = new File(st.imgDir, name + ".png");
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private Reply route(Req r) throws IOException {
        String path = r.path;
        if (path.startsWith("/img/")) return binary(image(path.substring(5).replaceAll("\\.png$", "")));
        if (path.startsWith("/files/")) {
            StoredFile f = st.files.get(path.substring(7));
            return binary(f == null ? null : f.data);
        }
        if (path.startsWith("/1.x")) return ok(geocode(r.p("geocode")));
        if (path.startsWith("/api/v1/avatars/")) {
            User u = st.user(path.substring(16).replaceAll("\\.jpg$", ""));
            return binary(u == null ? null : u.avatar != null ? u.avatar : image(u.avatarImage));
        }
        Matcher m = ANSWER_URL.matcher(path);
        if (m.matches()) {
            int rid = Integer.parseInt(m.group(2));
            if (m.group(5) != null) return ready(r, rid);
            return answer(r, rid, Integer.parseInt(m.group(3)), m.group(4) == null ? "v2" : m.group(4));
        }
        if (path.equals("/api/v3/media_files/photos")) return uploadPhoto(r);
        if (!path.startsWith("/api/v1/")) return json(404, fail("Неизвестный адрес " + path));
        switch (path.substring(8)) {
            case "setCapabilities": return ok(setCapabilities(r));
            case "versions": return ok(versions());
            case "login": return ok(login(r));
            case "register": return ok(register(r));
            case "forgotPassword": return ok(forgotPassword(r));
            case "getTerms": return ok(obj("text", st.terms));
            case "getPersonalInfo": return ok(getPersonalInfo(r));
            case "setPersonalInfo": return ok(setPersonalInfo(r));
            case "getAvatar": return ok(getAvatar(r));
            case "setAvatar": return ok(setAvatar(r));
            case "getTaskList": return ok(getTaskList(r));
            case "getOngoingTaskList": return ok(myReservations(r, true));
            case "getCompletedTaskList": return ok(myReservations(r, false));
            case "getTask": return ok(getTask(r));
            case "applyForTask": return ok(applyForTask(r));
            case "cancelTask": return ok(cancelTask(r));
            case "getQuestionsForTask": return getQuestions(r);
            case "getAccountInfo": return ok(getAccountInfo(r));
            case "getMyMoney": return ok(getMyMoney(r));
            case "sendFeedback": return ok(sendFeedback(r));
            case "discussTask": return ok(discussTask(r));
            case "getMessages": return getMessages(r);
            case "sendMessage": return ok(sendMessage(r));
            default: return json(404, fail("Неизвестный метод " + path));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }

    private static JsonObject result() {
        return obj("result", 1);
    }

    private static JsonObject fail(String error) {
        return obj("result", 0, "error", error);
    }

    private static String fmt(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(time);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static Double dbl(String s) {
        try {
            return s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int integer(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String imgUrl(String name) {
        return BASE_URL + "/img/" + name + ".png";
    }

    private static String fileUrl(String id) {
        return BASE_URL + "/files/" + id;
    }

    /** The caller: form field userID, or auth_token in the v3 multipart calls. */
    private User user(Req r) {
        String id = r.p("userID").isEmpty() ? r.p("auth_token") : r.p("userID");
        return st.user(id);
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject picture(String name) {
        return obj("normal_url", imgUrl(name), "thumb_rect_url", imgUrl(name));
    }

    /** A task as BaseRequest.parseTask reads it, with its state as seen by the given user. */
    private JsonObject taskJson(JsonObject task, String userId) {
        JsonObject o = task.deepCopy();
        o.remove("questions");
        o.remove("active");
        o.addProperty("group_icon", imgUrl(str(task, "group_icon")));
        JsonArray pictures = new JsonArray();
        for (JsonElement e : task.getAsJsonArray("pictures")) pictures.add(picture(e.getAsString()));
        o.add("pictures", pictures);
        Reservation holder = st.holder(task.get("id").getAsInt());
        if (holder == null) {
            o.addProperty("state", "vacant");
        } else if (holder.userId.equals(userId)) {
            o.addProperty("state", "reservedbyme");
            o.addProperty("deadline", fmt(holder.deadline));
        } else {
            o.addProperty("state", "reserved");
        }
        return o;
    }

    // ---------------------------------------------------------------- start and account

    private JsonObject setCapabilities(Req r) {
        // The app sends no deviceID here: an anonymous device is told apart by its push token.
        String device = r.p("deviceID").isEmpty() ? r.p("fcm_token") : r.p("deviceID");
        String key = r.p("userID").isEmpty() ? "device:" + device : "user:" + r.p("userID");
        Map<String, String> caps = new LinkedHashMap<>();
        for (String name : r.params.keySet()) caps.put(name, r.p(name));
        st.capabilities.put(key, caps);
        return result();
    }

    private JsonObject versions() {
        return obj("mobile", obj("android", st.versions.deepCopy()));
    }

    private JsonObject login(Req r) {
        User u = st.userByEmail(r.p("email"));
        if (u == null) return fail("Пользователь с таким email не найден");
        if (u.password.isEmpty() || !u.password.equals(r.p("password"))) return fail("Неверный email или пароль");
        return obj("result", 1, "userId", u.id);
    }

    private String checkNewEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Введите правильный email";
        if (st.userByEmail(email) != null) return "Пользователь с таким email уже зарегистрирован";
        return null;
    }

    private User newUser(String email, String password) {
        User u = new User();
        u.id = String.valueOf(st.newId());
        u.email = email;
        u.password = password;
        u.code = "BEE" + u.id;
        st.users.put(u.id, u);
        return u;
    }

    private JsonObject register(Req r) {
        String email = r.p("email"), password = r.p("password"), reference = r.p("reference");
        String error = checkNewEmail(email);
        if (error != null) return fail(error);
        if (password.length() < 6) return fail("Пароль должен быть не короче 6 символов");
        if (!reference.isEmpty()) {
            boolean known = false;
            for (User other : st.users.values()) known |= other.code.equalsIgnoreCase(reference);
            if (!known) return fail("Неверный код приглашения");
        }
        return obj("result", 1, "userId", newUser(email, password).id);
    }

    private JsonObject forgotPassword(Req r) {
        User u = st.userByEmail(r.p("email"));
        if (u == null) return fail("Пользователь с таким email не найден");
        st.passwordResets.add(u.email);
        return obj("result", 1, "message", "Инструкция по восстановлению пароля отправлена на " + u.email);
    }

    private JsonObject getPersonalInfo(Req r) {
        User u = user(r);
        if (u == null) return fail("Пользователь не найден");
        JsonObject o = u.personal.deepCopy();
        o.addProperty("age", 0);
        try {
            Calendar birth = Calendar.getInstance();
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(str(o, "birthday")));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) age--;
            o.addProperty("age", age);
        } catch (ParseException ignored) {
        }
        return o;
    }

    private JsonObject setPersonalInfo(Req r) {
        User u = user(r);
        if (u == null) return fail("Пользователь не найден");
        String birthday = r.p("birthday");
        if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) return fail("Неверный формат даты рождения");
        JsonObject p = new JsonObject();
        p.addProperty("name", r.p("name"));
        p.addProperty("phone", r.p("phone"));
        p.addProperty("birthday", birthday.isEmpty() ? str(u.personal, "birthday") : birthday);
        p.addProperty("jobtitle", r.p("jobtitle"));
        for (String key : new String[]{"gender", "children", "car", "income", "know"}) {
            p.addProperty(key, integer(r.p(key), 0));
        }
        for (String n : new String[]{"1", "2"}) {
            if ((r.p("city" + n) + r.p("street" + n) + r.p("house" + n)).isEmpty()) continue;
            JsonObject a = new JsonObject();
            for (String key : new String[]{"country", "region", "city", "street", "house", "postalcode"}) {
                a.addProperty(key, r.p(key + n));
            }
            a.addProperty("lat", dbl(r.p("lat" + n)));
            a.addProperty("long", dbl(r.p("long" + n)));
            p.add("address" + n, a);
        }
        u.personal = p;
        return result();
    }

    private JsonObject getAvatar(Req r) {
        User u = user(r);
        if (u == null) return fail("Пользователь не найден");
        if (u.avatar == null && u.avatarImage.isEmpty()) return fail("Аватар не загружен");
        // The app appends this to <base>/api/v1/.
        return obj("result", 1, "url", "avatars/" + u.id + ".jpg");
    }

    private JsonObject setAvatar(Req r) {
        User u = user(r);
        if (u == null) return fail("Пользователь не найден");
        byte[] avatar = r.files.get("avatar");
        if (avatar == null || avatar.length == 0) return fail("Файл изображения не получен");
        u.avatar = avatar;
        return result();
    }

    // ---------------------------------------------------------------- tasks

    /** Vacant tasks around the point sent (within the radius in km), nearest first; tasks without
     *  a place are always listed, costliest first, after those. */
    private JsonArray getTaskList(Req r) {
        User u = user(r);
        String uid = u == null ? "" : u.id;
        Double lat = dbl(r.p("latitude_filter")) != null ? dbl(r.p("latitude_filter")) : dbl(r.p("latitude"));
        Double lon = dbl(r.p("longitude_filter")) != null ? dbl(r.p("longitude_filter")) : dbl(r.p("longitude"));
        Double radius = dbl(r.p("radius"));
        Map<JsonObject, Double> found = new LinkedHashMap<>();
        for (JsonObject t : st.tasks.values()) {
            int id = t.get("id").getAsInt();
            if (!t.get("active").getAsBoolean() || st.done(uid, id) || st.holder(id) != null) continue;
            boolean placed = !t.get("lat").isJsonNull() && !t.get("long").isJsonNull();
            double distance = placed && lat != null && lon != null
                    ? km(lat, lon, t.get("lat").getAsDouble(), t.get("long").getAsDouble())
                    : placed ? 0 : Double.MAX_VALUE;
            if (placed && radius != null && distance > radius) continue;
            found.put(t, distance);
        }
        List<JsonObject> list = new ArrayList<>(found.keySet());
        list.sort(Comparator.comparing((JsonObject t) -> found.get(t))
                .thenComparing(t -> -t.get("price").getAsDouble()));
        JsonArray out = new JsonArray();
        for (JsonObject t : list) out.add(taskJson(t, uid));
        return out;
    }

    private JsonArray myReservations(Req r, boolean ongoing) {
        User u = user(r);
        JsonArray out = new JsonArray();
        if (u == null) return out;
        List<Reservation> list = new ArrayList<>();
        for (Reservation res : st.reservations.values()) {
            boolean isOngoing = "ongoing".equals(res.status);
            if (res.userId.equals(u.id) && isOngoing == ongoing && !"expired".equals(res.status)) list.add(res);
        }
        list.sort(Comparator.comparingLong(res -> ongoing ? res.created : -res.updated));
        for (Reservation res : list) {
            JsonObject task = st.tasks.get(res.taskId);
            JsonObject o = obj("id", res.id, "survey", taskJson(task, u.id));
            if (ongoing) {
                o.addProperty("local_created_at", fmt(res.created));
                o.addProperty("deadline", fmt(res.deadline));
            } else {
                o.addProperty("status", res.status);
                o.addProperty("updated_at", fmt(res.updated));
                o.addProperty("reject_reason", res.rejectReason);
                o.add("price", task.get("price"));
                o.add("title", task.get("title"));
            }
            out.add(o);
        }
        return out;
    }

    private JsonArray getTask(Req r) {
        User u = user(r);
        List<String> ids = new ArrayList<>();
        if (r.json.has("taskIds")) {
            for (JsonElement e : r.json.getAsJsonArray("taskIds")) ids.add(e.getAsString());
        } else {
            ids.addAll(Arrays.asList(r.p("taskIds").split(",")));
        }
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject task = st.tasks.get(integer(id, -1));
            if (task != null) out.add(taskJson(task, u == null ? "" : u.id));
        }
        return out;
    }

    private JsonObject applyForTask(Req r) {
        User u = user(r);
        if (u == null) return obj("confirmed", 0, "error", "Войдите в приложение, чтобы взять задание");
        JsonObject task = st.tasks.get(integer(r.p("taskId"), -1));
        if (task == null || !task.get("active").getAsBoolean()) return obj("confirmed", 0, "error", "Задание не найдено");
        int taskId = task.get("id").getAsInt();
        if (st.done(u.id, taskId)) return obj("confirmed", 0, "error", "Вы уже выполняли это задание");
        Reservation res = st.holder(taskId);
        if (res != null && !res.userId.equals(u.id)) {
            return obj("confirmed", 0, "error", "Задание уже взял другой пользователь");
        }
        if (res == null) {
            long now = System.currentTimeMillis();
            int minutes = num(task, "time", 0);
            res = new Reservation();
            res.id = st.newId();
            res.taskId = taskId;
            res.userId = u.id;
            res.status = "ongoing";
            res.created = res.updated = now;
            res.deadline = now + (minutes > 0 ? minutes : 24 * 60) * 60_000L;
            st.reservations.put(res.id, res);
        }
        return obj("confirmed", 1, "reservedTaskId", res.id, "deadline", fmt(res.deadline));
    }

    private Reservation mine(Req r) {
        User u = user(r);
        Reservation res = st.reservations.get(integer(r.p("reservedTaskId"), -1));
        return u == null || res == null || !res.userId.equals(u.id) ? null : res;
    }

    private JsonObject cancelTask(Req r) {
        Reservation res = mine(r);
        if (res == null || !"ongoing".equals(res.status)) return obj("cancelled", 0, "error", "Задание не найдено");
        st.reservations.remove(res.id);
        return obj("cancelled", 1);
    }

    private Reply getQuestions(Req r) {
        Reservation res = mine(r);
        if (res == null) return json(404, fail("Задание не найдено"));
        JsonArray out = new JsonArray();
        for (JsonElement e : st.tasks.get(res.taskId).getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            if (q.has("pic")) q.add("pic", picture(str(q, "pic")));
            out.add(q);
        }
        return ok(out);
    }

    // ---------------------------------------------------------------- answers

    private Reply uploadPhoto(Req r) {
        User u = user(r);
        if (u == null) return rejected("Пользователь не найден");
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) return rejected("Файл не получен");
        StoredFile f = st.store(u.id, "photo", file);
        return ok(obj("result", 1, "id", f.id, "file_url", fileUrl(f.id)));
    }

    private String checkReservation(User u, Reservation res) {
        if (u == null) return "Пользователь не найден";
        if (res == null || !res.userId.equals(u.id)) return "Задание не найдено";
        if ("expired".equals(res.status)) return "Время на выполнение задания истекло";
        if (!"ongoing".equals(res.status)) return "Ответы на это задание уже отправлены";
        return null;
    }

    /** Stores one answer after checking it against its question; kind is v2, photo or multiple. */
    private Reply answer(Req r, int rid, int qid, String kind) {
        User u = user(r);
        Reservation res = st.reservations.get(rid);
        String error = checkReservation(u, res);
        if (error != null) return rejected(error);
        JsonObject q = st.question(res.taskId, qid);
        if (q == null) return rejected("Вопрос не найден");
        String type = str(q, "type");
        boolean v3 = type.equals("photo") || type.equals("multiple");
        if (v3 != !kind.equals("v2") || (v3 && !kind.equals(type))) return rejected("Неверный тип ответа");
        String a = r.p("answer");
        JsonElement value;
        try {
            value = check(u, q, type, a, r);
        } catch (IllegalArgumentException e) {
            return rejected(e.getMessage());
        }
        res.answers.put(qid, obj("type", type, "answer", value, "gps", r.p("gps"), "date", fmt(System.currentTimeMillis())));
        return ok(result());
    }

    private JsonElement check(User u, JsonObject q, String type, String a, Req r) {
        switch (type) {
            case "text": {
                int min = num(q, "min", 0), max = num(q, "max", 0) == 0 ? 10000 : num(q, "max", 0);
                need(a.length() >= min && a.length() <= max, "Длина ответа должна быть от " + min + " до " + max + " символов");
                return gson.toJsonTree(a);
            }
            case "number": {
                Double v = dbl(a);
                need(v != null, "Ответ должен быть числом");
                need(num(q, "float_allowed", 0) != 0 || v == Math.floor(v), "Ответ должен быть целым числом");
                double min = q.has("min") ? q.get("min").getAsDouble() : 0, max = q.has("max") ? q.get("max").getAsDouble() : 0;
                need(min == 0 && max == 0 || v >= min && v <= (max == 0 ? Double.MAX_VALUE : max), "Число вне допустимого диапазона");
                return gson.toJsonTree(v);
            }
            case "date": {
                SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                try {
                    long v = f.parse(a).getTime();
                    need(str(q, "min").isEmpty() || v >= f.parse(str(q, "min")).getTime(), "Дата раньше допустимой");
                    need(str(q, "max").isEmpty() || v <= f.parse(str(q, "max")).getTime(), "Дата позже допустимой");
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Неверный формат даты");
                }
                return gson.toJsonTree(a);
            }
            case "checkbox":
                need(a.equals("true") || a.equals("false"), "Неверный ответ");
                return gson.toJsonTree(Boolean.valueOf(a));
            case "choice": {
                int i = integer(a, -1);
                need(i >= 0 && i < q.getAsJsonArray("options").size(), "Выберите вариант ответа");
                return gson.toJsonTree(i);
            }
            case "location":
                need(POINT.matcher(a).matches(), "Не указано местоположение");
                return gson.toJsonTree(a);
            case "address":
                need(a.split(";", -1).length == 7, "Не указан адрес");
                return gson.toJsonTree(a);
            case "phone":
                need(a.replaceAll("\\D", "").length() >= 5, "Введите номер телефона");
                return gson.toJsonTree(a);
            case "audio":
            case "video": {
                byte[] file = r.files.get("answer");
                need(file != null && file.length > 0, "Файл не получен");
                return gson.toJsonTree(st.store(u.id, type, file).id);
            }
            case "photo": {
                List<String> ids = r.all("answer[]");
                int min = num(q, "min", 0), max = num(q, "max", 100);
                need(ids.size() >= min && ids.size() <= max, "Нужно от " + min + " до " + max + " фотографий");
                for (String id : ids) {
                    StoredFile f = st.files.get(id);
                    need(f != null && f.userId.equals(u.id), "Фотография " + id + " не загружена");
                }
                return gson.toJsonTree(ids);
            }
            case "multiple": {
                List<String> ids = r.all("answer[]");
                Map<String, Boolean> options = new HashMap<>();
                for (JsonElement e : q.getAsJsonArray("answers")) {
                    JsonObject o = e.getAsJsonObject();
                    options.put(str(o, "id"), o.has("else_option") && o.get("else_option").getAsBoolean());
                }
                need(!ids.isEmpty(), "Выберите варианты ответа");
                for (String id : ids) {
                    need(options.containsKey(id), "Неизвестный вариант ответа " + id);
                    need(!options.get(id) || ids.size() == 1, "Этот вариант нельзя выбрать вместе с другими");
                }
                int min = num(q, "min", 0), max = num(q, "max", 0);
                boolean alone = ids.size() == 1 && options.get(ids.get(0));
                need(alone || ids.size() >= min && (max == 0 || ids.size() <= max), "Выберите от " + min + " до " + max + " вариантов");
                return gson.toJsonTree(ids);
            }
            default:
                throw new IllegalArgumentException("Неизвестный тип вопроса");
        }
    }

    private static void need(boolean condition, String error) {
        if (!condition) throw new IllegalArgumentException(error);
    }

    private Reply ready(Req r, int rid) {
        Reservation res = st.reservations.get(rid);
        String error = checkReservation(user(r), res);
        if (error != null) return rejected(error);
        if (res.answers.isEmpty()) return rejected("Нет ответов на вопросы задания");
        res.status = "inReview";
        res.updated = System.currentTimeMillis();
        return ok(result());
    }

    // ---------------------------------------------------------------- user screens

    private JsonObject getAccountInfo(Req r) {
        User u = user(r);
        if (u == null) return fail("Пользователь не найден");
        int accepted = 0, completed = 0, rejected = 0;
        double total = 0, month = 0;
        Calendar now = Calendar.getInstance(), when = Calendar.getInstance();
        for (Reservation res : st.reservations.values()) {
            if (!res.userId.equals(u.id) || "ongoing".equals(res.status) || "expired".equals(res.status)) continue;
            completed++;
            if (res.status.startsWith("rejected")) rejected++;
            if (!"accepted".equals(res.status)) continue;
            accepted++;
            double price = st.tasks.get(res.taskId).get("price").getAsDouble();
            total += price;
            when.setTimeInMillis(res.updated);
            if (when.get(Calendar.YEAR) == now.get(Calendar.YEAR) && when.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                month += price;
            }
        }
        JsonArray badges = new JsonArray();
        for (JsonElement e : st.badges) {
            JsonObject b = e.getAsJsonObject();
            if (accepted >= b.get("min_accepted").getAsInt()) {
                badges.add(obj("image", imgUrl(str(b, "image")), "title", str(b, "title")));
            }
        }
        double score = accepted + rejected == 0 ? 0 : Math.round(50.0 * accepted / (accepted + rejected)) / 10.0;
        return obj("balance_currency", st.currency, "balance", u.balance, "month_earned", month, "total_earned", total,
                "agent_score", score, "jobs_accepted_count", accepted, "jobs_completed_count", completed, "status", badges);
    }

    private JsonObject getMyMoney(Req r) {
        User u = user(r);
        if (u == null) return fail("Пользователь не найден");
        String system = r.p("systemId"), account = r.p("account");
        Double amount = dbl(r.p("amount"));
        if (!PAY_SYSTEMS.contains(system)) return fail("Выберите платёжную систему");
        if (amount == null || amount <= 0) return fail("Укажите сумму");
        if (amount > u.balance) return fail("Недостаточно средств на балансе");
        if (!system.equals("wwf") && account.isEmpty()) return fail("Укажите номер счёта");
        if (system.equals("qiwi") && !account.matches("\\+?\\d+")) return fail("Номер QIWI-кошелька должен состоять из цифр");
        u.balance -= amount;
        u.withdrawals.add(obj("systemId", system, "amount", amount, "account", account, "date", fmt(System.currentTimeMillis())));
        return result();
    }

    private JsonObject sendFeedback(Req r) {
        if (r.p("text").isEmpty()) return fail("Введите текст сообщения");
        User u = user(r);
        st.feedback.add(obj("userId", u == null ? "" : u.id, "email", r.p("email"), "text", r.p("text"),
                "date", fmt(System.currentTimeMillis())));
        return result();
    }

    private JsonObject discussTask(Req r) {
        Reservation res = mine(r);
        if (res == null) return fail("Задание не найдено");
        for (Discussion d : st.discussions.values()) {
            if (d.reservationId == res.id) return obj("result", 1, "discussionId", d.id);
        }
        if (!res.status.startsWith("rejected")) return fail("Обсуждение доступно только для отклонённых заданий");
        Discussion d = new Discussion();
        d.id = st.newId();
        d.reservationId = res.id;
        d.userId = res.userId;
        Message m = new Message();
        m.incoming = true;
        m.date = System.currentTimeMillis();
        m.order = 1;
        m.text = "Задание отклонено: " + res.rejectReason + " Напишите, пожалуйста, почему вы не согласны с решением.";
        d.messages.add(m);
        st.discussions.put(d.id, d);
        res.status = "discussed";
        res.updated = m.date;
        return obj("result", 1, "discussionId", d.id);
    }

    private Discussion discussion(Req r) {
        User u = user(r);
        Discussion d = st.discussions.get(integer(r.p("discussionId"), -1));
        return u == null || d == null || !d.userId.equals(u.id) ? null : d;
    }

    private Reply getMessages(Req r) {
        Discussion d = discussion(r);
        if (d == null) return json(404, fail("Обсуждение не найдено"));
        int since = integer(r.p("since"), 0);
        JsonArray out = new JsonArray();
        for (Message m : d.messages) {
            if (m.order <= since) continue;
            JsonObject o = obj("incoming", m.incoming ? 1 : 0, "date", fmt(m.date), "text", m.text, "order", m.order);
            if (m.photoId != null) o.add("attached_photo", obj("original", fileUrl(m.photoId), "thumb", fileUrl(m.photoId)));
            out.add(o);
        }
        return ok(out);
    }

    private JsonObject sendMessage(Req r) {
        Discussion d = discussion(r);
        if (d == null) return fail("Обсуждение не найдено");
        byte[] photo = r.files.get("attached_photo");
        if (r.p("message").isEmpty() && photo == null) return fail("Введите текст сообщения");
        Message m = new Message();
        m.date = System.currentTimeMillis();
        m.text = r.p("message");
        m.order = d.messages.size() + 1;
        if (photo != null) m.photoId = st.store(d.userId, "message", photo).id;
        d.messages.add(m);
        return result();
    }

    // ---------------------------------------------------------------- geocoder

    private static Set<String> words(String text) {
        String clean = text.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return new HashSet<>(Arrays.asList(clean.split(" ")));
    }

    /** Finds a street (and a house on it) of the street list by text, or the nearest house to a
     *  "lon,lat" point, answering in the shape GetYandexGeocodeRequest reads. */
    private JsonObject geocode(String request) {
        // The format parameter is never read, so this answer is always JSON, unlike the Yandex
        // geocoder, whose default output is XML.
        JsonObject street = null, house = null, where = null;
        Matcher point = POINT.matcher(request);
        Set<String> words = words(request);
        if (point.matches()) {
            // A point is read as longitude then latitude, as the Yandex geocoder reads it. Only
            // houses from the street list within 1.5 km count. Farther away, the answer is the
            // city locality placed at the given point, whereas the Yandex geocoder names the
            // nearest object from its full map data.
            double lon = Double.parseDouble(point.group(1)), lat = Double.parseDouble(point.group(2)), best = 1.5;
            where = obj("lat", lat, "lon", lon);
            for (JsonElement s : st.streets) {
                for (JsonElement h : s.getAsJsonObject().getAsJsonArray("houses")) {
                    JsonObject ho = h.getAsJsonObject();
                    double d = km(lat, lon, ho.get("lat").getAsDouble(), ho.get("lon").getAsDouble());
                    if (d < best) {
                        best = d;
                        street = s.getAsJsonObject();
                        house = ho;
                    }
                }
            }
        } else {
            int best = 0;
            for (JsonElement s : st.streets) {
                Set<String> key = words(str(s.getAsJsonObject(), "name"));
                key.removeAll(STREET_WORDS);
                // A street matches only when every word of its name appears in the request,
                // leaving out generic words such as улица. The street with the most such words
                // wins. The Yandex geocoder instead searches its full map data.
                if (!key.isEmpty() && words.containsAll(key) && key.size() > best) {
                    best = key.size();
                    street = s.getAsJsonObject();
                }
            }
            if (street != null) {
                for (JsonElement h : street.getAsJsonArray("houses")) {
                    if (words.contains(str(h.getAsJsonObject(), "number").toLowerCase(Locale.ROOT))) house = h.getAsJsonObject();
                }
            }
        }
        JsonArray members = new JsonArray();
        if (street != null || point.matches() || words.contains(str(st.city, "city").toLowerCase(Locale.ROOT))) {
            members.add(obj("GeoObject", geoObject(street, house, where)));
        }
        // At most one GeoObject is returned, and found is 0 or 1, while results is always reported
        // as 10. The Yandex geocoder lists up to that many matches.
        JsonObject meta = obj("GeocoderResponseMetaData", obj("request", request, "found", String.valueOf(members.size()), "results", "10"));
        return obj("response", obj("GeoObjectCollection", obj("metaDataProperty", meta, "featureMember", members)));
    }

    /** where: the point to report when neither a house nor a street is known (else the city's). */
    private JsonObject geoObject(JsonObject street, JsonObject house, JsonObject where) {
        String country = str(st.city, "country"), region = str(st.city, "region"), city = str(st.city, "city");
        double lat = st.city.get("lat").getAsDouble(), lon = st.city.get("lon").getAsDouble();
        where = house != null ? house : street != null ? street.getAsJsonArray("houses").get(0).getAsJsonObject() : where;
        if (where != null) {
            lat = where.get("lat").getAsDouble();
            lon = where.get("lon").getAsDouble();
        }
        JsonObject locality = obj("LocalityName", city);
        String name = city, kind = "locality";
        if (street != null) {
            JsonObject thoroughfare = obj("ThoroughfareName", str(street, "name"));
            name = str(street, "name");
            kind = "street";
            if (house != null) {
                thoroughfare.add("Premise", obj("PremiseNumber", str(house, "number")));
                name += ", " + str(house, "number");
                kind = "house";
            }
            locality.add("Thoroughfare", thoroughfare);
        }
        String line = street == null ? city : city + ", " + name;
        // CountryNameCode is fixed to RU whatever the city data holds, while the Yandex geocoder
        // gives the code of the country it found.
        JsonObject countryObj = obj("AddressLine", line, "CountryNameCode", "RU", "CountryName", country,
                "AdministrativeArea", obj("AdministrativeAreaName", region,
                        "SubAdministrativeArea", obj("SubAdministrativeAreaName", region, "Locality", locality)));
        // Precision here is only ever exact or other. The Yandex geocoder also uses finer grades
        // such as street or near.
        JsonObject metaData = obj("kind", kind, "text", country + ", " + line,
                "precision", house != null ? "exact" : "other", "AddressDetails", obj("Country", countryObj));
        return obj("metaDataProperty", obj("GeocoderMetaData", metaData), "name", name,
                "description", city + ", " + country,
                "Point", obj("pos", String.format(Locale.US, "%.6f %.6f", lon, lat)));
    }
}
