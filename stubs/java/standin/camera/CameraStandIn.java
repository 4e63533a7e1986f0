/*
 * Stand-in for the dash camera (the outside program the plug-in talks to over the camera's
 * Wi-Fi): a small HTTP server on loopback that speaks the wire format of stubs/README.md, answers
 * the commands the app sends from its own state (session, login, base info, parameters, SD card,
 * logon records, run time), queues the messages it pushes and serves its SD card folder.
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class CameraStandIn {
    /** Thrown by a command handler: the camera answers this non-zero errcode. */
    public static class Refused extends RuntimeException {
        public final int errcode;

        public Refused(int errcode) {
            super("errcode " + errcode);
            this.errcode = errcode;
        }
    }

    /** errcode of a command the camera does not know */
    public static final int UNKNOWN_COMMAND = 404;
    /** errcode of a refused login */
    public static final int LOGIN_REFUSED = 401;
    /** errcode of a command that needs the SD card when there is none */
    public static final int NO_SDCARD = 500;
    /** errcode of a parameter value the camera does not take */
    public static final int BAD_VALUE = 400;
    /** The values the camera takes for the settings it checks: strings, or {min, max} for ints. */
    private static final Map<String, Object[]> CHOICES = new HashMap<String, Object[]>();

    static {
        for (String key : new String[]{"osd_switch", "mic_switch", "autoStaticShutdown"}) {
            CHOICES.put(key, new Object[]{"on", "off"});
        }
        CHOICES.put("parking_status", new Object[]{"timelapse", "normal", "hibernate"});
        CHOICES.put("power_guard_value", new Object[]{"high", "mid", "low"});
        CHOICES.put("image_quality", new Object[]{"high", "middle", "low"});
        CHOICES.put("ai_algorithm_sensitivity", new Object[]{"high", "low", "off"});
        CHOICES.put("speaker_turn", new Object[]{0, 100});
        CHOICES.put("gsensor_mode", new Object[]{0, 3});
        CHOICES.put("event_before_time", new Object[]{0, 15});
        CHOICES.put("event_after_time", new Object[]{0, 15});
        CHOICES.put("parking_power_mgr", new Object[]{0, 5});
    }

    /** What DEV_GET_BASE_INFO answers; sdspare follows the files on the card. */
    public final JSONObject baseInfo = new JSONObject();
    /** The general parameters: Integer values are int_params, others string_params. */
    public final Map<String, Object> params = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** The camera's pending warnings, the msgList of API_QueryWarningMsg; API_ClearWarningMsg empties it. */
    public final JSONArray warnings = new JSONArray();
    /** The camera's BI events, the eventList of API_QueryBiMsg. */
    public final JSONArray biEvents = new JSONArray();
    /** Every command name received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** The SD card: GET/PUT /file/ serve it. */
    public final File sdDir;
    private final Map<String, Function<JSONObject, JSONObject>> commands = new HashMap<String, Function<JSONObject, JSONObject>>();
    private final List<JSONObject> mails = new ArrayList<JSONObject>();
    private final List<JSONObject> logons = new ArrayList<JSONObject>();
    private HttpServer server;
    private ExecutorService executor;
    private long startTime;
    private String loginUser = "admin";
    private String loginPassword = "admin";

    public CameraStandIn(File sdDir) {
        this.sdDir = sdDir;
        sdDir.mkdirs();
        try {
            baseInfo.put("model", "DC-mini5");
            baseInfo.put("nickname", "Dash Cam");
            baseInfo.put("uuid", "dc0a1b2c3d4e5f60");
            baseInfo.put("macaddr", "02:1a:2b:3c:4d:5e");
            baseInfo.put("version", "v3.1.0.12");
            baseInfo.put("ordernum", "1001");
            baseInfo.put("sn", "DC2024A0001");
            baseInfo.put("password", "1234567890");
            baseInfo.put("btmacaddr", "");
            baseInfo.put("default_user", "");
            baseInfo.put("totalruntime", 0);
            baseInfo.put("is_neeed_update", 0);
            baseInfo.put("edog_status", 0);
            baseInfo.put("sdbrand", "generic");
            baseInfo.put("sdcapacity", 31000000);
            baseInfo.put("hbbitrate", 12000);
            baseInfo.put("lbbitrate", 2000);
            baseInfo.put("hicar_version", "1.0.0");
            baseInfo.put("connetc_acc_status", "on");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Object[] defaults = {"cameralens_status", 0, "display_mode", 0, "anti_fog", 0, "speaker_turn", 100,
                "boot_tone", "0", "fm_enable", "off", "fm_channel", 875, "mic_switch", "on", "gsensor_mode", 1,
                "event_before_time", 10, "event_after_time", 10, "ifcan_set_eventTime", 1,
                "parking_power_mgr", 0, "parking_status", "", "delay_poweroff_time", 10, "image_quality", "high",
                "start_sound_switch", "on", "edog_switch", "off", "video_codec", "h264",
                "ai_algorithm_switch", "off", "ai_algorithm_sensitivity", "low", "button_match", "na",
                "parking_mode_switch", "off", "timelapse_rec_switch", "off", "bat_gwakeup_switch", "off",
                "aispeech_support", "na", "autoStaticShutdown", "off", "power_guard_value", "mid",
                "cycle_record_space", 0, "wdr_enable", "on", "quick_report", "na", "iov_bind", 0,
                "record_split_time", 1, "vertical_mirror", "off", "horizontal_mirror", "off",
                "ldc_switch", "on", "osd_switch", "on", "osd_speedswitch", "on", "upload_video_switch", "na",
                "default_user", "", "super_download", "off", "preview_status", 0};
        for (int i = 0; i < defaults.length; i += 2) {
            params.put((String) defaults[i], defaults[i + 1]);
        }
        addStandardCommands();
        CameraFiles.install(this);
        CameraFirmware.install(this);
    }

    public int start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/cmd/", this::serveCommand);
        server.createContext("/mail", this::serveMail);
        server.createContext("/file/", this::serveFile);
        server.createContext("/live", this::serveLive);
        startTime = System.currentTimeMillis();
        server.start();
        return server.getAddress().getPort();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void addCommand(String cmdName, Function<JSONObject, JSONObject> h) {
        synchronized (commands) {
            commands.put(cmdName, h);
        }
    }

    public void queueMail(String msg, JSONObject body) {
        JSONObject mail = new JSONObject();
        try {
            mail.put("msg", msg);
            mail.put("body", body == null ? new JSONObject() : body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (mails) {
            mails.add(mail);
        }
    }

    private void addStandardCommands() {
        addCommand("API_GetSession", body -> obj("acSessionId", UUID.randomUUID().toString().replace("-", "")));
        addCommand("API_LoginAuth", body -> {
            if (!loginUser.equals(body.optString("user")) || !loginPassword.equals(body.optString("password"))) {
                throw new Refused(LOGIN_REFUSED);
            }
            return new JSONObject();
        });
        addCommand("API_GetBaseInfo", body -> {
            JSONObject info = copy(baseInfo);
            int capacity = baseInfo.optInt("sdcapacity");
            put(info, "sdspare", capacity > 0 ? Math.max(0, capacity - (int) (usedBytes(sdDir) / 1024)) : 0);
            return info;
        });
        addCommand("API_GetConnectAccStatus", body -> obj("connetc_acc_status", baseInfo.optString("connetc_acc_status")));
        addCommand("API_GetHicarInfo", body -> obj("version", baseInfo.optString("hicar_version")));
        addCommand("API_QueryWarningMsg", body -> obj("msgList", warnings));
        addCommand("API_ClearWarningMsg", body -> {
            while (warnings.length() > 0) {
                warnings.remove(0);
            }
            return new JSONObject();
        });
        addCommand("API_QueryBiMsg", body -> obj("eventList", biEvents));
        addCommand("API_GeneralQuery", body -> {
            JSONArray keys = body.optJSONArray("keys");
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                String key = keys.optString(i);
                if ("system_run_time".equals(key)) {
                    values.put(key, (int) ((System.currentTimeMillis() - startTime) / 1000));
                } else if (params.containsKey(key)) {
                    values.put(key, params.get(key));
                }
            }
            return generalParams(values);
        });
        addCommand("API_GeneralSave", body -> {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (String name : new String[]{"int_params", "string_params"}) {
                JSONArray array = body.optJSONArray(name);
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (!validParam(item.optString("key"), item.opt("value"))) {
                        throw new Refused(BAD_VALUE);
                    }
                    values.put(item.optString("key"), item.opt("value"));
                }
            }
            params.putAll(values);
            return new JSONObject();
        });
        addCommand("API_SetPhoneImei", body -> {
            JSONArray array = body.optJSONArray("string_params");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                params.put(item.optString("key"), item.opt("value"));
                put(baseInfo, item.optString("key"), item.opt("value"));
            }
            return new JSONObject();
        });
        addCommand("API_QueryRunTime", body -> {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            values.put("system_run_time", (int) ((System.currentTimeMillis() - startTime) / 1000));
            return generalParams(values);
        });
        addCommand("API_SyncDate", body -> {
            if (!body.optString("date").matches("\\d{14}")) {
                throw new Refused(400);
            }
            return new JSONObject();
        });
        addCommand("API_SetLogonInfo", body -> {
            synchronized (logons) {
                logons.add(0, body);
            }
            return new JSONObject();
        });
        addCommand("API_GetLogonInfo", body -> {
            JSONArray info = new JSONArray();
            synchronized (logons) {
                for (int i = 0; i < logons.size() && i < body.optInt("num", 6); i++) {
                    info.put(logons.get(i));
                }
            }
            return obj("info", info);
        });
        addCommand("API_ModifyAuthPwd", body -> {
            put(baseInfo, "password", body.optString("password"));
            return new JSONObject();
        });
        // the Wi-Fi name (the camera's access point); baseInfo keeps it under "ssid"
        addCommand("API_ModifyAuthUser", body -> {
            if (body.optString("username").isEmpty()) {
                throw new Refused(BAD_VALUE);
            }
            put(baseInfo, "ssid", body.optString("username"));
            return new JSONObject();
        });
        addCommand("API_RebootWifi", body -> new JSONObject());
        addCommand("API_SuperDownload", body -> {
            params.put("super_download", body.optString("switch"));
            return new JSONObject();
        });
        addCommand("API_PreviewStatus", body -> {
            params.put("preview_status", body.optInt("status"));
            return new JSONObject();
        });
        addCommand("API_Heartbeat", body -> new JSONObject());
        addCommand("API_GetWifiNetInfo", body -> obj("ssid", ""));
        addCommand("API_FormatSdcard", body -> {
            if (baseInfo.optInt("sdcapacity") <= 0) {
                throw new Refused(NO_SDCARD);
            }
            File[] files = sdDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                delete(files[i]);
            }
            queueMail("MSG_MMCWarning", obj("error", 5));
            return new JSONObject();
        });
    }

    private void serveCommand(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/cmd/".length());
        received.add(name);
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        JSONObject reply = new JSONObject();
        try {
            JSONObject body;
            if (text.isEmpty()) {
                body = new JSONObject();
            } else if (text.startsWith("{")) {
                body = new JSONObject(text);
            } else {
                body = obj("value", text);
            }
            Function<JSONObject, JSONObject> h;
            synchronized (commands) {
                h = commands.get(name);
            }
            if (h == null) {
                reply.put("errcode", UNKNOWN_COMMAND);
            } else {
                try {
                    JSONObject data;
                    synchronized (this) {
                        data = h.apply(body);
                    }
                    reply.put("errcode", 0);
                    reply.put("data", data == null ? new JSONObject() : data);
                } catch (Refused r) {
                    reply.put("errcode", r.errcode);
                }
            }
        } catch (JSONException e) {
            put(reply, "errcode", 400);
        }
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveMail(HttpExchange ex) throws IOException {
        JSONArray data = new JSONArray();
        synchronized (mails) {
            for (JSONObject mail : mails) {
                data.put(mail);
            }
            mails.clear();
        }
        JSONObject reply = obj("errcode", 0);
        put(reply, "data", data);
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(sdDir, ex.getRequestURI().getPath().substring("/file/".length()));
        if ("PUT".equals(ex.getRequestMethod())) {
            file.getParentFile().mkdirs();
            try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            send(ex, 200, new byte[0]);
        } else if (file.isFile()) {
            ex.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    /**
     * The live picture: the stand-in has no lens, so it streams its newest loop recording
     * (Normal/ on the card); 404 when there is none.
     */
    private void serveLive(HttpExchange ex) throws IOException {
        File[] files = new File(sdDir, "Normal").listFiles();
        File newest = null;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && (newest == null || files[i].getName().compareTo(newest.getName()) > 0)) {
                newest = files[i];
            }
        }
        if (newest == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, newest.length());
        try (InputStream in = new FileInputStream(newest); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject generalParams(Map<String, Object> values) {
        JSONArray ints = new JSONArray();
        JSONArray strings = new JSONArray();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            JSONObject item = obj("key", e.getKey());
            put(item, "value", e.getValue());
            (e.getValue() instanceof Integer ? ints : strings).put(item);
        }
        JSONObject data = obj("int_params", ints);
        put(data, "string_params", strings);
        return data;
    }

    /** Whether the camera takes this value; settings it does not check take any value. */
    private static boolean validParam(String key, Object value) {
        Object[] choices = CHOICES.get(key);
        if (choices == null) {
            return true;
        }
        if (choices[0] instanceof Integer) {
            return value instanceof Integer && (Integer) value >= (Integer) choices[0] && (Integer) value <= (Integer) choices[1];
        }
        for (Object choice : choices) {
            if (choice.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static long usedBytes(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            size += files[i].isDirectory() ? usedBytes(files[i]) : files[i].length();
        }
        return size;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static JSONObject obj(String key, Object value) {
        JSONObject o = new JSONObject();
        put(o, key, value);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

}
