/*
 * Turns commands and transfers into HTTP calls to the camera. Each request is built by open, which
 * applies the timeouts and, when the device has a session, the X-Session header; readReply checks
 * for status 200, parses the body as one JSON object and disconnects. synSendCtrlCmd and fetchMail
 * rely on msgHandler, which setMsgHandler must have set first (AppLib.firstInit does so): it
 * supplies the wire command and body and receives each reply and pushed message. fetchMail and the
 * transfers return 0 on success, -1 when the camera cannot be reached, 1 when a listener
 * interrupts a transfer, otherwise the camera's errcode or the HTTP status.
 */
package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.api.mail.VYMailMsg;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NetworkMgr;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The link to the camera, plain HTTP + JSON (the wire format is in stubs/README.md):
 * POST {base}/cmd/{cmdName} with header X-Session answers {"errcode": n, "data": {...}};
 * GET {base}/mail drains the pushed messages; GET/PUT {base}/file/{path} move files.
 * The camera's address: the setting dashcam.camera.address ("host:port"), else the address the
 * Wi-Fi / Wi-Fi Direct code found for the device, else the camera's default address.
 */
public class RemoteOptor {
    private static final String TAG = "RemoteOptor";
    /** 相机地址设置 host:port */
    public static final String CAMERA_ADDRESS_PROPERTY = "dashcam.camera.address";
    /** 网络不通 */
    public static final int FAULT_NETWORK = -1;
    /**
     * Timeouts in milliseconds: 5 s to connect, 15 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;
    /**
     * 64 KiB copy buffer for downloads and uploads.
     */
    private static final int BLOCK_SIZE = 64 * 1024;

    private static IMsgHandler msgHandler;

    public static void setMsgHandler(IMsgHandler handler) {
        msgHandler = handler;
    }

    public static String getDeviceBaseUrl(Device dev) {
        // The system property overrides any address the device carries.
        String address = System.getProperty(CAMERA_ADDRESS_PROPERTY);
        if (StringUtils.isEmpty(address)) {
            address = dev == null ? null : dev.ipAddr;
            if (StringUtils.isEmpty(address)) {
                address = NetworkMgr.VYOU_MSTAR_DFT_IPADDR;
            }
        }
        // No trailing slash; callers append their own path.
        return "http://" + address;
    }

    public static String getFileUrl(Device dev, String remotePath) {
        // remotePath is appended as given, without encoding.
        return getDeviceBaseUrl(dev) + "/file/" + remotePath;
    }

    /**
     * Sends a command and waits for the answer, which the handler reads (handleSynMsg) before it is
     * returned. Never null: a camera that cannot be reached gives faultNo -1.
     */
    public static RspMsg synSendCtrlCmd(Device dev, AbsApi api, Object paramObj) {
        SendMsg sendMsg = new SendMsg();
        sendMsg.device = dev;
        sendMsg.paramObj = paramObj;
        String cmd = msgHandler.getRealCmd(api);
        String body = msgHandler.getSendCmdDetail(api, sendMsg);
        JsonRspMsg rsp = new JsonRspMsg();
        rsp.device = dev;
        try {
            HttpURLConnection conn = open(getDeviceBaseUrl(dev) + "/cmd/" + cmd, "POST", dev);
            // A null body is sent as an empty one.
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The fixed length matches the bytes written exactly, so the body goes out with a
            // Content-Length header instead of chunked.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            JSONObject reply = readReply(conn);
            // A reply without errcode counts as -1; a missing data object is replaced below.
            rsp.faultNo = reply.optInt("errcode", FAULT_NETWORK);
            rsp.jsonRstData = reply.optJSONObject("data");
        } catch (IOException | JSONException e) {
            VLog.w(TAG, cmd + " failed: " + e);
            rsp.faultNo = FAULT_NETWORK;
        }
        // The handler and callers can read jsonRstData without a null check.
        if (rsp.jsonRstData == null) {
            rsp.jsonRstData = new JSONObject();
        }
        VLog.v(TAG, cmd + " faultNo:" + rsp.faultNo);
        // The handler sees every reply, failures included, before the caller does.
        msgHandler.handleSynMsg(api, rsp);
        return rsp;
    }

