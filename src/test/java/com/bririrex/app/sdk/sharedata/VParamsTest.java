/*
 * Checks that VParams returns a stored boolean, int, long and string value under their keys after
 * the process's loaded preferences are dropped, so the values must come back from storage rather
 * than from memory; keys never set return the default the caller passes.
 */
package com.bririrex.app.sdk.sharedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VParamsTest {

    /** Drops the process's loaded preferences, as a new start of the app does. */
    private static void restart() throws Exception {
        // Nulling the static ContextImpl cache by reflection makes the next preferences access
        // load the file again.
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void keepsEachTypeAcrossARestart() throws Exception {
        // Before any put, the caller's default comes back: true for the boolean key and null for
        // the string key.
        assertEquals(true, VParams.getParam("first_into_plugin1_tagboolean", true));
        assertNull(VParams.getParam("device_id_tagstring", null));

        VParams.putParam("first_into_plugin1_tagboolean", false);
        VParams.putParam("device_message_resion1_tagint", 2);
        VParams.putParam("last_upload_jouney_data_taglong", 1700000000123L);
        VParams.putParam("device_id_tagstring", "dev-1");
        restart();

        assertEquals(false, VParams.getParam("first_into_plugin1_tagboolean", true));
        assertEquals(2, VParams.getParam("device_message_resion1_tagint", 0));
        assertEquals(1700000000123L, VParams.getParam("last_upload_jouney_data_taglong", 0L));
        assertEquals("dev-1", VParams.getParam("device_id_tagstring", null));
    }
}
