// Stand-in for the smart-home host SDK's PluginAIDLManager (the plug-in's channel to the host
// app). A plain host: each call answers at once through its callback; device deletes, renames,
// room changes and opened host pages succeed and are recorded in {@link #requests};
// getDeviceSsidAndPassword answers the settings dashcam.host.ssid / dashcam.host.password;
// getHmsCode answers an authorization code while the host account is signed in.
package com.huawei.smarthome.plugin.communicate;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginAIDLManager {

    private static final PluginAIDLManager INSTANCE = new PluginAIDLManager();

    /** Every request the host took, as "name:deviceId[:value]", in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Whether the user is signed in to the host account (getHmsCode fails otherwise). */
    public static volatile boolean signedIn = true;

    public static PluginAIDLManager getInstance() {
        return INSTANCE;
    }

    public void getDeviceSsidAndPassword(String accessId, String deviceId, Context ctx, IPluginAIDLResultCallback cb) {
        JSONObject json = new JSONObject();
        try {
            json.put("ssid", System.getProperty("dashcam.host.ssid", ""));
            json.put("password", System.getProperty("dashcam.host.password", ""));
        } catch (JSONException e) {
            cb.onFailure(-1, e.getMessage(), "");
            return;
        }
        cb.onSuccess(0, "", json.toString());
    }

    public void deleteDevice(String accessId, String deviceId, Context ctx, IPluginAIDLResultCallback cb) {
        requests.add("deleteDevice:" + deviceId);
        cb.onSuccess(0, "", "");
    }

    public void openHostView(String accessId, int pageId, String deviceId, Context ctx, IPluginAIDLResultCallback cb) {
        requests.add("openHostView:" + deviceId + ":" + pageId);
        cb.onSuccess(0, "", "");
    }

    public void setDeviceName(String accessId, String deviceId, String name, Context ctx, IPluginAIDLResultCallback cb) {
        requests.add("setDeviceName:" + deviceId + ":" + name);
        cb.onSuccess(0, "", "");
    }

    public void setDeviceRoomName(String accessId, String deviceId, String roomName, Context ctx, IPluginAIDLResultCallback cb) {
        requests.add("setDeviceRoomName:" + deviceId + ":" + roomName);
        cb.onSuccess(0, "", "");
    }

    /** The host's account authorization code for the plug-in's sub-app (code in msg and data). */
    public void getHmsCode(String accessId, String subAppId, String scope, Context ctx, IPluginAIDLResultCallback cb) {
        if (!signedIn) {
            cb.onFailure(-1, "not signed in", "");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        cb.onSuccess(0, code, code);
    }
}