    /**
     * Fetches the messages the camera pushed and hands each to the handler. 0 when the camera
     * answered; non-zero when it cannot be reached.
     */
    public static int fetchMail(Device dev) {
        JSONArray mails;
        try {
            JSONObject reply = readReply(open(getDeviceBaseUrl(dev) + "/mail", "GET", dev));
            int errcode = reply.optInt("errcode", FAULT_NETWORK);
            // The camera's own errcode is returned unchanged, and an absent one as -1; no mail is
            // handled then.
            if (errcode != 0) {
                return errcode;
            }
            mails = reply.optJSONArray("data");
        } catch (IOException | JSONException e) {
            VLog.w(TAG, "fetchMail failed: " + e);
            return FAULT_NETWORK;
        }
        // A missing data array means there are no mails, and 0 is returned.
        for (int i = 0; mails != null && i < mails.length(); i++) {
            JSONObject mail = mails.optJSONObject(i);
            VYMailMsg msg;
            try {
                // valueOf throws for names outside VYMailMsg, an empty name included, so such
                // mails are logged and skipped while the rest are still handled.
                msg = VYMailMsg.valueOf(mail.optString("msg"));
            } catch (IllegalArgumentException e) {
                VLog.w(TAG, "unknown mail:" + mail);
                continue;
            }
            JSONObject body = mail.optJSONObject("body");
            // Handlers always get a body, empty when the mail had none.
            msgHandler.handleMailMsg(dev, msg, body == null ? new JSONObject() : body);
        }
        return 0;
    }

    /**
     * Downloads a URL (a camera file or a cloud file) into dest. 0 when done.
     */
    public static int downloadFile(String url, File dest, AbsDownloadProgressListener l) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "GET", null);
            int code = conn.getResponseCode();
            // A non-200 status is returned as is, e.g. 404, after onDownError.
            if (code != HttpURLConnection.HTTP_OK) {
                if (l != null) {
                    l.onDownError(new TransportException("download " + url + " http " + code));
                }
                return code;
            }
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            // -1 when the server sends no length; onStart passes it on unchanged.
            long size = conn.getContentLengthLong();
            if (l != null) {
                l.onStart(size);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            long soFar = 0;
            try {
                byte[] buf = new byte[BLOCK_SIZE];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked after each read and before the block is written: an interrupt calls
                    // onStopped and returns 1, leaving the part already written in dest.
                    if (l != null && l.isInterrupt()) {
                        l.onStopped(dest.getAbsolutePath());
                        return 1;
                    }
                    out.write(buf, 0, n);
                    soFar += n;
                    if (l != null) {
                        l.onDownloadSize(soFar);
                    }
                }
            } finally {
                // Runs on the interrupt return too, so both streams are closed.
                out.close();
                in.close();
            }
            if (l != null) {
                l.onFinish(dest.getAbsolutePath());
            }
            return 0;
        } catch (IOException e) {
            VLog.w(TAG, "download " + url + " failed: " + e);
            if (l != null) {
                l.onDownError(new TransportException("download " + url + " failed", e));
            }
            return FAULT_NETWORK;
        } finally {
            // Released on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Uploads a file to the camera as remoteName. 0 when the camera took it.
     */
    public static int uploadFile(Device dev, String remoteName, File src, UploadProgressListener l) {
        HttpURLConnection conn = null;
        try {
            conn = open(getFileUrl(dev, remoteName), "PUT", dev);
            // The fixed length must equal the bytes actually written, so the file must not change
            // size during the upload.
            long size = src.length();
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(size);
            if (l != null) {
                l.onStart(size);
            }
            InputStream in = new FileInputStream(src);
            OutputStream out = conn.getOutputStream();
            long soFar = 0;
            try {
                byte[] buf = new byte[BLOCK_SIZE];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (l != null && l.isInterrupt()) {
                        VLog.i(TAG, "upload " + remoteName + " stopped");
                        // Unlike a download, an interrupted upload reports to no listener method.
                        return 1;
                    }
                    out.write(buf, 0, n);
                    soFar += n;
                    if (l != null) {
                        l.onUploadSize(soFar);
                    }
                }
                // Closing the output finishes the request body before the status is read.
                out.close();
            } finally {
                in.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                if (l != null) {
                    l.onUpError(new TransportException("upload " + remoteName + " http " + code));
                }
                return code;
            }
            if (l != null) {
                l.onFinish(src.getAbsolutePath());
            }
            return 0;
        } catch (IOException e) {
            VLog.w(TAG, "upload " + remoteName + " failed: " + e);
            if (l != null) {
                // Here the listener gets the raw IOException; an HTTP status error arrives as a
                // TransportException above.
                l.onUpError(e);
            }
            return FAULT_NETWORK;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method, Device dev) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Downloads pass no device, so they never send the session header.
        if (dev != null && dev.session != null) {
            conn.setRequestProperty("X-Session", dev.session);
        }
        return conn;
    }

    private static JSONObject readReply(HttpURLConnection conn) throws IOException, JSONException {
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Turning a bad status into an IOException lets callers treat it like an
                // unreachable camera.
                throw new IOException("http " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            // The whole body must be one JSON object; anything else throws JSONException.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // readReply owns the connection: it is disconnected whether parsing succeeds or not.
            conn.disconnect();
        }
    }
}
