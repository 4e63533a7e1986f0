/*
 * Runs the plugin's two-stage sign-in and keeps its session fresh. `initOauth` asks
 * `PluginAIDLManager` for a code, and `iCallback` stores it. `oauthToServer` then runs on a worker
 * thread and exchanges the code for an `openId` and a session cookie. The HTTP listener installed
 * by `initHttpRequestCreateListener` repeats that exchange when the session nears its timeout. All
 * state lives in the singleton and the static `pluginDevice`, and `hmsCode` must be set before
 * `oauthToServer` can succeed.
 */
package com.huawei.smarthome.plugin.communicate;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.dao.JourneyDao;
import com.bririrex.app.sdk.bz.devnet.api.ServerRst;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.contast.CommContast;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.transport.listener.OnHttpRequestCreateListener;
import com.bririrex.app.sdk.utils.AESCrypt;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @类描述：二级应用授权管理
 */
public class PluginOauthMgr {

    private static final String TAG = "PluginOauthMgr";

    /**
     * `volatile` makes the double-checked locking in `getInstance` publish a fully built instance.
     */
    private volatile static PluginOauthMgr mInstance;
    private static final Object LOCK = new Object();

    /**
     * This static field is shared with `PluginServiceBinder`, which writes `deviceId` into it
     * before starting sign-in.
     */
    public static PluginDevice pluginDevice = new PluginDevice();
    /**
     * Blocks duplicate code requests while one is pending. Both callbacks in `iCallback` clear it.
     */
    public boolean isOauthing = false;

    private PluginOauthMgr() {
    }

    public static PluginOauthMgr getInstance() {
        if (mInstance == null) {
            synchronized (LOCK) {
                if (mInstance == null) {
                    mInstance = new PluginOauthMgr();
                }
            }
        }
        return mInstance;
    }

    /**
     * 标记开始鉴权
     */
    public void initOauth(final Context context) {
        if (isOauthing || pluginDevice.isOauthSuccess) {
            return;
        }
        isOauthing = true;
        pluginDevice.isOauthSuccess = false;
        PluginAIDLManager.getInstance().getHmsCode(pluginDevice.accessId, pluginDevice.subAppId, pluginDevice.pluginHmsScope, context, iCallback);
    }

