// Stand-in for the plug-in's cloud service, on loopback (com.sun.net.httpserver). A small working
// replacement: the sign-in is plain (any app id and host code get an open id and a new session),
// driving journeys are kept from what was reported under a valid session, and firmware versions
// and files come from the folder it holds, laid out as {dir}/{model}/{version}/{file} (an optional
// des.txt beside the file gives the description). GET / answers 200 for the internet probe.
// Replies are {"code": n, "msg": "...", "result": ...}; code 0 is success.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStandIn {

    public static final String URL_SETTING = "dashcam.cloud.url";

    private final File firmwareDir;
    private HttpServer server;
    private ExecutorService executor;

    /** session -> open id, for every sign-in */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** the pace of firmware downloads: a pause after each 64 KB sent (0: as fast as loopback goes) */
    public volatile int firmwareChunkDelayMs;
    /** every journey reported under a valid session, in order */
    public final List<JSONObject> journeys = new ArrayList<>();

    public CloudStandIn(File firmwareDir) {
        this.firmwareDir = firmwareDir;
    }

    /**
     * Binds 127.0.0.1 on the port the setting dashcam.cloud.url already names when it is free (the
     * URLs the app built from it stay valid), else on an ephemeral port. Returns the port.
     */
    public int start() {
        int port = 0;
        try {
            URI old = new URI(System.getProperty(URL_SETTING, ""));
            if ("127.0.0.1".equals(old.getHost())) port = old.getPort();
        } catch (Exception ignored) {
        }
        try {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Math.max(port, 0)), 0);
            } catch (IOException busy) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port": the value for dashcam.cloud.url */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = readAll(ex.getRequestBody());
            String body = new String(in, StandardCharsets.UTF_8);
            if (path.startsWith("/firmware/") && "GET".equals(ex.getRequestMethod())) {
                File f = new File(firmwareDir, path.substring("/firmware/".length()));
                if (!f.isFile() || !f.getCanonicalPath().startsWith(firmwareDir.getCanonicalPath())) {
                    send(ex, 404, new byte[0]);
                } else {
                    sendPaced(ex, Files.readAllBytes(f.toPath()));
                }
            } else if (path.equals("/micro/v1/oauth/getOpenId")) {
                JSONObject p = new JSONObject(body);
                if (p.optString("appId").isEmpty() || p.optString("code").isEmpty()) {
                    reply(ex, 1001, "invalid code", null);
                    return;
                }
                String session = UUID.randomUUID().toString();
                String openId = "openid-" + p.optString("appId");
                sessions.put(session, openId);
                reply(ex, 0, "ok", new JSONObject().put("open_id", openId).put("session", session));
            } else if (path.equals("/micro/v1/firmware/checkVersion")) {
                JSONObject p = new JSONObject(body);
                reply(ex, 0, "ok", newestFirmware(p.optString("model"), p.optString("version")));
            } else if (path.startsWith("/micro/v1/journey/")) {
                if (!sessions.containsKey(session(ex))) {
                    reply(ex, 401, "session invalid", null);
                } else if (path.endsWith("/report")) {
                    JSONArray arr = new JSONArray(body);
                    synchronized (journeys) {
                        for (int i = 0; i < arr.length(); i++) journeys.add(arr.getJSONObject(i));
                    }
                    reply(ex, 0, "ok", null);
                } else if (path.endsWith("/getLastData")) {
                    JSONObject p = new JSONObject(body);
                    reply(ex, 0, "ok", lastData(p.optString("uuid"), p.optString("bssid")));
                } else {
                    send(ex, 404, new byte[0]);
                }
            } else if (path.equals("/") && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e), null);
        }
    }

    /** {curTime (ms), totalTime (s), minTime (ms)} of the journeys of that camera, {} for none */
    private JSONObject lastData(String uuid, String bssid) throws Exception {
        JSONObject last = null;
        long minTime = Long.MAX_VALUE;
        synchronized (journeys) {
            for (JSONObject j : journeys) {
                if (!uuid.equals(j.optString("uuid")) || !bssid.equals(j.optString("bssid"))) continue;
                minTime = Math.min(minTime, j.optLong("time"));
                if (last == null || j.optLong("time") >= last.optLong("time")) last = j;
            }
        }
        if (last == null) return new JSONObject();
        return new JSONObject().put("curTime", last.optLong("time"))
                .put("totalTime", last.optLong("duration")).put("minTime", minTime);
    }

    /** the newest firmware of the model when newer than version, {} otherwise */
    private JSONObject newestFirmware(String model, String version) throws Exception {
        File[] versions = new File(firmwareDir, model).listFiles(File::isDirectory);
        File best = null;
        if (versions != null && !model.isEmpty()) {
            for (File v : versions) {
                if (compare(v.getName(), version) > 0 && (best == null || compare(v.getName(), best.getName()) > 0)) {
                    best = v;
                }
            }
        }
        if (best == null) return new JSONObject();
        File bin = null;
        for (File f : best.listFiles()) {
            if (f.isFile() && !f.getName().equals("des.txt")) bin = f;
        }
        if (bin == null) return new JSONObject();
        File des = new File(best, "des.txt");
        return new JSONObject()
                .put("version", best.getName())
                .put("des", des.isFile() ? new String(Files.readAllBytes(des.toPath()), StandardCharsets.UTF_8).trim() : "")
                .put("fileName", bin.getName())
                .put("fileSize", bin.length())
                .put("md5", md5(bin))
                .put("url", url() + "/firmware/" + model + "/" + best.getName() + "/" + bin.getName());
    }

    /** dotted versions compared number by number ("1.0.10" > "1.0.9"); letters are ignored */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : -1;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : -1;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    public static String md5(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("JSESSIONID=")) return part.substring("JSESSIONID=".length());
        }
        return "";
    }

    private static void reply(HttpExchange ex, int code, String msg, Object result) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code).put("msg", msg);
            if (result != null) json.put("result", result);
        } catch (Exception ignored) {
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void sendPaced(HttpExchange ex, byte[] data) throws IOException, InterruptedException {
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < data.length; off += 65536) {
                out.write(data, off, Math.min(65536, data.length - off));
                out.flush();
                Thread.sleep(firmwareChunkDelayMs);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
