/*
 * Runs a loopback HTTP proxy that a player is pointed at instead of the real media source.
 * getLocalUrl rewrites a remote URL's host and port, or prefixes a file path, with this server's
 * address; serve then either fetches from the remembered remote origin or reads a file under a
 * storage directory. Playlists pass through as text, segments as bytes, and .tse segments are
 * XORed with a key built by setVideo. Origin and key are single fields, so all requests use
 * whatever was set last.
 */
package cn.syrerix.android.sdk.httpserver;

import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.Utils;
import cn.syrerix.android.sdk.util.Video;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class LocalHttpServer extends NanoHTTPD {

    public static final String LOCAL_IP_ADDRESS = "127.0.0.1";
    /**
     * Zero lets the system pick a free port when binding; getLocalUrl overwrites it with the port
     * actually bound.
     */
    public static int LOCAL_PORT = 0;
    /**
     * Scheme, host and optional port of the last online URL given to getLocalUrl; every online
     * request is forwarded here.
     */
    private String mRemoteAddress;
    private final String LOG_TAG = getClass().getSimpleName();
    private static final String CONTENT_TYPE_M3U8 = "application/x-mpegURL";
    private static final String FILE_TYPE_M3U8 = ".m3u8";
    private static final String FILE_TYPE_M3U8E = ".m3u8e";
    private static final String FILE_TYPE_TSE = ".tse";
    private String mKey;
    private Video mVideo;

    public LocalHttpServer(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * The server must already be listening, since the port is read from its socket. Anything
     * starting with http, https included, counts as online; anything else is taken as an absolute
     * file path.
     */
    public String getLocalUrl(String originalUrl) {
        LOCAL_PORT = myServerSocket.getLocalPort();

        String outgoingUrl = originalUrl;

        if (originalUrl.toLowerCase().startsWith("http")) {
            outgoingUrl = getLocalUrlForOnline(originalUrl);
        } else {//offline
            outgoingUrl = getLocalUrlForOffline(originalUrl);
        }

        return outgoingUrl;
    }

    private String getLocalUrlForOnline(String originalUrl) {
        // For an https URL with host H, port 8443 and path /v/a.m3u8, the slash search starts past
        // the double slash and stops before v, so the origin keeps scheme, H and 8443; with no
        // path slash the whole URL is the origin.
        int pathStart = originalUrl.indexOf('/', originalUrl.indexOf("//") + 2);
        mRemoteAddress = pathStart < 0 ? originalUrl : originalUrl.substring(0, pathStart);
        URI httpUri = URI.create(originalUrl);
        String remoteHost = httpUri.getHost();
        String localHost = LOCAL_IP_ADDRESS + ":" + LOCAL_PORT;
        int remotePort = httpUri.getPort();
        String incomingUrlPre = remoteHost;
        String outgoingUrl = null;

        if (remotePort != -1) {
            incomingUrlPre = remoteHost + ":" + remotePort;
            outgoingUrl = originalUrl.replace(incomingUrlPre, localHost);
        } else {
            outgoingUrl = originalUrl.replace(remoteHost, localHost);
        }

        // The player now talks plain HTTP to this loopback server, while the remote leg keeps the
        // scheme stored in mRemoteAddress.
        return outgoingUrl.replaceFirst("^https:", "http:");
    }

    private String getLocalUrlForOffline(String originalUrl) {
        return "http://" + LOCAL_IP_ADDRESS + ":" + LOCAL_PORT + originalUrl;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;

        // Paths starting with a storage directory are file reads; every other path is forwarded to
        // the remote origin.
        if (isOnlineSource(session.getUri())) {
            response = serveForOnline(session);
        } else {//offline
            response = serveForOffline(session);
        }

        return response;
    }

    /**
     * Returns null on a non-200 status or any exception. Both branches read the remote body fully
     * into memory first, which is why disconnecting in finally does not cut off the response.
     */
    public Response serveForOnline(IHTTPSession session) {
        Response response = null;
        URL url;
        HttpURLConnection urlConn = null;
        int statusCode;
        InputStream is;
        String outData;
        try {
            url = new URL(mRemoteAddress + session.getUri());
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(30 * 1000);
            urlConn.setReadTimeout(30 * 1000);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Charset", "UTF-8");
            urlConn.connect();
            statusCode = urlConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == statusCode) {
                boolean isM3U8 = session.getUri().endsWith(FILE_TYPE_M3U8);
                boolean isM3U8e = session.getUri().endsWith(FILE_TYPE_M3U8E);
                boolean isTSE = session.getUri().endsWith(FILE_TYPE_TSE);
                BufferedInputStream bufferedInputStream;
                String contentType = urlConn.getContentType();
                if (isM3U8 || isM3U8e) {//m3u8
                    is = urlConn.getInputStream();
                    outData = parseM3U8(is);
                    response = new Response(Response.Status.OK, contentType, outData);
                } else {//ts
                    if (isTSE) {//ts-encrypted
                        bufferedInputStream = parseTS(urlConn.getInputStream(), true);
                    } else {//ts
                        bufferedInputStream = parseTS(urlConn.getInputStream(), false);
                    }
                    response = new Response(Response.Status.OK, contentType, bufferedInputStream);
                }
            } else {
                Logger.e(LOG_TAG, "Serve for online getStatusCode:" + statusCode);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Serve for online exception:", e);
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return response;
    }

    /**
     * The URI is the absolute path appended by getLocalUrlForOffline; a missing file, a path
     * resolving outside every storage root, or an exception yields null.
     */
    public Response serveForOffline(IHTTPSession session) {
        Response response = null;
        File file = new File(session.getUri());
        if (file.exists()) {
            try {
                // Checked on the canonical path, so components such as .. cannot escape the
                // storage roots through a path that merely starts with one.
                if (!isInsideStorage(file)) {
                    return null;
                }
                boolean isM3U8 = session.getUri().endsWith(FILE_TYPE_M3U8);
                boolean isM3U8e = session.getUri().endsWith(FILE_TYPE_M3U8E);
                boolean isTSE = session.getUri().endsWith(FILE_TYPE_TSE);
                BufferedInputStream bufferedInputStream;
                String contentType = isM3U8 || isM3U8e ? CONTENT_TYPE_M3U8 : "video/MP2T";
                if (isM3U8 || isM3U8e) {//m3u8
                    InputStream is = new FileInputStream(file);
                    String outData = parseM3U8(is);
                    response = new Response(Response.Status.OK, contentType, outData);
                } else {//ts
                    if (isTSE) {//ts-encrypted
                        bufferedInputStream = new BufferedInputStream(parseTS(new FileInputStream(file), true));
                    } else {//ts
                        // Plain segments stream straight from the file; encrypted ones must be
                        // read whole to decrypt first.
                        bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                    }
                    response = new Response(Response.Status.OK, contentType, bufferedInputStream);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Serve for offline exception:", e);
            }
        }

        return response;
    }

    /**
     * Rewrites every line ending as CRLF and leaves content otherwise unchanged, so relative
     * segment URIs resolve against this server. Closing the reader closes the given stream too.
     */
    private String parseM3U8(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String lineEnd = "\r\n";
        StringBuilder outData = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            outData.append(line).append(lineEnd);
        }
        bufferedReader.close();
        return outData.toString();
    }

    /**
     * Buffers the whole stream in memory, then decrypts the array in place when asked, which needs
     * setVideo to have set mKey.
     */
    private BufferedInputStream parseTS(InputStream inputStream, boolean isEncrypted) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[8096];
        int len = -1;

        while ((len = bufferedInputStream.read(buf, 0, buf.length)) != -1) {
            byteArrayOutputStream.write(buf, 0, len);
        }

        byte[] outData = byteArrayOutputStream.toByteArray();
        if (isEncrypted) {
            decrypt(mKey, outData);
        }

        bufferedInputStream.close();
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();

        return new BufferedInputStream(new ByteArrayInputStream(outData));
    }

    /**
     * The trailing separator stops a root of /storage/a from accepting /storage/ab/x; the root
     * itself also counts as inside.
     */
    private boolean isInsideStorage(File file) throws IOException {
        String filePath = file.getCanonicalPath();
        for (String path : Utils.getStorageDirectories()) {
            String basePath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (filePath.equals(basePath) || filePath.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A raw prefix test with no canonicalizing; it only routes the request, and isInsideStorage
     * decides file access.
     */
    private boolean isOnlineSource(String sourceUri) {
        boolean isOnline = true;
        ArrayList<String> localPaths = Utils.getStorageDirectories();
        for (String path : localPaths) {
            if (sourceUri.startsWith(path)) {
                isOnline = false;
                break;
            }
        }

        return isOnline;
    }

    /**
     * Publisher, entry and rendition ids joined by | form the XOR key for every .tse segment until
     * setVideo runs again.
     */
    private void createKey() {
        StringBuilder keyBuilder = new StringBuilder(mVideo.getPublisherId());
        keyBuilder.append("|").append(mVideo.getEntryId());
        keyBuilder.append("|").append(mVideo.getRenditionId());
        mKey = keyBuilder.toString();
    }

    /**
     * Each byte is XORed with the key byte at its index modulo key length, so with a 10-byte key,
     * byte 23 uses key byte 3; applying it twice restores the data.
     */
    private void decrypt(String key, byte[] source) {
        byte[] key_byte = key.getBytes();
        int key_len = key_byte.length;
        int i;
        for (i = 0; i < source.length; i++) {
            source[i] ^= key_byte[i % key_len];
        }
    }

    public void setVideo(Video mVideo) {
        this.mVideo = mVideo;
        createKey();
    }
}