    /**
     * 上传授权码，完成登录准备
     *
     * @return 0 为成功
     */
    public int oauthToServer() {
        if (pluginDevice.hmsCode == null) {
            return -1;
        }
        HttpRequest req = HttpRequest.post(ServerApiV1.GET_HUAWEI_OPENID);
        req.contentType("application/json");
        try {
            long timestamp = System.currentTimeMillis();
            // The slice runs from length/5 to 2×length/5. For a 23-character code that is indices
            // 4 to 8, giving 4 characters. Codes shorter than 5 characters give an empty slice.
            String part = pluginDevice.hmsCode.substring(pluginDevice.hmsCode.length() / 5, ((pluginDevice.hmsCode.length() / 5) * 2));
            String signature = pluginDevice.subAppId + part + timestamp;
            signature = AESCrypt.encrypt(signature);

            JSONObject param = new JSONObject();
            param.put("appId", pluginDevice.subAppId);
            param.put("code", pluginDevice.hmsCode);
            param.put("timestamp", timestamp);
            param.put("signature", signature);
            param.put("security", 1);

            req.send(param.toString());
            int code = req.code();
            String body = req.body();
            VLog.v(TAG, String.format("url:%s|rsp:%s", ServerApiV1.GET_HUAWEI_OPENID, code));
            ServerRst rst = ServerRst.makeJson(code, body);
            if (rst.isSuccess()) {
                pluginDevice.openId = ((JSONObject) rst.result).optString("open_id");
                pluginDevice.isOauthSuccess = true;
                // Later requests send this session cookie; `onResponseCode` compares the request's
                // `Cookie` header against it.
                JourneyDao.session = "JSESSIONID=" + ((JSONObject) rst.result).optString("session");
                lastSessionRefreshData = System.currentTimeMillis();
                return 0;
            } else {
                ServerUtils.handleErrRsp(body);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        // A missing code, a server error or any exception all end here with -1.
        return -1;
    }

    /**
     * 3 × 60 × 1000 = 180000 ms, or three minutes.
     */
    private static long LOGON_SESSION_TIMEOUT = 3 * 60 * 1000;
    private long lastSessionRefreshData;
    private long lastSessionOauthFail;
    private boolean isHttpRequestListenerAdded;

    public void initHttpRequestCreateListener() {
        // One listener serves every later sign-in of this run.
        if (isHttpRequestListenerAdded) return;
        isHttpRequestListenerAdded = true;
        ArrayList<String> urls = new ArrayList<>();
        urls.add(ServerApiPre.SERVER_MICRO_URL_PRE);
        HttpRequest.addOnHttpRequestCreateListener(new OnHttpRequestCreateListener(urls) {
            boolean isReAuthing = false;

            @Override
            public void onRequestCreate(int requestId, String url, String params) {
                if (isReAuthing || url.contains("checkVersion")) return;
                // Re-sign-in starts only when at least 165000 ms (the timeout less 15 s) have
                // passed since the last refresh.
                if (System.currentTimeMillis() - lastSessionRefreshData < LOGON_SESSION_TIMEOUT - 15 * 1000)
                    return;
                // At most one attempt is made per 20 s. The attempt time is recorded before the
                // call, so failures are throttled too.
                if (System.currentTimeMillis() - lastSessionOauthFail < 20 * 1000)
                    return;

                // Requests created while `oauthToServer` runs are skipped, so they cannot start
                // another sign-in.
                isReAuthing = true;
                try {
                    lastSessionOauthFail = System.currentTimeMillis();
                    VLog.i(TAG, "oauthToServer time out，oauthToServer:" + oauthToServer());
                } catch (Exception e) {
                    VLog.e(TAG, e);
                } finally {
                    isReAuthing = false;
                }
            }

            @Override
            public void onResponseCode(int requestId, String url, String params, int code, HttpURLConnection conn) {
                // Each successful response carrying the current session cookie pushes the refresh
                // time forward, so an active session is not re-signed.
                if (code == 200) {
                    if (isReAuthing) return;
                    String session = conn.getRequestProperty("Cookie");
                    if (JourneyDao.session != null && JourneyDao.session.equals(session))
                        lastSessionRefreshData = System.currentTimeMillis();
                }
            }

            @Override
            public void onResponseBody(int requestId, String url, String params, String body) {
            }
        });
    }

    /**
     * Receives the result of `getHmsCode`. The code comes in `msg`, not in `data`.
     */
    private IPluginAIDLResultCallback iCallback = new IPluginAIDLResultCallback() {
        @Override
        public void onSuccess(int code, String msg, String data) {
            VLog.i(TAG, "getHmsCode() onSuccess code = " + code + ",msg = " + msg + ",response = " + data);
            pluginDevice.hmsCode = msg;
            isOauthing = false;
            VParams.putParam("isauth_success_tagboolean", true);
            // When this flag is set, only the code is stored and no server sign-in happens.
            if (CommContast.notSportJourneyData) {
                return;
            }
            // `oauthToServer` does blocking HTTP, so it runs on a pool thread. The listener is
            // installed first so that session refresh covers the new session.
            VThreadPool.start(new VRunnable("oauthToServer_thread") {
                @Override
                public void vrun() {
                    PluginOauthMgr.this.initHttpRequestCreateListener();
                    int rst = oauthToServer();
                    if (rst == 0) {
                        AppLib.getInstance().devMgr.notifyMessage(143398, null);
                    }
                }
            });
        }

        @Override
        public void onFailure(int code, String msg, String data) {
            VLog.i(TAG, "getHmsCode() onFailure code = " + code + ",msg = " + msg + ",response = " + data);
            // `isOauthSuccess` stays false, so a later `initOauth` call will request a code again.
            isOauthing = false;
            boolean isOauthSuccess = (boolean) VParams.getParam("isauth_success_tagboolean", false);
        }
    };
}
