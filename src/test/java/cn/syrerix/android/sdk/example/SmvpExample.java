/*
 * Serves one fixed HLS playlist from an HTTP server on a free loopback port. It then gets the
 * SmvpClient instance for the Robolectric application and asks the client's LocalHttpServer for
 * the local URL that matches the playlist's address. Finally it reads the first lines back through
 * that local URL. The client is released and the server stopped only after the read, so both are
 * up for the whole read.
 */
package cn.syrerix.android.sdk.example;

import android.app.Application;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.httpserver.LocalHttpServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Example: a player asks the SDK for the local address of a playlist and reads it from there.
 *  Run: mvn -q test -Dtest=SmvpExample */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmvpExample {

    @Test
    public void play() throws Exception {
        // a small video origin on loopback, standing in for the video site
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/video/index.m3u8", exchange -> {
            byte[] body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-mpegURL");
            // The declared length is the exact UTF-8 byte count of the body, so the reply is sent
            // with a fixed length rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();

        // The instance is kept so it can be released at the end; the local server is reached
        // through a static accessor.
        SmvpClient client = SmvpClient.getInstance((Application) RuntimeEnvironment.getApplication(), "my-token");
        // The port is read back from the bound address, because it was chosen only when the server
        // bound.
        String playlist = "http://127.0.0.1:" + origin.getAddress().getPort() + "/video/index.m3u8";
        String local = SmvpClient.getLocalHttpServer().getLocalUrl(playlist);
        System.out.println("playlist:  " + playlist);
        System.out.println("plays from " + local);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(local).openStream(), StandardCharsets.UTF_8))) {
            // Only four lines are printed; if the reply is shorter, readLine returns null and
            // "null" is printed.
            for (int i = 0; i < 4; i++) {
                System.out.println("  " + reader.readLine());
            }
        }
        client.release();
        origin.stop(0);
    }
}
