/*
 * Performs blocking form POSTs for the action classes and supplies their threading and envelope
 * helpers. send opens an HttpURLConnection and sends the session cookie. It writes either a
 * url-encoded or a multipart body, depending on the model, records any Set-Cookie, and returns the
 * body text only for HTTP 200. onWorker and onUi move work between a new daemon thread and the
 * main looper. failEnvelope and parseEnvelope give the actions a uniform success/info map.
 */
package com.xm.px.http;

import android.os.Handler;
import android.os.Looper;

import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Synchronous POST over HttpURLConnection. The url goes through PXUtils.getUrl; the session
 * cookie is sent with every request and replaced by the server's Set-Cookie (PhoneUtils.cookie).
 */
public class Request {
    /**
     * In milliseconds, used for both the connect and the read timeout, so each phase gives up
     * after about 8 seconds.
     */
    static final int TIMEOUT = 8000;
    static final String NET_ERROR = "网络连接异常,请检查是否连接了正确的Wifi";
    static final String BAD_DATA = "服务器返回数据异常";

    private final int timeout;

    private Request(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Builds a new instance on every call; an instance holds only its timeout.
     */
    public static Request getTimeOutInstence(int ms) {
        return new Request(ms);
    }

    /** Only the post's URI is used. Returns the body, or null on a network error or non-200 reply. */
    public String send(HttpPost post, RequestModel model) {
        return send(post.getURI().toString(), model);
    }

    String send(String uri, RequestModel model) {
        HttpURLConnection conn = null;
        try {
            // Every uri goes through PXUtils.getUrl before the connection opens, whatever form the
            // caller gave.
            URL url = new URL(PXUtils.getUrl(uri));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            Cookie cookie = PhoneUtils.cookie;
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            // The nanoTime suffix makes the boundary differ between requests, which makes it less
            // likely to appear inside a part.
            String boundary = "----pxform" + System.nanoTime();
            conn.setRequestProperty("Content-Type", model.isMultipart()
                    ? "multipart/form-data; boundary=" + boundary
                    : "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            if (model.isMultipart()) {
                writeMultipart(out, model, boundary);
            } else {
                out.write(formBody(model).getBytes("UTF-8"));
            }
            out.close();
            // getResponseCode completes the request and waits for the headers, so the cookies can
            // be read next.
            int status = conn.getResponseCode();
            // Cookies are kept before the status check, so a non-200 reply also updates the
            // session cookie.
            keepCookie(conn, url.getHost());
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String formBody(RequestModel model) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Params are written in the model's order, and null values are skipped: a=1, b=null, c=x
        // gives "a=1&c=x".
        for (Map.Entry<String, Object> p : model.getParams()) {
            if (p.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static void writeMultipart(OutputStream out, RequestModel model, String boundary)
            throws IOException {
        for (Map.Entry<String, Object> p : model.getParams()) {
            Object v = p.getValue();
            if (v == null) {
                continue;
            }
            // Each part opens with the boundary line and the field name. File values also get a
            // filename and a generic binary content type; other values are written as the UTF-8
            // text of String.valueOf.
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(p.getKey()).append('"');
            if (v instanceof File) {
                head.append("; filename=\"").append(((File) v).getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream");
            }
            out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
            if (v instanceof File) {
                InputStream in = new FileInputStream((File) v);
                try {
                    // The whole file is read into memory before it is written.
                    out.write(readAll(in));
                } finally {
                    in.close();
                }
            } else {
                out.write(String.valueOf(v).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary ends with two extra dashes, which ends the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private static void keepCookie(HttpURLConnection conn, String host) {
        // Index 0 is the status line, whose key is null, so it fails the name test; the loop stops
        // at the first index with no header.
        for (int i = 0; conn.getHeaderField(i) != null; i++) {
            if (!"Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                continue;
            }
            // Keeps only the name=value before the first ';'. Attributes such as Path or Expires
            // are dropped, and the cookie gets this host and path "/" instead.
            String pair = conn.getHeaderField(i).split(";", 2)[0];
            int eq = pair.indexOf('=');
            // eq > 0 rejects pairs with no '=' or with an empty name. Each Set-Cookie header
            // overwrites the last, so the final one wins.
            if (eq > 0) {
                BasicClientCookie c = new BasicClientCookie(pair.substring(0, eq).trim(),
                        pair.substring(eq + 1).trim());
                c.setDomain(host);
                c.setPath("/");
                PhoneUtils.cookie = c;
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads to the end of the stream in 8 KB chunks; the stream is not closed here.
        for (int n; (n = in.read(buf)) != -1; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // Helpers shared by the action classes of this package.

    static void onWorker(Runnable r) {
        // A new daemon thread for each request, so pending requests do not keep the process alive
        // and nothing is queued.
        Thread t = new Thread(r, "px-http");
        t.setDaemon(true);
        t.start();
    }

    static void onUi(Runnable r) {
        // A new Handler on the main looper for each call; runnables posted from one thread run in
        // the order they were posted.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The envelope handed to failure/error when there is no usable reply. */
    static HashMap<String, Object> failEnvelope(String info) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("success", Boolean.FALSE);
        map.put("info", info);
        return map;
    }

    /** The parsed envelope, or null when the body is not a JSON object. */
    @SuppressWarnings("unchecked")
    static HashMap<String, Object> parseEnvelope(String body) {
        try {
            // A body that is not a JSON object, such as an array or malformed text, throws here
            // and comes back as null.
            return JsonHelper.getObject(body, HashMap.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
