/*
 * Drives the firmware update screen end to end under Robolectric. Each test puts a firmware
 * package in the temporary cloud folder and starts the home screen through PluginWorld. It then
 * confirms the newer-firmware prompt and builds UpdateDeviceActivity from the intent the home
 * screen started. Downloads and transfers finish off the main thread and post back, so the helpers
 * pump or step the main looper until a condition holds. Every controller and observer goes into
 * opened, which tearDown walks before it destroys the update manager and stops the world, and
 * setUp clears P2PManager's statics, so no test inherits another's state.
 */
package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririrex.app.PluginWorld;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.update.service.UpdateService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.ui.util.NoDoubleClickListener;
import com.bririrex.app.ui.service.ShakeHandsServicePluginMain;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.UpdateLoadingView;
import com.fennera.ddppluginmain.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.cloud.CloudStandIn;

/** The firmware update screen, from the home prompt, against the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDeviceTest {
    /**
     * The version every prompt and screen assertion expects; firmware(NEW, ...) places it in the
     * cloud so the home screen offers it.
     */
    private static final String NEW = "3.2.0.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PluginWorld world;
    /**
     * tearDown casts anything that is not an ActivityController to IMsgObserver, so only
     * controllers and observers (the home activity included) may be added; controllers go to the
     * front so screens close before the home screen leaves.
     */
    private final List<Object> opened = new ArrayList<>();
    /**
     * Written by the observer callback and read by a pump condition on the test thread, hence
     * volatile.
     */
    private volatile boolean checked;
    /**
     * Registered in home() for message 459011; aCurrentCameraShowsTheLatestToastAndNoButton waits
     * on it before building the screen.
     */
    private final IMsgObserver checks = (id, data) -> checked = true;

    @Before
    public void setUp() {
        // each test starts the plug-in afresh, as the host does
        ReflectionHelpers.setStaticField(P2PManager.class, "mDefaultInstance", null);
        P2PManager.device = null;
        world = new PluginWorld(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // Controllers come first in the list, so every screen is paused, stopped and destroyed
        // before the home screen and the check observer are unregistered.
        for (Object o : opened) {
            if (o instanceof ActivityController) {
                ((ActivityController<?>) o).pause().stop().destroy();
            } else {
                // the home screen (started by PluginWorld) and the check observer leave the message bus
                updateMgr().unRegister((IMsgObserver) o);
            }
        }
        // this test's application ends: its update manager leaves the message bus
        updateMgr().destroy();
        // A static switch, turned off here so a keep-alive service started by keepAlive does not
        // carry over to the next test.
        ShakeHandsServicePluginMain.setEnable(false);
        world.stop();
    }

    @Test
    public void theHomePromptLeadsToTheCameraRunningTheNewFirmware() throws Exception {
        // 600 * 1024 = 614400 random bytes; the flow-tips text below must show
        // FileUtils.showFileSize of exactly this length.
        File bin = firmware(NEW, 600 * 1024);
        Activity home = home(true);
        View prompt = prompt();
        // background download is on for the camera (as the app sets it): the package comes meanwhile
        assertTrue(world.pump(() -> updateMgr().isUpdateFwCorrect(updateMgr().getUpdateInfo(), 1)));
        prompt.findViewById(R.id.tv_confirm).performClick();
        UpdateDeviceActivity screen = open(home).get();
        assertEquals(screen.getString(R.string.new_version, NEW), text(screen, R.id.tv_new_version));
        assertEquals(screen.getString(R.string.update_device_flow_tips, FileUtils.showFileSize(bin.length())),
                text(screen, R.id.tv_update_device_flow_tips));
        assertEquals("Faster start", text(screen, R.id.tv_new_version_des));
        UpdateLoadingView button = screen.findViewById(R.id.ulv);
        assertEquals(2, button.getState());

        button.performClick();
        // Indexed by button state 0 to 4; step marks the state after every main-looper task, so a
        // state held only between two checks still registers.
        boolean[] seen = new boolean[5];
        // Stepping one task at a time, rather than pumping, is what lets the short-lived state 3
        // be caught.
        assertTrue(step(button, 4, seen));
        assertTrue("transfer progress shown", seen[3]);
        // The copy in the camera's SD folder must equal the cloud package, compared by MD5.
        assertEquals(CloudStandIn.md5(bin), CloudStandIn.md5(new File(world.camera.sdDir, bin.getName())));
        View countdown = popup();
        assertEquals(screen.getString(R.string.waiting_discover_install_info), text(countdown, R.id.tv_title));
        assertEquals(screen.getString(R.string.waiting_reboot_device, 6), text(countdown, R.id.tv_dismiss));

        // After the button hides, the version is asked of the camera itself over RemoteOptor, so
        // the result rests on the camera's reply and not only on the screen's text.
        assertTrue(world.pump(() -> button.getVisibility() == View.GONE));
        JsonRspMsg info = (JsonRspMsg) RemoteOptor.synSendCtrlCmd(P2PManager.device, AbsApi.DEV_GET_BASE_INFO, null);
        assertEquals(NEW, info.jsonRstData.getString("version"));
        assertEquals(screen.getString(R.string.new_version, NEW), text(screen, R.id.tv_new_version));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_update_device_flow_tips).getVisibility());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.is_the_latest)));
    }

    @Test
    public void leavingDuringTheDownloadAsksFirstAndStopsIt() throws Exception {
        // 8 << 20 = 8388608 bytes, enough that the back press lands while the download is still
        // running.
        File bin = firmware(NEW, 8 << 20);
        // a slow network: the 8 MB take about 2.5 s
        world.cloud.firmwareChunkDelayMs = 20;
        Activity home = home(false);
        prompt().findViewById(R.id.tv_confirm).performClick();
        ActivityController<UpdateDeviceActivity> controller = open(home);
        UpdateDeviceActivity screen = controller.get();
        UpdateLoadingView button = screen.findViewById(R.id.ulv);
        // without background download the screen starts the download itself
        assertTrue(step(button, 1, new boolean[5]));

        screen.onBackPressed();
        // The first back press only asks; the screen stays open until the dialog is confirmed.
        assertFalse(screen.isFinishing());
        View ask = popup();
        assertEquals(screen.getString(R.string.update_device_on_backpress_tips), text(ask, R.id.tv_content));
        ask.findViewById(R.id.tv_confirm).performClick();
        assertTrue(screen.isFinishing());
        // Taken out of opened because it is destroyed here; otherwise tearDown would pause a
        // destroyed controller again.
        opened.remove(controller);
        controller.pause().stop().destroy();
        // Gives a still-running download 1.5 s to grow; a local package shorter than the cloud
        // file afterwards shows the download was stopped, not just hidden.
        Thread.sleep(1500);
        File pkg = new File(updateMgr().getUpdateInfo().localFilePath);
        assertTrue("download stopped", pkg.length() < bin.length());
    }

    @Test
    public void aTransferWhileTheCameraIsDisconnectedShowsTheErrorDialog() throws Exception {
        firmware(NEW, 600 * 1024);
        Activity home = home(true);
        View prompt = prompt();
        assertTrue(world.pump(() -> updateMgr().isUpdateFwCorrect(updateMgr().getUpdateInfo(), 1)));
        prompt.findViewById(R.id.tv_confirm).performClick();
        UpdateDeviceActivity screen = open(home).get();
        // Started while the camera is still up, since the keep-alive service is what notices the
        // loss and clears isConnected.
        keepAlive();
        world.camera.stop();
        assertTrue(world.pump(() -> !P2PManager.device.isConnected));

        UpdateLoadingView button = screen.findViewById(R.id.ulv);
        button.performClick();
        // The disconnected tap shows a Dialog at once, so no pumping is needed before reading the
        // latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.upload_device_update_package_error_isconnect_false_ap_tips),
                text(dialog.getWindow().getDecorView(), R.id.tv_content));
        // The button stays in state 2 and the camera never received API_CheckMd5, so no transfer
        // began.
        assertEquals(2, button.getState());
        assertFalse(world.camera.received.contains("API_CheckMd5"));
    }

    @Test
    public void aFailedDownloadShowsItsDialogAndARetryGoesOnToTheTransfer() throws Exception {
        File bin = firmware(NEW, 600 * 1024);
        Activity home = home(false);
        View prompt = prompt();
        // Moving the package away after the prompt appeared makes the screen's own download fail,
        // background download being off here.
        File away = new File(tmp.getRoot(), "away.bin");
        assertTrue(bin.renameTo(away));
        prompt.findViewById(R.id.tv_confirm).performClick();
        UpdateDeviceActivity screen = open(home).get();
        UpdateLoadingView button = screen.findViewById(R.id.ulv);
        assertTrue(world.pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(screen.getString(R.string.update_device_download_error_tips), text(dialog, R.id.tv_content));
        // State 0 follows the failed download.
        assertEquals(0, button.getState());
        dialog.findViewById(R.id.tv_dismiss).performClick();

        // the file is back on the cloud; the user taps once the double-click window has passed
        assertTrue(away.renameTo(bin));
        // A tap within NoDoubleClickListener.MIN_CLICK_DELAY_TIME of the dismiss click would be
        // dropped; waiting 100 ms past it makes the retry count.
        Thread.sleep(NoDoubleClickListener.MIN_CLICK_DELAY_TIME + 100);
        button.performClick();
        // the download finishes well within 2 s of that tap, and the screen goes on to the transfer
        assertTrue(world.pump(() -> button.getState() == 4));
        assertEquals(CloudStandIn.md5(bin), CloudStandIn.md5(new File(world.camera.sdDir, bin.getName())));
    }

    @Test
    public void aCurrentCameraShowsTheLatestToastAndNoButton() throws Exception {
        String running = world.camera.baseInfo.getString("version");
        // substring(1) drops the first character of the camera's reported version, so the cloud
        // holds the running version and nothing newer.
        firmware(running.substring(1), 1024);
        Activity home = home(true);
        // Waits for message 459011 so the update check is done before the screen is built.
        assertTrue(world.pump(() -> checked));
        // Built straight from a plain intent, not the home screen's, so
        // IS_CLICK_MAIN_BOTTOM_CONFIRM is absent.
        ActivityController<UpdateDeviceActivity> controller = Robolectric.buildActivity(UpdateDeviceActivity.class,
                new Intent(home, UpdateDeviceActivity.class)).setup();
        opened.add(0, controller);
        UpdateDeviceActivity screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.ulv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_update_device_flow_tips).getVisibility());
        assertEquals(screen.getString(R.string.new_version, running), text(screen, R.id.tv_new_version));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.is_the_latest)));
    }

    /** puts a firmware of that version for the camera's model in the cloud's folder */
    private File firmware(String version, int size) throws Exception {
        // The path is cloud/<camera model>/<version>/ under the temporary root, so the model must
        // come from the camera's base info.
        File dir = new File(tmp.getRoot(), "cloud/" + world.camera.baseInfo.getString("model") + "/" + version);
        dir.mkdirs();
        byte[] bytes = new byte[size];
        // Random contents mean an MD5 match cannot come from a package left over by another test.
        new Random().nextBytes(bytes);
        File bin = new File(dir, "fw_" + version + ".bin");
        Files.write(bin.toPath(), bytes);
        // des.txt carries the note the screen shows in tv_new_version_des.
        Files.write(new File(dir, "des.txt").toPath(), "Faster start".getBytes(StandardCharsets.UTF_8));
        return bin;
    }

    /** the home screen, connected; background download as given (the app turns it on for a camera) */
    private Activity home(boolean backgroundDownload) {
        // a camera set up before: no first-use password dialog or live preview
        VParams.putParam("first_into_plugin_reset_password" + PluginWorld.DEVICE_ID + "_tagboolean", false);
        VParams.putParam("first_into_plugin" + PluginWorld.DEVICE_ID + "_tagboolean", false);
        Activity home = world.startHome();
        opened.add(home);
        opened.add(checks);
        // The camera's device object comes into being during startHome, so the flag is set only
        // after it.
        P2PManager.device.isAutoDownFileOnBgRun = backgroundDownload;
        updateMgr().register(459011, checks);
        // Every test needs a connected camera before the prompt or the screen.
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected));
        return home;
    }

    /** the system starts the keep-alive service the connection started; it notices a lost camera */
    private void keepAlive() {
        Intent started;
        // Robolectric records started services without running them; this drains the recorded
        // intents in order, skipping others, until the keep-alive one, then creates it and
        // delivers one start command.
        while ((started = shadowOf(world.app).getNextStartedService()) != null) {
            if (ShakeHandsServicePluginMain.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(ShakeHandsServicePluginMain.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached only when no recorded start was the keep-alive service.
        throw new AssertionError("keep-alive service not started");
    }

    private static UpdateService updateMgr() {
        return AppLib.getInstance().updateMgr;
    }

    /** the newer-firmware prompt of the home screen */
    private View prompt() {
        View prompt = popup();
        assertEquals(world.app.getString(R.string.new_version, NEW), text(prompt, R.id.tv_version));
        return prompt;
    }

    /** the content of the bottom dialog showing last */
    private View popup() {
        // A one-element array lets the lambda keep the window it found for the return below.
        PopupWindow[] shown = {null};
        assertTrue("bottom dialog", world.pump(() -> (shown[0] = shadowOf(world.app).getLatestPopupWindow()) != null
                && shown[0].isShowing()));
        return shown[0].getContentView();
    }

    /** starts the screen the home screen started, as the system would */
    private ActivityController<UpdateDeviceActivity> open(Activity from) {
        // Consumes the next recorded start, so each call sees a different intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(UpdateDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UpdateDeviceActivity.IS_CLICK_MAIN_BOTTOM_CONFIRM, false));
        // setup() takes the activity through create, start and resume, as the system would.
        ActivityController<UpdateDeviceActivity> controller = Robolectric.buildActivity(UpdateDeviceActivity.class, next).setup();
        opened.add(0, controller);
        return controller;
    }

    /** runs the main looper a task at a time (each state the button passes is seen) until the state or 20 s */
    private static boolean step(UpdateLoadingView button, int state, boolean[] seen) throws InterruptedException {
        // 20 s is the limit for reaching the state; the final check, not the loop, decides the
        // result.
        long end = System.currentTimeMillis() + 20000;
        while (button.getState() != state && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // An idle looper means work is still on other threads; a 1 ms sleep lets them
                // post.
                Thread.sleep(1);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                seen[button.getState()] = true;
            }
        }
        return button.getState() == state;
    }

    /**
     * Both overloads cast to TextView, so an id that is missing or not a text view fails the test
     * with an exception.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
