/*
 * Builds one HTTP request per instance and sends it once over HttpURLConnection, keeping its
 * status code and body text. The factories give each request a process-wide id and announce it to
 * matching listeners, and headers collect in an ordered map that execute() copies onto the
 * connection. execute() runs from send() with a body, or from the first code() or body() without
 * one, then reports the code and then the body to the same listeners under that id.
 */
package com.bririrex.app.sdk.transport.impl.http;

import com.bririrex.app.sdk.transport.listener.OnHttpRequestCreateListener;
import com.bririrex.app.sdk.utils.VLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cloud client: HttpRequest.post(url).contentType(..).send(body), then code() and body().
 * A GET runs on the first code()/body(). A failed connection gives code -1 and an empty body.
 * Listeners added with addOnHttpRequestCreateListener see each request to their URL prefixes:
 * when it is created (before the caller sets its headers), its response code and its body.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * A timeout throws an IOException, so it ends the request with code -1.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Copy-on-write: a listener added during a request doesn't disturb a loop already walking the
     * list.
     */
    private static final List<OnHttpRequestCreateListener> createListeners = new CopyOnWriteArrayList<OnHttpRequestCreateListener>();
    private static final AtomicInteger nextRequestId = new AtomicInteger();

    private final int requestId;
    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Still "" when the constructor notifies listeners, so onRequestCreate always gets "" as
     * params.
     */
    private String params = "";
    private boolean executed;
    private int code = -1;
    private String body = "";

    private HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
        // Ids come from one shared counter, so the first request of the process gets 1.
        this.requestId = nextRequestId.incrementAndGet();
        for (OnHttpRequestCreateListener l : createListeners) {
            if (l.isMatch(url)) {
                l.onRequestCreate(requestId, url, params);
            }
        }
    }

    public static HttpRequest post(String url) {
        return new HttpRequest("POST", url);
    }

    public static HttpRequest get(String url) {
        return new HttpRequest("GET", url);
    }

    public static void addOnHttpRequestCreateListener(OnHttpRequestCreateListener listener) {
        createListeners.add(listener);
    }

    public HttpRequest contentType(String contentType) {
        return header("Content-Type", contentType);
    }

    public HttpRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Sends the body and reads the answer.
     */
    public HttpRequest send(String data) {
        // A null body reaches listeners as "" but reaches execute() as null, so no request body is
        // written.
        params = data == null ? "" : data;
        execute(data);
        return this;
    }

    public int code() {
        // Guards only the lazy path; send() runs execute() again on each call.
        if (!executed) {
            execute(null);
        }
        return code;
    }

    public String body() {
        code();
        return body;
    }

    private void execute(String data) {
        executed = true;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (data != null) {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // Content-Length is the UTF-8 byte count, not the character count: "é" counts 2.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            code = conn.getResponseCode();
            for (OnHttpRequestCreateListener l : createListeners) {
                if (l.isMatch(url)) {
                    l.onResponseCode(requestId, url, params, code, conn);
                }
            }
            // getInputStream() throws for error statuses, so 400 and up read the error stream
            // instead, which can be null and then leaves the body empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            body = in == null ? "" : readAll(in);
            for (OnHttpRequestCreateListener l : createListeners) {
                if (l.isMatch(url)) {
                    l.onResponseBody(requestId, url, params, body);
                }
            }
        } catch (IOException e) {
            // A failure after the code was read and reported to listeners still ends with code -1
            // and body "".
            VLog.e(TAG, method + " " + url + " failed", e);
            code = -1;
            body = "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Decoding only once at the end keeps a multi-byte UTF-8 character that is split
            // across two reads whole.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
