package com.bririrex.app.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's general parameters. A query body names the keys: {"keys":["k1","k2"]}. A save
 * body and a query reply carry the values in two arrays of {"key":k,"value":v} entries:
 * {"int_params":[{"key":"speaker_turn","value":100}],
 * "string_params":[{"key":"mic_switch","value":"on"}]}.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    public static String packGeneralKey(String[] keys) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (String key : keys) {
            array.put(key);
        }
        try {
            json.put("keys", array);
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return json.toString();
    }

    public static JSONObject createIntGeneralObj(String key, Integer value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("value", value);
        return obj;
    }

    public static JSONObject createStringGeneralObj(String key, String value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("value", value);
        return obj;
    }

    /**
     * Flattens a general-parameter reply to {key: value}; an int keeps its number, a string its
     * text.
     */
    public static JSONObject unpackGeneralRes2Comm(JSONObject res) {
        JSONObject out = new JSONObject();
        if (res == null) {
            return out;
        }
        try {
            for (String name : new String[]{"int_params", "string_params"}) {
                JSONArray array = res.optJSONArray(name);
                if (array == null) {
                    continue;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null && item.has("key")) {
                        out.put(item.getString("key"), item.opt("value"));
                    }
                }
            }
        } catch (JSONException e) {
            VLog.e(TAG, "", e);
        }
        return out;
    }

    /**
     * The value of key looked up in names gives the int at the same place in vals; a missing or
     * unknown value gives 0.
     */
    public static int turnString2Int(JSONObject json, String key, String[] names, int[] vals) {
        String value = json.optString(key);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(value)) {
                return vals[i];
            }
        }
        return 0;
    }

    /**
     * The value of key looked up in names gives the boolean at the same place in vals; a missing
     * or unknown value gives false.
     */
    public static boolean turnString2Boolean(JSONObject json, String key, String[] names, boolean[] vals) {
        String value = json.optString(key);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(value)) {
                return vals[i];
            }
        }
        return false;
    }

    public static boolean turn2Boolean(JSONObject json, String key, String trueVal) {
        return trueVal.equals(json.optString(key));
    }
}
