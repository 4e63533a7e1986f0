package com.bririrex.app.sdk.bz.devmgr.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last state the camera reported of its modules (eth, wifi, gps, gsensor, 4G...), kept as
 * the JSON it came in.
 */
public class ModuleState {
    public JSONObject state = new JSONObject();

    public void updateState(String json) {
        try {
            state = new JSONObject(json);
        } catch (JSONException e) {
            state = new JSONObject();
        }
    }
}
