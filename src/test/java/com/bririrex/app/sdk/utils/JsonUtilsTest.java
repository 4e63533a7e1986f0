/*
 * Checks JsonUtils' general-parameter helpers. A key query packs names into a keys array in order.
 * A reply of int_params and string_params entries, built with the same helpers a save body uses,
 * unpacks into one flat name-to-value object. String switch values map to ints through parallel
 * arrays, with an unknown value giving 0.
 */
package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void packsKeysAndUnpacksIntAndStringParams() throws Exception {
        // The keys array keeps the order of the names passed in.
        JSONObject query = new JSONObject(JsonUtils.packGeneralKey(new String[]{"speaker_turn", "mic_switch"}));
        JSONArray keys = query.getJSONArray("keys");
        assertEquals(2, keys.length());
        assertEquals("speaker_turn", keys.getString(0));
        assertEquals("mic_switch", keys.getString(1));

        // a reply built from the same entries a save body carries
        JSONObject reply = new JSONObject();
        reply.put("int_params", new JSONArray().put(JsonUtils.createIntGeneralObj("speaker_turn", 100)));
        reply.put("string_params", new JSONArray().put(JsonUtils.createStringGeneralObj("mic_switch", "on")));
        // Going through toString makes the unpack work on freshly parsed JSON; each entry of both
        // arrays becomes one top-level field, giving 2 fields here and 0 for an empty object.
        JSONObject flat = JsonUtils.unpackGeneralRes2Comm(new JSONObject(reply.toString()));

        assertEquals(100, flat.getInt("speaker_turn"));
        assertEquals("on", flat.getString("mic_switch"));
        assertEquals(2, flat.length());
        assertEquals(0, JsonUtils.unpackGeneralRes2Comm(new JSONObject()).length());
    }

    @Test
    public void unknownSwitchValueMapsToZero() throws Exception {
        // graphicQC indexes an array with this value, so an unknown one must stay in range
        JSONObject data = new JSONObject().put("image_quality", "ultra");
        // The value is looked up in the names array and the int at the same index is returned:
        // ultra is absent and gives 0, while low sits at index 2 and gives 2.
        assertEquals(0, JsonUtils.turnString2Int(data, "image_quality",
                new String[]{"high", "middle", "low"}, new int[]{0, 1, 2}));
        // put returns the same object, so data holds low for this call.
        assertEquals(2, JsonUtils.turnString2Int(data.put("image_quality", "low"), "image_quality",
                new String[]{"high", "middle", "low"}, new int[]{0, 1, 2}));
        // data has no mic_switch, so the result is false.
        assertFalse(JsonUtils.turn2Boolean(data, "mic_switch", "on"));
    }
}
