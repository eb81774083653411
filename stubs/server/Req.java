package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the backend stand-in: query string and form (urlencoded or multipart)
 * parameters, uploaded files, and the user it comes from (session cookie, else a uid/userId
 * parameter).
 */
public class Req {
    final Backend b;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, List<byte[]>> uploads = new LinkedHashMap<>();
    String session;
    /** host:port the request was sent to, for links in answers */
    final String host;
    /** set when this request logs in; the server sends it as the JSESSIONID cookie */
    String newSession;

    Req(Backend b, HttpExchange ex) throws IOException {
        this.b = b;
        host = ex.getRequestHeaders().getFirst("Host");
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim());
        else
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";"))
                if (c.trim().startsWith("JSESSIONID="))
                    session = c.trim().substring(11);
    }

    private void add(String key, String value) {
        params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty())
                add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, sep, start);
            if (next < 0)
                break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2; // CRLF before the boundary
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            String name = attr(head, "name");
            if (name != null) {
                if (attr(head, "filename") != null)
                    uploads.computeIfAbsent(name, k -> new ArrayList<>()).add(data);
                else
                    add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++)
                if (data[i + j] != pat[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---- parameter access ----

    /** The first value, trimmed; null when absent, blank or the text "null". */
    public String p(String name) {
        List<String> v = params.get(name);
        if (v == null || v.isEmpty() || v.get(0) == null)
            return null;
        String s = v.get(0).trim();
        return s.isEmpty() || s.equals("null") ? null : s;
    }

    public String p(String name, String def) {
        String v = p(name);
        return v == null ? def : v;
    }

    /** The first of several parameter names that is present. */
    public String any(String... names) {
        for (String n : names)
            if (p(n) != null)
                return p(n);
        return null;
    }

    /** Every value of a repeated parameter, also split at commas ("3,7" gives 3 and 7). */
    public List<String> list(String name) {
        List<String> out = new ArrayList<>();
        for (String v : params.getOrDefault(name, List.of()))
            if (v != null)
                for (String part : v.split(","))
                    if (!part.trim().isEmpty() && !part.trim().equals("null"))
                        out.add(part.trim());
        return out;
    }

    public int num(String name, int def) {
        try {
            return Integer.parseInt(p(name, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public byte[] file(String name) {
        List<byte[]> f = uploads.get(name);
        return f == null || f.isEmpty() ? null : f.get(0);
    }

    public List<byte[]> files(String name) {
        return uploads.getOrDefault(name, List.of());
    }

    // ---- the user ----

    /** The calling user: the session's, else the one a uid/userId parameter names; null if none. */
    public Map<String, Object> me() {
        String id = session == null ? null : b.sessions.get(session);
        if (id == null)
            id = any("uid", "userId");
        return id == null ? null : b.user(id);
    }

    public String uid() {
        Map<String, Object> u = me();
        return u == null ? null : Backend.s(u.get("userId"));
    }

    /** Starts a session for the user; the answer carries its cookie. */
    String login(String userId) {
        newSession = Backend.newSession();
        session = newSession;
        b.sessions.put(newSession, userId);
        return newSession;
    }
}
