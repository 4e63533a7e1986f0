/*
 * Drives the plug-in's home screen, started by PluginWorld as the host would start it, and checks
 * its jobs end to end: the connection header, the Wi-Fi and reset prompts, the first-use password
 * change, pushed drive data, the album tiles, the fault tile, journey upload, firmware offers and
 * the menu tiles. setUp clears the static managers, home() starts MainActivity, and connected()
 * waits for the camera link. The tests then click views and wait on world.pump or idleUntil for
 * the asynchronous results. Camera traffic is read from world.camera.received and host calls from
 * PluginAIDLManager.requests. The shared home field lets tearDown destroy the screen before
 * world.stop.
 */
package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririrex.app.PluginWorld;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.devmgr.dao.JourneyDao;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.ui.service.ShakeHandsServicePluginMain;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.WifiModifyDialog;
import com.bumptech.glide.request.Request;
import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.PluginAIDLManager;
import com.huawei.smarthome.plugin.communicate.PluginDevice;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.camera.CameraStandIn;

/** The home screen's jobs, through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobsTest {
    /**
     * Preference keys built from the device id. home(false) writes both as false so that most
     * tests skip the first-use steps. The first-use test reads RESET_FLAG after cancel to check
     * that the password prompt will not come again.
     */
    private static final String RESET_FLAG = "first_into_plugin_reset_password" + PluginWorld.DEVICE_ID + "_tagboolean";
    private static final String PREVIEW_FLAG = "first_into_plugin" + PluginWorld.DEVICE_ID + "_tagboolean";

    /**
     * A fresh folder for each test; PluginWorld keeps its files under it, and the firmware test
     * builds the cloud's firmware tree there too.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PluginWorld world;
    /**
     * The screen home() last started. Helpers and tearDown read this field, while test methods
     * keep a local copy of the same object under the same name.
     */
    private Activity home;

    @Before
    public void setUp() {
        // each test starts the plug-in afresh, as the host does
        ReflectionHelpers.setStaticField(P2PManager.class, "mDefaultInstance", null);
        // Static fields outlive a single test in the same JVM, so the P2P singleton, its device
        // and the journey session are cleared before PluginWorld builds the next world.
        P2PManager.device = null;
        world = new PluginWorld(tmp.getRoot());
        JourneyDao.session = null;
        // A new PluginDevice and a false isOauthing reset the sign-in state. Clearing requests
        // means the assertions on host calls see only this test's calls.
        PluginOauthMgr.pluginDevice = new PluginDevice();
        PluginOauthMgr.getInstance().isOauthing = false;
        PluginAIDLManager.requests.clear();
    }

    @After
    public void tearDown() {
        // Tests that never start a screen leave home null, and a screen that is already destroyed
        // must not get performDestroy a second time.
        if (home != null && !home.isDestroyed()) {
            // the host closes the plug-in: the home screen leaves the managers it registered on
            ReflectionHelpers.callInstanceMethod(home, "performDestroy");
        }
        // Switches off the keep-alive service that the drive-info test starts, before the world is
        // stopped.
        ShakeHandsServicePluginMain.setEnable(false);
        world.stop();
    }

    /**
     * Before the link is up the header reads connecting and the spinner shows. After connected()
     * the spinner goes. The connect button stays hidden in both states.
     */
    @Test
    public void startConnectsShowingConnectingThenTheConnectedHeader() {
        Activity home = home(false);
        assertEquals(home.getString(R.string.connecting), text(home, R.id.connect_state_tv));
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar_connecting).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_connect).getVisibility());
        connected();
        assertEquals(home.getString(R.string.home_connect_state_connect), text(home, R.id.connect_state_tv));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar_connecting).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_connect).getVisibility());
    }

    @Test
    public void wifiOffShowsItsTipAndTheButtonConnectsOnceWifiIsOn() {
        // Wi-Fi is off and made unmodifiable, so the plug-in cannot switch it back on. The home
        // screen must then show the Wi-Fi tip and an unconnected header.
        WifiManager wifi = world.app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        Activity home = home(false);
        // popup(null) accepts any showing popup, since there was none before.
        View tip = popup(null);
        assertEquals(home.getString(R.string.wifi_enable_false_tips), text(tip, R.id.tv_content));
        assertEquals(home.getString(R.string.home_connect_state_unconnect), text(home, R.id.connect_state_tv));

        // Once Wi-Fi is modifiable and on again, the connect button starts a new attempt and the
        // header moves back to connecting.
        shadowOf(wifi).setWifiModifiable(true);
        wifi.setWifiEnabled(true);
        home.findViewById(R.id.tv_connect).performClick();
        assertEquals(home.getString(R.string.connecting), text(home, R.id.connect_state_tv));
        connected();
        assertEquals(home.getString(R.string.home_connect_state_connect), text(home, R.id.connect_state_tv));
    }

    @Test
    public void resetCameraOffersToDeleteTheDeviceThroughTheHost() {
        // With this system property set, the home screen opens on the reset prompt and sends
        // nothing to the camera. Confirming asks the host to delete the device and finishes the
        // screen.
        System.setProperty("dashcam.host.ssid", "HiCam-0001");
        Activity home = home(false);
        View tip = popup(null);
        assertEquals(home.getString(R.string.device_reset), text(tip, R.id.tv_content));
        assertTrue(world.camera.received.isEmpty());

        tip.findViewById(R.id.tv_confirm).performClick();
        assertTrue("deleted on the host", world.pump(() -> PluginAIDLManager.requests.contains("deleteDevice:" + PluginWorld.DEVICE_ID)));
        assertTrue("home closed", world.pump(home::isFinishing));
    }

    @Test
    public void connectTimeoutCodeShowsSsidAndPasswordAndOpensWifiSettings() {
        Activity home = home(false);
        Device device = P2PManager.device;
        // the camera's Wi-Fi never comes: P2PManager's join gives up with code 3
        assertTrue(idleUntil(() -> "DC_mini5_01".equals(device.ssid)));
        // The failure callback is called directly once the device's SSID is known. The dialog
        // formats connect_timeout_content with that SSID and the password 12345678.
        P2PManager.getInstance().connectFail(3);
        View dialog = popup(null);
        assertEquals(home.getString(R.string.connect_timeout), text(dialog, R.id.tv_title));
        assertEquals(home.getString(R.string.connect_timeout_content, "DC_mini5_01", "12345678"), text(dialog, R.id.tv_content));
        assertEquals(home.getString(R.string.home_connect_state_unconnect), text(home, R.id.connect_state_tv));

        dialog.findViewById(R.id.tv_confirm).performClick();
        // Confirm leaves for the system Wi-Fi settings. getNextStartedActivity takes that intent
        // out of the queue.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void firstConnectionAsksForANewWifiPasswordCancelOrConfirm() {
        // First-use run: RESET_FLAG is left as stored, so the password dialog appears as soon as
        // the link is up.
        Activity home = home(true);
        connected();
        WifiModifyDialog dialog = passwordDialog();
        // cancel: the prompt is not shown again and the connect goes on to the first live preview
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse((Boolean) VParams.getParam(RESET_FLAG, true));
        // After cancel, connecting goes on into the live player with adas_guide set to 1.
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(1, live.getIntExtra("adas_guide", 0));

        // again from More functions' "modify password" row
        home.findViewById(R.id.more_funtion).performClick();
        world.follow(home).findViewById(R.id.rl_modify_password).performClick();
        dialog = passwordDialog();
        EditText input = dialog.findViewById(R.id.et_wifi_name);
        TextView tip = dialog.findViewById(R.id.tv_modify_tips);
        // Seven characters, one short of the 8-to-32 range, so the tip shows and the camera
        // receives no API_ModifyAuthPwd.
        input.setText("abc1234");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(home.getString(R.string.please_input_8_32), tip.getText().toString());
        assertFalse(world.camera.received.contains("API_ModifyAuthPwd"));

        // Eight characters is the shortest accepted password. The camera gets API_ModifyAuthPwd
        // and then API_RebootWifi, and the new password ends up in the camera's baseInfo and on
        // the device.
        input.setText("abcd1234");
        dialog.findViewById(R.id.tv_confirm).performClick();
        // An effectively final copy so that the lambda below can read the dialog.
        WifiModifyDialog shown = dialog;
        assertTrue("closed after the reboot", world.pump(() -> !shown.isShowing()));
        List<String> sent = world.camera.received;
        assertTrue("password change, then Wi-Fi reboot",
                sent.contains("API_ModifyAuthPwd") && sent.lastIndexOf("API_RebootWifi") > sent.indexOf("API_ModifyAuthPwd"));
        assertEquals("abcd1234", world.camera.baseInfo.optString("password"));
        assertEquals("abcd1234", P2PManager.device.wifiPwd);
        assertEquals(home.getString(R.string.comm_msg_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPasswordChangeKeepsTheOldPassword() {
        // Only API_RebootWifi is overridden, and it refuses with status 500. The test then expects
        // the save-failed toast, the device's old password kept, and the dialog left open for
        // another try.
        world.camera.addCommand("API_RebootWifi", body -> {
            throw new CameraStandIn.Refused(500);
        });
        Activity home = home(true);
        connected();
        WifiModifyDialog dialog = passwordDialog();
        String old = P2PManager.device.wifiPwd;
        ((EditText) dialog.findViewById(R.id.et_wifi_name)).setText("abcd1234");
        dialog.findViewById(R.id.tv_confirm).performClick();
        String failed = home.getString(R.string.comm_msg_save_failed);
        assertTrue(world.pump(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(old, P2PManager.device.wifiPwd);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pushedDriveInfoShowsSpeedTimeAndDistance() throws Exception {
        Activity home = home(false);
        connected();
        // Queued on the camera, this message shows only after keepAlive has run the service that
        // fetches pushed messages. A duration of 600 is expected to show as 10, and mileage 12.5
        // as "12.5".
        world.camera.queueMail("MSG_DriveInfo", new JSONObject().put("averageSpeed", 60.0).put("duration", 600).put("mileage", 12.5));
        keepAlive();
        assertTrue(world.pump(() -> "12.5".equals(text(home, R.id.tv_drive_distance))));
        assertEquals("10", text(home, R.id.tv_drive_time));
        assertEquals(home.getString(R.string.title_curtime), text(home, R.id.tv_drive_date));
        View speed = home.findViewById(R.id.speed_view);
        assertEquals(View.VISIBLE, speed.getVisibility());
        // the gauge's arc: 60 of 120 km/h is half of its 240 degrees
        assertTrue(world.pump(() -> (Integer) ReflectionHelpers.getField(speed, "sweepAngle") == 120));
    }

    @Test
    public void albumTilesCountAndCoverDownloadedFilesAndOpenTheirPages() throws Exception {
        // The card holds two event videos with thumbnails, one snapshot photo, and one loop
        // recording with its thumbnail. That gives 2 urgent events, 1 snapshot and, after a manual
        // download, 1 playback.
        card("Event/G_20240105_083012_F.mp4", "Thumb/G_20240105_083012_F.jpg", "Event/G_20240106_083012_F.mp4",
                "Thumb/G_20240106_083012_F.jpg", "Event/S_20240105_090000_F.jpg", "Normal/N_20240105_100000_F.mp4",
                "Thumb/N_20240105_100000_F.jpg");
        Activity home = home(false);
        connected();
        // the events download by themselves; a loop recording as the playback page downloads it
        assertTrue(world.pump(() -> "2".equals(text(home, R.id.tv_urgent_event_number))
                && "1".equals(text(home, R.id.tv_snapshot_event_number))));
        AppLib lib = AppLib.getInstance();
        // The playback list is queried and its entries are downloaded by hand; only then does the
        // playback count read 1.
        lib.liveMgr.queryPlaybackList(P2PManager.device);
        assertTrue(world.pump(() -> !lib.liveMgr.getDevPlaybackList(P2PManager.device).isEmpty()));
        lib.localResMgr.downMgr.download(new ArrayList<>(lib.liveMgr.getDevPlaybackList(P2PManager.device)));
        assertTrue(world.pump(() -> "1".equals(text(home, R.id.tv_playback_number))));
        // The parking-snapshot count is empty until a photo is marked as a favourite.
        assertEquals("", text(home, R.id.tv_parking_snapshot_event_number));
        // a favourite, as the album marks it
        VImage snapshot = lib.localResMgr.imageDao.queryAllExistByType(1, VAlbum.getIdByDevice(P2PManager.device)).get(0);
        snapshot.setIsFave(true);
        lib.localResMgr.imageDao.update(snapshot);
        // After this notification the home screen recounts, and the favourite photo makes the
        // parking-snapshot count 1.
        lib.localResMgr.notifyMessage(197892, null);
        assertTrue(world.pump(() -> "1".equals(text(home, R.id.tv_parking_snapshot_event_number))));

        View more = home.findViewById(R.id.ll_playback_and_parking_snapshot_event);
        assertEquals(View.GONE, more.getVisibility());
        // iv_zhankai toggles the second row of tiles: the first click shows it and the second
        // click hides it again.
        home.findViewById(R.id.iv_zhankai).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        // each cover is the newest file's thumbnail, or the photo itself
        String[][] covers = {{"iv_urgent_event", "thumb", "G_20240106_083012_F.jpg"}, {"iv_snapshot_event", "album", "S_20240105_090000_F.jpg"},
                {"iv_playback", "thumb", "N_20240105_100000_F.jpg"}, {"iv_parking_snapshot_event", "album", "S_20240105_090000_F.jpg"}};
        // For each tile, the Glide request stored in the view's tag must complete. Its model path
        // must end with the folder (thumb or album), the device's album id and the expected file;
        // of the two event videos, the later-named one wins.
        for (String[] cover : covers) {
            View tile = home.findViewById(home.getResources().getIdentifier(cover[0], "id", home.getPackageName()));
            Request shown = (Request) tile.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            assertTrue(cover[0], world.pump(shown::isComplete));
            String model = ReflectionHelpers.getField(shown, "model");
            assertTrue(model, model.endsWith("/" + cover[1] + "/" + VAlbum.getIdByDevice(P2PManager.device) + "/" + cover[2]));
        }
        home.findViewById(R.id.iv_zhankai).performClick();
        assertEquals(View.GONE, more.getVisibility());

        // Each album tile opens the local album at its own page index: 0 urgent, 1 snapshot, 2
        // parking snapshot. The playback tile opens PlaybackActivity instead.
        assertEquals(0, opened(R.id.ll_urgent_event, LocalAlbumActivity.class).getIntExtra("local_album_activity_current_item", 0));
        assertEquals(1, opened(R.id.ll_snapshot_event, LocalAlbumActivity.class).getIntExtra("local_album_activity_current_item", 0));
        assertEquals(2, opened(R.id.ll_parking_snapshot_event, LocalAlbumActivity.class).getIntExtra("local_album_activity_current_item", 0));
        assertNotNull(opened(R.id.ll_playback, PlaybackActivity.class));
    }

    @Test
    public void lensFaultShowsTheFaultTileThatOpensItsReason() {
        // With lens status 1 the fault tile appears. The fault screen it opens receives
        // message_resion 2 and shows the sensor title.
        world.camera.params.put("cameralens_status", 1);
        Activity home = home(false);
        connected();
        assertTrue(world.pump(() -> home.findViewById(R.id.fault_layout).getVisibility() == View.VISIBLE));
        home.findViewById(R.id.fault_layout).performClick();
        Activity fault = world.follow(home);
        assertEquals(2, fault.getIntent().getIntExtra("message_resion", 0));
        assertEquals(fault.getString(R.string.fault_info_title_sensor), text(fault, R.id.fault_title));
    }

    @Test
    public void newerJourneysOfTheDriveDataAreReportedAfterSignIn() throws Exception {
        // The cloud journey uses the camera's MAC address as both uuid and bssid, and the reported
        // journeys must carry the same uuid.
        String mac = world.camera.baseInfo.getString("macaddr");
        // the cloud's last journey of this camera: started at 1700000000 s, 600 s long
        world.cloud.journeys.add(new JSONObject().put("uuid", mac).put("bssid", mac).put("time", 1700000000000L)
                .put("duration", 600).put("mileage", 5).put("speed", 30).put("collision", 0));
        new File(world.camera.sdDir, "Drive").mkdirs();
        // drive.txt holds one older journey, one with the same start as the cloud's, a line that
        // is not JSON, and two newer journeys. Only the two newer ones are added, so the list
        // grows from 1 to 3; the bad line does not stop the lines after it.
        Files.write(new File(world.camera.sdDir, "Drive/drive.txt").toPath(), (journey(1699990000L, false) + "\n"
                + journey(1700000000L, false) + "\nnot a journey\n" + journey(1700100000L, true) + "\n"
                + journey(1700200000L, false) + "\n").getBytes());
        home(false);
        connected();
        assertTrue("reported", world.pump(() -> world.cloud.journeys.size() == 3));
        JSONObject first = world.cloud.journeys.get(1);
        assertEquals(mac, first.getString("uuid"));
        // Seconds become milliseconds: 1700100000 s is sent as 1700100000000. The collision string
        // "true" is sent as 1, and the duration of 900 is passed through.
        assertEquals(1700100000000L, first.getLong("time"));
        assertEquals(1, first.getInt("collision"));
        assertEquals(900, first.getInt("duration"));
        assertEquals(1700200000000L, world.cloud.journeys.get(2).getLong("time"));
        assertEquals(0, world.cloud.journeys.get(2).getInt("collision"));
        // The stored marker is the cloud journey's start plus its 600 s, in milliseconds:
        // 1700000000000 + 600000 = 1700000600000.
        assertEquals(1700000600000L, (long) (Long) VParams.getParam("last_upload_jouney_data_taglong", 0L));
    }

    @Test
    public void newerFirmwareIsOfferedOncePerDeviceAndConfirmOpensTheUpdate() throws Exception {
        File dir = new File(tmp.getRoot(), "cloud/DC-mini5/v3.2.0.1");
        dir.mkdirs();
        Files.write(new File(dir, "fw.bin").toPath(), new byte[2048]);
        Files.write(new File(dir, "des.txt").toPath(), "Faster start".getBytes());
        Activity home = home(false);
        connected();
        View prompt = popup(null);
        assertEquals(home.getString(R.string.new_version, "v3.2.0.1"), text(prompt, R.id.tv_version));
        assertEquals("Faster start", text(prompt, R.id.tv_content));
        prompt.findViewById(R.id.tv_confirm).performClick();
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateDeviceActivity.class.getName(), update.getComponent().getClassName());
        // This extra marks the update screen as opened from the prompt's confirm.
        assertTrue(update.getBooleanExtra("is_click_main_bottom_confirm", false));

        // the next check (another connect) finds the same firmware: no second prompt
        PopupWindow shown = latestPopup();
        boolean[] offered = {false};
        // The observer only records that the second check has run, so the test knows the check
        // finished before it looks for a popup. It returns false.
        AppLib.getInstance().updateMgr.register(459009, (id, info) -> {
            offered[0] = true;
            return false;
        });
        // A second device notification makes the plug-in check again and find the same firmware.
        AppLib.getInstance().devMgr.notifyMessage(143412, P2PManager.device);
        assertTrue(world.pump(() -> offered[0]));
        // One more idle lets anything the check posted to the main thread run before the popups
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The same popup object, now hidden, means no second prompt was shown for this device.
        assertSame(shown, latestPopup());
        assertFalse(shown.isShowing());
    }

    @Test
    public void menuOpensSettingsAndTheCameraTilesNeedAConnection() {
        Activity home = home(false);
        // Before connecting, each camera tile only shows the connect tip and starts nothing.
        // popup(before) waits for a popup other than the earlier one, so each tile must show its
        // own.
        for (int tile : new int[]{R.id.preview_layout, R.id.more_funtion}) {
            PopupWindow before = latestPopup();
            home.findViewById(tile).performClick();
            assertEquals(home.getString(R.string.connect_device_tips), text(popup(before), R.id.tv_content));
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        connected();
        assertNotNull(opened(R.id.more_funtion, MoreFunctionActivity.class));
        assertTrue(opened(R.id.preview_layout, LivePlayerActivity.class).getBooleanExtra("is_from_live", false));
        // After connecting, the action_more menu item opens settings, which world.follow returns.
        shadowOf(home).clickMenuItem(R.id.action_more);
        assertEquals(SettingActivity.class, world.follow(home).getClass());
    }

    /** The home screen as the host starts it; without the first-use prompts unless firstUse. */
    private Activity home(boolean firstUse) {
        // With firstUse, the stored flags are left untouched, so whatever a test stored beforehand
        // decides which prompts appear.
        if (!firstUse) {
            VParams.putParam(RESET_FLAG, false);
            VParams.putParam(PREVIEW_FLAG, false);
        }
        // Stored in the field so that the helpers and tearDown reach the same screen the test
        // uses.
        home = world.startHome();
        assertEquals(MainActivity.class, home.getClass());
        return home;
    }

    private void connected() {
        String header = home.getString(R.string.home_connect_state_connect);
        // Waits for the device flag and the header text together, so that later assertions see a
        // screen that has already been redrawn.
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected && header.equals(text(home, R.id.connect_state_tv))));
    }

    private WifiModifyDialog passwordDialog() {
        // Dialogs open asynchronously, so this waits until the latest dialog is a showing
        // WifiModifyDialog, then checks its title.
        assertTrue(world.pump(() -> ShadowDialog.getLatestDialog() instanceof WifiModifyDialog && ShadowDialog.getLatestDialog().isShowing()));
        WifiModifyDialog dialog = (WifiModifyDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.title_device_reset_wifipwd), text(dialog.findViewById(R.id.tv_title)));
        return dialog;
    }

    /** The content of the bottom dialog shown after {@code before} (the camera's Wi-Fi is not joined meanwhile). */
    private View popup(PopupWindow before) {
        // Reference inequality with before lets a repeated call skip a popup that was already
        // seen. It waits through idleUntil rather than world.pump.
        assertTrue("bottom dialog", idleUntil(() -> latestPopup() != before && latestPopup() != null && latestPopup().isShowing()));
        return latestPopup().getContentView();
    }

    private PopupWindow latestPopup() {
        // Robolectric keeps the latest popup for the whole application, so popups from any screen
        // count.
        return shadowOf(world.app).getLatestPopupWindow();
    }

    /** Clicks the tile and returns the intent of the screen it started. */
    private Intent opened(int tile, Class<? extends Activity> expected) {
        home.findViewById(tile).performClick();
        // Each call consumes the next started intent, so consecutive clicks each see their own
        // screen.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper only (the camera's Wi-Fi is not joined) until done or 30 s. */
    private boolean idleUntil(BooleanSupplier done) {
        // A 30000 ms deadline with 20 ms sleeps allows about 1500 idle passes. The condition is
        // checked once more after the loop, so a result from the last pass still counts.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    /** The system starts the keep-alive service P2PManager started on connect; it fetches the pushed messages. */
    private void keepAlive() {
        Intent[] started = {null};
        assertTrue("keep-alive started", world.pump(() -> {
            Intent next;
            // Drains the started-service queue until the keep-alive intent appears, which drops
            // any other service's intent. The outer pump repeats this until the intent shows up.
            while (started[0] == null && (next = shadowOf(world.app).getNextStartedService()) != null) {
                if (ShakeHandsServicePluginMain.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        }));
        // Builds the service from that same intent and runs onCreate, then onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(ShakeHandsServicePluginMain.class, started[0]).create().startCommand(0, 1);
    }

    /** Files on the camera's SD card. */
    private void card(String... paths) throws Exception {
        for (String path : paths) {
            File file = new File(world.camera.sdDir, path);
            file.getParentFile().mkdirs();
            // Photos and thumbnails are written as real 64×48 RGB JPEGs so that image decoders can
            // read them. Videos are just text bytes.
            if (path.endsWith(".jpg")) {
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
            } else {
                Files.write(file.toPath(), ("bytes of " + path).getBytes());
            }
        }
    }

    private static String journey(long start, boolean collision) throws Exception {
        // Every journey lasts 900 s, with endStamp equal to start + 900, and collision is written
        // as the string "true" or "false".
        return new JSONObject().put("startStamp", start).put("endStamp", start + 900).put("duration", 900)
                .put("averageSpeed", 42.5).put("mileage", 10.5).put("collision", String.valueOf(collision)).toString();
    }

    /**
     * Three text overloads: by id on a screen, by id under a view, and the view itself cast to
     * TextView.
     */
    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
