/*
 * Drives the camera settings screen and the live preview under Robolectric against the camera that
 * PluginWorld holds, checking both what the screens show and what reaches the camera's params,
 * baseInfo and received command list. Each test seeds the camera, opens the home screen with
 * startHome, follows clicks into the next screen, and then uses world.pump to wait until a
 * condition on the camera or on the views holds, since answers arrive off the main thread. Small
 * helpers wrap the gestures: click idles the main looper, popup returns the latest shown
 * PopupWindow, and chooseOnWheel opens a row's wheel, selects a position and confirms. Every
 * screen the test follows is kept in opened, so tearDown can destroy them before stopping the
 * world.
 */
package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.bririrex.app.PluginWorld;
import com.bririrex.app.WheelView;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.fennera.ddppluginmain.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.camera.CameraStandIn;

/** The camera settings screen (MoreFunctionActivity) and the live preview, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * A fresh folder per test becomes the world's root, so files written by one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Rebuilt in setUp for each test; home stays null until startHome runs.
     */
    private PluginWorld world;
    private Activity home;
    /** The screens this test opened: destroyed at the end, so none stays on the managers' buses. */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        // A new PluginWorld per test keeps camera values changed by one test out of the others.
        world = new PluginWorld(tmp.getRoot());
    }

    /** The home screen as the host opens it, once the camera is connected. */
    private void startHome() {
        // Tests that seed the camera before the home screen needs it, such as the ACC state, call
        // put before this.
        home = world.startHome();
        // Later clicks rely on P2PManager.device being connected, so the test stops here if the
        // link never comes up.
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected));
    }

    @After
    public void tearDown() {
        // Newest first, so a screen is destroyed before the screen that started it; the world is
        // stopped only after all of them.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).destroy();
        }
        world.stop();
    }

    @Test
    public void openingShowsTheQueriedValuesAndAFailedQueryCloses() {
        startHome();
        // Seeded after home is up but before the settings screen opens, because that screen reads
        // them from its query on opening; for example parking_power_mgr 2 is expected as "24
        // hours" and the two event times of 15 as "15 s before and after".
        put("gsensor_mode", 0, "image_quality", "low", "ai_algorithm_sensitivity", "off", "power_guard_value", "high",
                "parking_status", "normal", "parking_power_mgr", 2, "event_before_time", 15, "event_after_time", 15,
                "osd_switch", "off", "mic_switch", "off", "speaker_turn", 0, "autoStaticShutdown", "on");
        Activity more = openMore();
        // Only this first check waits, since the query answer arrives in the background; once it
        // has, the remaining views are already filled and are read directly.
        assertTrue(world.pump(() -> text(more, R.id.tv_record_resolution).equals("Low")));
        assertEquals("Off", text(more, R.id.tv_collsion_sensity));
        assertEquals("Off", text(more, R.id.tv_adas_driver_Intelligent_auxiliary));
        assertEquals("High", text(more, R.id.tv_battery_protect_value));
        assertEquals("Normal", text(more, R.id.record_mode));
        assertEquals("24 hours", text(more, R.id.tv_record_duration_value));
        assertEquals("15 s before and after", text(more, R.id.tv_video_relate_value));
        assertFalse(checked(more, R.id.sbtn_time_watermark));
        assertFalse(checked(more, R.id.micro_img));
        assertFalse(checked(more, R.id.switch_sound));
        assertTrue(checked(more, R.id.auto_powr_switch));
        assertTrue(text(more, R.id.tv_device_storage_info_value).contains("29.56GB"));

        // an answer without the parking duration opens the screen all the same
        world.camera.params.remove("parking_power_mgr");
        // A second screen is opened so it runs its own query against the changed values.
        Activity noDuration = openMore();
        assertTrue(world.pump(() -> noDuration.findViewById(R.id.rl_record_select).getVisibility() == View.GONE));

        // Replacing the query handler with one that refuses with 500 makes every later query fail.
        world.camera.addCommand("API_GeneralQuery", body -> {
            throw new CameraStandIn.Refused(500);
        });
        Activity again = openMore();
        assertTrue("a failed query closes the screen", world.pump(again::isFinishing));
    }

    @Test
    public void switchesAndWheelsSaveToTheCamera() {
        startHome();
        Activity more = openMore();
        // Clicking the checked watermark switch sends osd_switch "off"; settle lets the answer
        // return before the switch and the cached videoOsd of 0 are read.
        click(more, R.id.sbtn_time_watermark);
        assertTrue(world.pump(() -> "off".equals(world.camera.params.get("osd_switch"))));
        settle();
        assertFalse(checked(more, R.id.sbtn_time_watermark));
        assertEquals(0, P2PManager.device.params.videoOsd);

        // auto power-off: on is saved at once, off only after its confirm
        click(more, R.id.auto_powr_switch);
        assertTrue(world.pump(() -> "on".equals(world.camera.params.get("autoStaticShutdown"))));
        settle();
        click(more, R.id.auto_powr_switch);
        // Dismissing the popup without its confirm must leave both the switch and the camera's
        // value on.
        popup().dismiss();
        settle();
        assertTrue("closing the confirm by a touch outside keeps it on", checked(more, R.id.auto_powr_switch));
        assertEquals("on", world.camera.params.get("autoStaticShutdown"));
        click(more, R.id.auto_powr_switch);
        PopupWindow confirm = popup();
        assertEquals("off not sent before the confirm", "on", world.camera.params.get("autoStaticShutdown"));
        confirm.getContentView().findViewById(R.id.tv_confirm).performClick();
        assertTrue(world.pump(() -> "off".equals(world.camera.params.get("autoStaticShutdown"))));

        // the wheels: resolution, and the collision sensitivity whose scale runs backwards
        chooseOnWheel(more, R.id.rl_record_resolution, 2);
        assertTrue(world.pump(() -> "low".equals(world.camera.params.get("image_quality"))));
        assertTrue(world.pump(() -> text(more, R.id.tv_record_resolution).equals("Low")));
        // Position 0 on this wheel saves gsensor_mode 3 and shows "High", the reverse order of the
        // other wheels.
        chooseOnWheel(more, R.id.rl_collision_adjust, 0);
        assertTrue(world.pump(() -> Integer.valueOf(3).equals(world.camera.params.get("gsensor_mode"))));
        assertTrue(world.pump(() -> text(more, R.id.tv_collsion_sensity).equals("High")));
        chooseOnWheel(more, R.id.rl_battery_protect, 0);
        assertTrue(world.pump(() -> "high".equals(world.camera.params.get("power_guard_value"))));
        chooseOnWheel(more, R.id.rl_adas_driver_Intelligent_auxiliary, 0);
        assertTrue(world.pump(() -> "high".equals(world.camera.params.get("ai_algorithm_sensitivity"))));
        // Position 1 saves 5 seconds to both event_after_time and event_before_time, because one
        // wheel sets the pair.
        chooseOnWheel(more, R.id.rl_video_relate, 1);
        assertTrue(world.pump(() -> Integer.valueOf(5).equals(world.camera.params.get("event_after_time"))));
        assertEquals(5, world.camera.params.get("event_before_time"));

        // parking mode and duration (the camera reports ACC connected)
        chooseOnWheel(more, R.id.rl_record_mode, 1);
        assertTrue(world.pump(() -> "normal".equals(world.camera.params.get("parking_status"))));
        settle();
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_record_select).getVisibility());
        // With ACC connected, position 4 saves parking_power_mgr 4; compare the non-ACC scale
        // below, where the same position saves 5.
        chooseOnWheel(more, R.id.rl_record_select, 4);
        assertTrue(world.pump(() -> Integer.valueOf(4).equals(world.camera.params.get("parking_power_mgr"))));
        assertTrue(world.pump(() -> text(more, R.id.tv_record_duration_value).equals("Until the battery is low")));
        // Position 2 selects hibernate, after which the duration row is hidden.
        chooseOnWheel(more, R.id.rl_record_mode, 2);
        assertTrue(world.pump(() -> "hibernate".equals(world.camera.params.get("parking_status"))));
        settle();
        assertEquals("sleep mode has no duration", View.GONE, more.findViewById(R.id.rl_record_select).getVisibility());
    }

    @Test
    public void parkingDurationWithoutAccUsesItsOwnScale() {
        // connetc_acc_status is routed to baseInfo by put and is set before startHome so the
        // connection reads it; parking_power_mgr 1 shows "10 minutes" on this scale, and the row
        // takes the non-ACC title.
        put("connetc_acc_status", "off", "parking_status", "normal", "parking_power_mgr", 1);
        startHome();
        Activity more = openMore();
        assertTrue(world.pump(() -> text(more, R.id.tv_record_duration_value).equals("10 minutes")));
        assertEquals(more.getString(R.string.title_setting_record_duration_select_not_acc), text(more, R.id.tv_record_duration));
        // the last choice is the camera's value 5 when a parking mode is set
        chooseOnWheel(more, R.id.rl_record_select, 4);
        assertTrue(world.pump(() -> Integer.valueOf(5).equals(world.camera.params.get("parking_power_mgr"))));
        assertTrue(world.pump(() -> text(more, R.id.tv_record_duration_value).equals("Until the battery is low")));
        settle();
        // The save count is taken after settle, so the save from the previous choice is already
        // included.
        int saves = count("API_GeneralSave");
        click(more, R.id.rl_record_select);
        View content = popup().getContentView();
        // Reopening the wheel maps the camera's 5 back to index 4 rather than to a fifth position.
        assertEquals("5 shows at the last place", 4, ((WheelView) content.findViewById(R.id.wheel_view)).getSelectedIndex());
        content.findViewById(R.id.tv_confirm).performClick();
        settle();
        assertEquals("the same choice is not sent again", saves, count("API_GeneralSave"));
    }

    @Test
    public void aRefusedSaveRestoresTheControlAndTheMicrophoneNeedsTheSdCard() {
        // Set straight into params because no other value needs seeding.
        world.camera.params.put("mic_switch", "off");
        startHome();
        Activity more = openMore();
        assertTrue(world.pump(() -> !checked(more, R.id.micro_img)));
        // the camera reports its card gone: the microphone is not switched on
        world.camera.queueMail("MSG_MMCWarning", json("error", 2));
        // Fetching mail delivers the queued warning before the click, so the screen already knows
        // the card state.
        assertEquals(0, RemoteOptor.fetchMail(P2PManager.device));
        click(more, R.id.micro_img);
        settle();
        assertEquals(more.getString(R.string.fault_info_title_sdcard), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(more, R.id.micro_img));
        assertEquals("off", world.camera.params.get("mic_switch"));

        ShadowToast.reset();
        int saves = count("API_GeneralSave");
        // From here every save is refused with 500; the handler stays in place for the rest of the
        // test.
        world.camera.addCommand("API_GeneralSave", body -> {
            throw new CameraStandIn.Refused(500);
        });
        click(more, R.id.switch_sound);
        assertTrue(world.pump(() -> more.getString(R.string.comm_msg_save_failed).equals(ShadowToast.getTextOfLatestToast())));
        settle();
        assertTrue("the switch is back on", checked(more, R.id.switch_sound));
        // Exactly one more save: putting the switch back after the refusal must not send a save of
        // its own.
        assertEquals("the refusal is not answered with another save", saves + 1, count("API_GeneralSave"));
        // The camera still holds its earlier speaker value, because the refused save changed
        // nothing.
        assertEquals(100, world.camera.params.get("speaker_turn"));

        ShadowToast.reset();
        // Still refused by the same handler, so the label goes back to "Low" and the cached
        // sensitivity stays 1.
        chooseOnWheel(more, R.id.rl_adas_driver_Intelligent_auxiliary, 0);
        assertTrue(world.pump(() -> more.getString(R.string.comm_msg_save_failed).equals(ShadowToast.getTextOfLatestToast())));
        settle();
        assertEquals("Low", text(more, R.id.tv_adas_driver_Intelligent_auxiliary));
        assertEquals(1, P2PManager.device.params.aiAlgorithmSensitivity);
    }

    @Test
    public void formatShowsTheCameraResult() {
        startHome();
        Activity more = openMore();
        // no card: the camera refuses the command
        world.camera.baseInfo.remove("sdcapacity");
        format(more);
        assertTrue(world.pump(() -> more.getString(R.string.storage_msg_dev_sdcard_format_fail).equals(ShadowToast.getTextOfLatestToast())));

        // accepted, then the camera reports a failed format
        ShadowToast.reset();
        // put routes sdcapacity to baseInfo, so the card is back for the next attempt.
        put("sdcapacity", 31000000);
        // The command itself succeeds with an empty answer; the outcome arrives only as mail with
        // error 6, which the screen shows once fetchMail delivers it, so no toast exists before
        // that.
        world.camera.addCommand("API_FormatSdcard", body -> {
            world.camera.queueMail("MSG_MMCWarning", json("error", 6));
            return new JSONObject();
        });
        format(more);
        assertTrue(world.pump(() -> world.camera.received.contains("API_FormatSdcard")));
        settle();
        assertEquals("the result comes with the camera's message", null, ShadowToast.getTextOfLatestToast());
        assertEquals(0, RemoteOptor.fetchMail(P2PManager.device));
        assertTrue(world.pump(() -> more.getString(R.string.storage_msg_dev_sdcard_format_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(more.isFinishing());

        // formatted: success, the link resets and the screen closes
        world.camera.addCommand("API_FormatSdcard", body -> {
            world.camera.queueMail("MSG_MMCWarning", json("error", 5));
            return new JSONObject();
        });
        format(more);
        assertTrue(world.pump(() -> P2PManager.device.resStatis.isSDcardFormating));
        // An array so the anonymous listener can set a value that the test reads afterwards.
        boolean[] dropped = {false};
        // Registered before fetchMail delivers the result, so the disconnect caused by the reset
        // is seen.
        DeviceConnectStateUtil.getInstance().registerDeviceStateListener(new IDeviceStateListener() {
            @Override
            public void connected(Device device) {
            }

            @Override
            public void disconnected(Device device) {
                dropped[0] = true;
            }
        });
        assertEquals(0, RemoteOptor.fetchMail(P2PManager.device));
        assertTrue(world.pump(() -> more.getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok_emmc).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue("the link resets", dropped[0]);
        assertTrue(world.pump(more::isFinishing));
    }

    @Test
    public void wifiRowsReachTheCameraAndModifyPasswordHandsOverToHome() {
        startHome();
        Activity more = openMore();
        click(more, R.id.rl_wifi);
        // Dialogs are found by their tag; the name dialog uses "general_no_button_dlg".
        VDialog nameDlg = VDialog.getDialog("general_no_button_dlg");
        ((EditText) nameDlg.findViewById(R.id.et_wifi_name)).setText("MyCar_Cam");
        nameDlg.findViewById(R.id.tv_confirm).performClick();
        // Both the camera's baseInfo and the cached device ssid must carry the new name.
        assertTrue(world.pump(() -> "MyCar_Cam".equals(world.camera.baseInfo.optString("ssid"))));
        assertTrue(world.pump(() -> more.getString(R.string.comm_msg_save_success).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("MyCar_Cam", P2PManager.device.ssid);

        ShadowToast.reset();
        click(more, R.id.rl_wifi_psw);
        VDialog pswDlg = VDialog.getDialog("waiting_cancel_dlg");
        ((EditText) pswDlg.findViewById(R.id.et_wifi_psw)).setText("newpass88");
        ((EditText) pswDlg.findViewById(R.id.et_wifi_psw_2)).setText("newpass88");
        pswDlg.findViewById(R.id.tv_confirm).performClick();
        assertTrue(world.pump(() -> "newpass88".equals(world.camera.baseInfo.optString("password"))));
        assertTrue(world.pump(() -> more.getString(R.string.comm_msg_save_success).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(pswDlg.isShowing());
        assertEquals("newpass88", P2PManager.device.wifiPwd);

        // Home's dialog reuses this tag, so the dialog seen before the click is kept to prove a
        // new one is shown.
        VDialog before = VDialog.getDialog("general_no_button_dlg");
        click(more, R.id.rl_modify_password);
        // The row finishes the settings screen at once, without waiting for a camera answer.
        assertTrue(more.isFinishing());
        VDialog homeDlg = VDialog.getDialog("general_no_button_dlg");
        assertNotNull(homeDlg);
        assertNotSame(before, homeDlg);
        assertTrue(homeDlg.isShowing());
    }

    @Test
    public void liveScreenPlaysTheCameraStreamWithItsGuide() throws Exception {
        // Written before startHome so the file exists in the camera's card when the home screen
        // first connects.
        File recording = new File(world.camera.sdDir, "Normal/N_20240105_083012_F.mp4");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        startHome();

        // from the home tile: the first preview brings the first guide
        home.findViewById(R.id.preview_layout).performClick();
        // The controller is kept so the test can pause, stop and destroy this screen itself.
        ActivityController<?> live = followController(home);
        Activity screen = live.get();
        assertEquals(LivePlayerActivity.class, screen.getClass());
        TextView guide = screen.findViewById(R.id.tv_adas_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(screen.getString(R.string.adas_guide_first_preview), guide.getText().toString());
        String uri = shadowOf((VideoView) screen.findViewById(R.id.live_video_view)).getVideoURIString();
        // The video view plays the device base URL with "/live", and a plain HTTP request to it
        // answers 200.
        assertEquals(RemoteOptor.getDeviceBaseUrl(P2PManager.device) + "/live", uri);
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        // preview_status goes to 1 while the stream plays and back to 0 once the screen is
        // stopped.
        assertTrue(world.pump(() -> Integer.valueOf(1).equals(world.camera.params.get("preview_status"))));
        live.pause().stop();
        assertTrue(world.pump(() -> Integer.valueOf(0).equals(world.camera.params.get("preview_status"))));
        live.destroy();
        // Removed after its own destroy so tearDown does not destroy it again.
        opened.remove(live);

        // the next preview has no guide
        home.findViewById(R.id.preview_layout).performClick();
        Activity plain = follow(home);
        assertEquals(View.GONE, plain.findViewById(R.id.tv_adas_guide).getVisibility());

        // from the ADAS reset row: the calibration guide
        Activity more = openMore();
        click(more, R.id.rl_adas_effect_of_reset);
        // The reset row finishes the settings screen and starts the live screen with the reset
        // guide.
        assertTrue(more.isFinishing());
        Activity adas = follow(more);
        assertEquals(LivePlayerActivity.class, adas.getClass());
        assertEquals(adas.getString(R.string.adas_guide_reset), ((TextView) adas.findViewById(R.id.tv_adas_guide)).getText().toString());
    }

    /**
     * Requires startHome to have run, since it clicks the more_funtion tile on home.
     */
    private Activity openMore() {
        click(home, R.id.more_funtion);
        Activity more = follow(home);
        assertEquals(MoreFunctionActivity.class, more.getClass());
        return more;
    }

    /** Starts the screen {@code from} started with PluginWorld.follow, keeping its controller. */
    private ActivityController<?> followController(Activity from) {
        // world.follow must find a screen started by from; the newest controller in world.screens
        // is taken as that screen and recorded for tearDown.
        assertNotNull(world.follow(from));
        ActivityController<?> c = world.screens.get(world.screens.size() - 1);
        opened.add(c);
        return c;
    }

    private Activity follow(Activity from) {
        return followController(from).get();
    }

    /**
     * The storage row opens a confirm popup; confirming is what sends the format command.
     */
    private void format(Activity more) {
        click(more, R.id.rl_device_storage_info);
        popup().getContentView().findViewById(R.id.tv_confirm).performClick();
    }

    /**
     * The position indexes the wheel's list, whose order differs per row; the camera value sent
     * for it is decided by the screen.
     */
    private void chooseOnWheel(Activity more, int row, int position) {
        click(more, row);
        View content = popup().getContentView();
        ((WheelView) content.findViewById(R.id.wheel_view)).setSeletion(position);
        content.findViewById(R.id.tv_confirm).performClick();
    }

    private PopupWindow popup() {
        // Idling first shows a popup that the click posted to the main looper; without a showing
        // popup the test fails here.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(world.app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return popup;
    }

    private void click(Activity a, int id) {
        // Idling runs only main-thread work; answers from the camera still need pump or settle.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background answer reach the screen. */
    private void settle() {
        // Pumps for at least 600 ms on the wall clock, for checks that something did not change or
        // did not happen, which no condition could wait for.
        long end = System.currentTimeMillis() + 600;
        world.pump(() -> System.currentTimeMillis() > end);
    }

    private int count(String cmd) {
        // Locks the list while counting, so a command recorded at the same time does not disturb
        // the count.
        synchronized (world.camera.received) {
            return Collections.frequency(world.camera.received, cmd);
        }
    }

    /**
     * Reads key, value pairs; sdcapacity and connetc_acc_status go to baseInfo and every other key
     * to params, and an odd count of arguments fails on the missing value.
     */
    private void put(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            if ("sdcapacity".equals(kv[i]) || "connetc_acc_status".equals(kv[i])) {
                try {
                    world.camera.baseInfo.put((String) kv[i], kv[i + 1]);
                } catch (Exception e) {
                    // JSONObject.put throws a checked JSONException, which is turned into a test
                    // failure here.
                    throw new AssertionError(e);
                }
            } else {
                world.camera.params.put((String) kv[i], kv[i + 1]);
            }
        }
    }

    /**
     * Builds a one-key body, as used for the queued MSG_MMCWarning mail.
     */
    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads switches and toggle images alike, since both are CompoundButtons.
     */
    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }
}
