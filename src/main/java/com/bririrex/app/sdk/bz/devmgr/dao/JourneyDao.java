/*
 * Calls the journey endpoints with JSON POSTs. getLastData sends uuid and bssid and builds a
 * DistanceData from the reply; reportJourneyData sends a prepared array and ignores the outcome.
 * Both go through post(), which attaches the shared session cookie when it is set and returns the
 * reply only on success.
 */
package com.bririrex.app.sdk.bz.devmgr.dao;

import com.bririrex.app.sdk.bz.albummgr.mode.DistanceData;
import com.bririrex.app.sdk.bz.devnet.api.ServerRst;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * @类描述：行程数据（云端），请求带登录得到的会话 cookie
 */
public class JourneyDao {

    private static final String TAG = "JourneyDao";

    /** 会话 cookie "JSESSIONID=..."，由 PluginOauthMgr 登录后设置 */
    public static String session;

    /**
     * 云端最后一次上传的行程
     *
     * @return 无记录或失败时为 null
     */
    public DistanceData getLastData(String uuid, String bssid) {
        try {
            JSONObject param = new JSONObject();
            param.put("uuid", uuid);
            param.put("bssid", bssid);
            ServerRst rst = post(ServerApiV1.GET_LAST_JOURNEY_DATA, param.toString());
            // Only a JSONObject result holding curTime makes a record; totalTime and minTime read
            // as 0 through optLong when they are absent.
            if (rst == null || !(rst.result instanceof JSONObject) || !((JSONObject) rst.result).has("curTime")) {
                return null;
            }
            JSONObject result = (JSONObject) rst.result;
            DistanceData data = new DistanceData();
            data.curTime = result.optLong("curTime");
            data.totalTime = result.optLong("totalTime");
            data.minTime = result.optLong("minTime");
            return data;
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    /**
     * 上传行程数据
     *
     * @param jsonArray [{uuid, bssid, time, duration, mileage, speed, collision}]
     */
    public void reportJourneyData(String jsonArray) {
        // post's return value is dropped, so a failed upload shows only in the log.
        post(ServerApiV1.REPORT_JOURNEY_DATA, jsonArray);
    }

    /**
     * @return 成功的应答，失败为 null
     */
    private ServerRst post(String url, String param) {
        try {
            HttpRequest req = HttpRequest.post(url);
            req.contentType("application/json");
            // session is static and shared by every JourneyDao; while it is null the request goes
            // without a cookie.
            if (session != null) {
                req.header("Cookie", session);
            }
            req.send(param);
            int code = req.code();
            String body = req.body();
            VLog.v(TAG, String.format("url:%s|rsp:%s", url, code));
            ServerRst rst = ServerRst.makeJson(code, body);
            if (rst.isSuccess()) {
                return rst;
            }
            // Non-success replies pass their raw body to ServerUtils.handleErrRsp; exceptions are
            // only logged, and both paths return null.
            ServerUtils.handleErrRsp(body);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }
}
