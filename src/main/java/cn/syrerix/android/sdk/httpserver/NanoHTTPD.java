/*
 * Adapts the fi.iki.elonen NanoHTTPD server to a narrower API. Subclasses get a session that
 * exposes only the URI and return this package's Response, which may be null. The constructor
 * wraps the library's socket factory to record the listening socket it creates. The outer serve
 * override bridges library requests to the subclass's serve.
 */
package cn.syrerix.android.sdk.httpserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The served fi.iki.elonen.NanoHTTPD with the older API LocalHttpServer is written against. */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    /** The listening socket, set by start(). */
    protected ServerSocket myServerSocket;

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
        // The original factory is captured before it is replaced. Read after the replacement, it
        // would return the wrapper itself, and create would call itself forever.
        final ServerSocketFactory factory = getServerSocketFactory();
        setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket create() throws IOException {
                return myServerSocket = factory.create();
            }
        });
    }

    /** May return null: the client then gets an empty 404. */
    public abstract Response serve(IHTTPSession session);

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        Response response = serve(new IHTTPSession() {
            @Override
            public String getUri() {
                return session.getUri();
            }
        });
        // Example: a subclass returning null for /missing makes the client get 404 with an empty
        // text/plain body.
        return response != null ? response : new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    public interface IHTTPSession {
        String getUri();
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(Status status, String mimeType, String txt) {
            // Encoding first gives the exact byte length. "é" is one char but two UTF-8 bytes.
            this(status, mimeType, txt.getBytes(StandardCharsets.UTF_8));
        }

        private Response(Status status, String mimeType, byte[] data) {
            super(status, mimeType, new ByteArrayInputStream(data), data.length);
        }

        public Response(Status status, String mimeType, InputStream data) {
            // -1 marks the length as unknown, because a stream cannot be measured in advance.
            super(status, mimeType, data, -1);
        }
    }
}
