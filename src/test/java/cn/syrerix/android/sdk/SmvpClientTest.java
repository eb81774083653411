package cn.syrerix.android.sdk;

import android.app.Application;
import android.os.Environment;

import cn.syrerix.android.sdk.httpserver.LocalHttpServer;
import cn.syrerix.android.sdk.util.Utils;
import cn.syrerix.android.sdk.util.Video;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmvpClientTest {

    static final String PLAYLIST = "#EXTM3U\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.tse\n#EXT-X-ENDLIST\n";
    static final byte[] TS = "G-plain-ts-bytes\u0001\u00ff".getBytes(StandardCharsets.ISO_8859_1);
    static final byte[] TSE_PLAIN = "G-secret-ts-bytes-longer-than-key".getBytes(StandardCharsets.ISO_8859_1);

    private SmvpClient client;
    private HttpServer origin;

    @Before
    public void setUp() {
        System.setProperty("http.keepAlive", "false"); // a pooled connection could reach a released server on a reused port
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        client = SmvpClient.getInstance((Application) RuntimeEnvironment.getApplication(), "token");
    }

    @After
    public void tearDown() {
        client.release();
        if (origin != null) {
            origin.stop(0);
        }
    }

    @Test
    public void clientStartsAndReleasesLocalServer() throws Exception {
        LocalHttpServer server = SmvpClient.getLocalHttpServer();
        assertSame(server, SmvpClient.getLocalHttpServer());
        int port = server.getListeningPort();
        assertTrue(server.isAlive());
        new Socket(LocalHttpServer.LOCAL_IP_ADDRESS, port).close();

        client.release();
        assertFalse(server.isAlive());
        try {
            new Socket(LocalHttpServer.LOCAL_IP_ADDRESS, port).close();
            fail("still listening after release");
        } catch (ConnectException expected) {
        }
        client = SmvpClient.getInstance((Application) RuntimeEnvironment.getApplication(), "token");
    }

    @Test
    public void onlineSourceIsProxiedAndTseDecrypted() throws Exception {
        origin = startOrigin();
        LocalHttpServer server = SmvpClient.getLocalHttpServer();
        server.setVideo(new Video("pub7", "entry42", "r3"));
        String local = server.getLocalUrl("http://127.0.0.1:" + origin.getAddress().getPort() + "/v/x.m3u8");
        String base = "http://127.0.0.1:" + server.getListeningPort() + "/v/";
        assertEquals(base + "x.m3u8", local);
        assertEquals("http://127.0.0.1:" + server.getListeningPort(), server.getLocalUrl("http://127.0.0.1:" + origin.getAddress().getPort()));
        assertEquals(PLAYLIST.replace("\n", "\r\n"), new String(fetch(local), StandardCharsets.UTF_8));
        assertArrayEquals(TS, fetch(base + "a.ts"));
        assertArrayEquals(TSE_PLAIN, fetch(base + "b.tse"));
        // an https source: the local URL is plain http, and the proxy calls the source's own host and port
        try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tls.setSoTimeout(5000);
            String https = server.getLocalUrl("https://127.0.0.1:" + tls.getLocalPort() + "/v/x.m3u8");
            assertEquals(base + "x.m3u8", https);
            new Thread(() -> {
                try {
                    fetch(https);
                } catch (IOException ignored) {
                }
            }).start();
            tls.accept().close();
        }
    }

    @Test
    public void offlineFilesUnderStorageAreServed() throws Exception {
        File dir = new File(Utils.getStorageDirectories().get(0), "smvp/v1");
        dir.mkdirs();
        Files.write(new File(dir, "x.m3u8").toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a.ts").toPath(), TS);
        Files.write(new File(dir, "b.tse").toPath(), encrypt(TSE_PLAIN, "pub7|entry42|r3"));
        LocalHttpServer server = SmvpClient.getLocalHttpServer();
        String local = server.getLocalUrl(dir.getPath() + "/x.m3u8");
        String base = "http://127.0.0.1:" + server.getListeningPort() + dir.getPath() + "/";
        assertEquals(base + "x.m3u8", local);

        assertEquals(0, fetch(base + "b.tse").length); // no key yet: no body
        server.setVideo(new Video("pub7", "entry42", "r3"));
        assertEquals(PLAYLIST.replace("\n", "\r\n"), new String(fetch(local), StandardCharsets.UTF_8));
        HttpURLConnection ts = (HttpURLConnection) new URL(base + "a.ts").openConnection();
        assertEquals("video/MP2T", ts.getContentType());
        assertArrayEquals(TS, read(ts.getInputStream()));
        assertArrayEquals(TSE_PLAIN, fetch(base + "b.tse"));
        assertEquals(0, fetch(base).length);
        assertEquals(0, fetch(base + "missing.ts").length);
    }

    /** What LocalHttpServer undoes: each byte XORed with the key "publisherId|entryId|renditionId", repeated. */
    static byte[] encrypt(byte[] plain, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = plain.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= k[i % k.length];
        }
        return out;
    }

    static HttpServer startOrigin() throws IOException {
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/v/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(3);
            byte[] body = name.equals("x.m3u8") ? PLAYLIST.getBytes(StandardCharsets.UTF_8)
                    : name.equals("a.ts") ? TS
                    : name.equals("b.tse") ? encrypt(TSE_PLAIN, "pub7|entry42|r3") : null;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u8") ? "application/x-mpegURL" : "video/MP2T");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        origin.start();
        return origin;
    }

    /** The body of a GET; empty when the answer has none. */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return in == null ? new byte[0] : read(in);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }
}
