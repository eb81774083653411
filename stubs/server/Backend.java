package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stands in for the app's backend (the "pxs" web service at NetUrl.ROOT), which can't be had.
 * A loopback HTTP server that answers the /pxs/... endpoints from in-memory tables seeded from
 * stubs/server/seed.json. Endpoint groups (AccountApi, SchoolApi, ...) register their paths in
 * {@link #routes}; every answer is computed from the tables and the request.
 */
public class Backend {

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final ObjectMapper JSON = new ObjectMapper();
    static final List<Backend> RUNNING = new CopyOnWriteArrayList<>();

    final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    final Map<String, Handler> routes = new HashMap<>();
    /** session id (JSESSIONID cookie) to user id */
    final Map<String, String> sessions = new HashMap<>();
    /** uploaded files, by the path they are served under (/pxs_/...) */
    final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private long lastId = 900000;
    private long lastTime;

    Backend() {
        loadSeed();
        AccountApi.register(this);
        SchoolApi.register(this);
        CourseApi.register(this);
        PayApi.register(this);
        TopicApi.register(this);
        FriendApi.register(this);
    }

    /** Starts a backend on 127.0.0.1:port (0 = a free port). */
    public static Backend start(int port) {
        Backend b = new Backend();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.server.createContext("/", b::serve);
        b.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        b.server.start();
        RUNNING.add(b);
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        RUNNING.remove(this);
        server.stop(0);
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.port());
        System.out.flush();
    }

    // ---- test hooks (only a test's own call pays) ----

    /** Marks an order paid in every running backend that has it; false if none has it. */
    public static boolean markPaid(String orderId) {
        boolean found = false;
        for (Backend b : RUNNING) {
            synchronized (b) {
                found |= PayApi.markPaid(b, orderId);
            }
        }
        return found;
    }

    /** For tests: an unpaid wallet top-up order of the user; only markPaid makes it count. */
    public synchronized String topUp(String uid, String money) {
        return PayApi.topUp(this, uid, money);
    }

    /** A table's rows, for tests to read. */
    public synchronized List<Map<String, Object>> table(String name) {
        return t(name);
    }

    // ---- routing and HTTP ----

    /** Registers a handler for "/pxs/" + path, e.g. route("base/login/login.htm", ...). */
    void route(String path, Handler h) {
        routes.put("/pxs/" + path, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] file;
            synchronized (this) {
                file = files.get(path);
            }
            Handler h = routes.get(path);
            if (file != null) {
                send(ex, 200, "application/octet-stream", file);
            } else if (h == null) {
                send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                Req r = new Req(this, ex);
                Object out;
                synchronized (this) {
                    out = h.handle(r);
                }
                if (r.newSession != null)
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.newSession + "; Path=/");
                if (out instanceof String)
                    send(ex, 200, "text/html;charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, "application/json;charset=UTF-8", JSON.writeValueAsBytes(out));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8", JSON.writeValueAsBytes(fail("服务器错误: " + e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadSeed() {
        try {
            File f = new File("stubs/server/seed.json");
            InputStream in = f.exists() ? new java.io.FileInputStream(f) : Backend.class.getResourceAsStream("seed.json");
            if (in == null)
                throw new IOException("stubs/server/seed.json not found (run from the repository root)");
            try (InputStream is = in) {
                Map<String, List<Map<String, Object>>> seed = JSON.readValue(is, Map.class);
                for (Map.Entry<String, List<Map<String, Object>>> e : seed.entrySet()) {
                    List<Map<String, Object>> rows = t(e.getKey());
                    for (Map<String, Object> row : e.getValue())
                        rows.add(new LinkedHashMap<>(row));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- tables ----

    List<Map<String, Object>> t(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** First row of the table whose key equals value (compared as text), or null. */
    Map<String, Object> one(String table, String key, Object value) {
        for (Map<String, Object> row : t(table))
            if (value != null && eq(row.get(key), value))
                return row;
        return null;
    }

    List<Map<String, Object>> all(String table, String key, Object value) {
        return where(table, row -> value != null && eq(row.get(key), value));
    }

    List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : t(table))
            if (p.test(row))
                out.add(row);
        return out;
    }

    Map<String, Object> insert(String table, Object... kv) {
        Map<String, Object> row = row(kv);
        t(table).add(row);
        return row;
    }

    /** A new unique id, as text like every id the app reads. */
    String id() {
        return String.valueOf(++lastId);
    }

    /** The current time as stored in rows; strictly increasing so cursors never tie. */
    String now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return fmt(lastTime);
    }

    Map<String, Object> user(Object id) {
        return one("users", "userId", id);
    }

    String nick(Object userId) {
        Map<String, Object> u = user(userId);
        return u == null ? "" : s(u.get("nickname"));
    }

    /** The avatar path PXUtils.getHeaderUrl builds for an id. */
    static String icon(Object userId) {
        long id = Long.parseLong(s(userId));
        long d1 = id / 1000000000, d2 = (id - d1 * 1000000000) / 10000000;
        return "/pxs_/avater/" + d1 + "/" + d2 + "/" + id + ".jpg";
    }

    /** Stores an uploaded file under path and returns the path. */
    String keep(String path, byte[] data) {
        files.put(path, data);
        return path;
    }

    // ---- envelopes ----

    /** The envelope every screen reads: success, info, data and extra top-level keys. */
    static class Env extends LinkedHashMap<String, Object> {
        Env with(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    static Env ok(Object data) {
        return new Env().with("success", true).with("info", "操作成功").with("data", data);
    }

    static Env ok() {
        return ok(null);
    }

    static Env fail(String info) {
        return new Env().with("success", false).with("info", info).with("data", null);
    }

    static Env notLoggedIn() {
        return fail("请先登录");
    }

    // ---- values ----

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static boolean eq(Object a, Object b) {
        return a != null && b != null && s(a).equals(s(b));
    }

    static double num(Object o) {
        try {
            return Double.parseDouble(s(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static <T> List<Map<String, Object>> map(List<T> rows, Function<T, Map<String, Object>> f) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (T row : rows)
            out.add(f.apply(row));
        return out;
    }

    static boolean has(Object text, String word) {
        return word == null || s(text).contains(word);
    }

    // ---- times ----

    static final String TIME = "yyyy-MM-dd HH:mm:ss.SSS";

    static String fmt(long ms) {
        return new SimpleDateFormat(TIME, Locale.ROOT).format(ms);
    }

    /** Parses the time forms rows hold and screens send (with or without millis, single-digit
     * month/day, epoch millis); -1 when it isn't a time. */
    static long ms(Object time) {
        String t = s(time).trim();
        if (t.isEmpty() || t.equals("null"))
            return -1;
        if (t.matches("\\d{9,}"))
            return Long.parseLong(t);
        for (String p : new String[] {TIME, "yyyy-M-d H:m:s", "yyyy-M-d"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
                f.setLenient(false);
                return f.parse(t).getTime();
            } catch (java.text.ParseException ignored) {
            }
        }
        return -1;
    }

    // ---- paging ----

    /**
     * Cursor paging as the list screens send it: rows newest first by timeKey; direction 2 gives
     * rows newer than time, any other direction rows older than time; no time gives the first
     * page; results is the page size (all rows when not sent).
     */
    static List<Map<String, Object>> page(Req r, List<Map<String, Object>> rows, String timeKey) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingLong((Map<String, Object> m) -> ms(m.get(timeKey))).reversed());
        int size = r.num("results", Integer.MAX_VALUE);
        long cursor = ms(r.p("time"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : sorted) {
            long t = ms(m.get(timeKey));
            if (cursor < 0 || ("2".equals(r.p("direction")) ? t > cursor : t < cursor))
                out.add(m);
        }
        return out.subList(0, Math.min(size, out.size()));
    }

    /** Page-number paging (currentPage from 1, pageResults), newest first by timeKey. */
    static List<Map<String, Object>> pageNo(Req r, List<Map<String, Object>> rows, String timeKey) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        if (timeKey != null)
            sorted.sort(Comparator.comparingLong((Map<String, Object> m) -> ms(m.get(timeKey))).reversed());
        int size = r.num("pageResults", 10), from = (Math.max(1, r.num("currentPage", 1)) - 1) * size;
        return from >= sorted.size() ? new ArrayList<>() : sorted.subList(from, Math.min(from + size, sorted.size()));
    }

    /** Pages by currentPage when the screen sends it, else by the time cursor. */
    static List<Map<String, Object>> anyPage(Req r, List<Map<String, Object>> rows, String timeKey) {
        return r.p("currentPage") != null ? pageNo(r, rows, timeKey) : page(r, rows, timeKey);
    }

    static String newSession() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
