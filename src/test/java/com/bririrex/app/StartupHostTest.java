/*
 * Drives the plug-in's start-up under Robolectric: the splash's consent dialog, its permission
 * requests and locale handling, the home, web and album screens it opens, and the remote calls a
 * host makes through RemoteControlService's binder. Each test works through the PluginWorld built
 * in setUp, which launches splash screens from a host intent, waits for the screen a splash starts
 * next and keeps a list of screens that tearDown destroys. P2PManager's instance and device and
 * PluginOauthMgr.pluginDevice are static and shared between tests, so setUp resets all three
 * first. Remote calls report through an Answer whose code stays 0 until the service calls back.
 */
package com.bririrex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.bz.policy.PolicyInfo;
import com.bririrex.app.ui.activity.LocalAlbumActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.PrivcayDlg;
import com.bririrex.app.ui.widget.dialog.SimpleTipDialog;
import com.fennera.ddppluginmain.PluginServiceBinder;
import com.fennera.ddppluginmain.R;
import com.fennera.ddppluginmain.RemoteControlService;
import com.huawei.smarthome.plugin.communicate.IRemoteControlCallback;
import com.huawei.smarthome.plugin.communicate.PluginDevice;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/** The start-up jobs of the splash and the host's remote calls on the bound service. */
@RunWith(RobolectricTestRunner.class)
public class StartupHostTest {
    /**
     * The three permissions the splash is expected to request together; results() builds one grant
     * result per entry so both arrays keep the same length.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PluginWorld world;

    @Before
    public void setUp() throws Exception {
        // each test starts as a fresh plug-in process: no device held from an earlier test
        Field instance = P2PManager.class.getDeclaredField("mDefaultInstance");
        // The field is private, so it is opened by reflection; a static field is set with null as
        // the target object.
        instance.setAccessible(true);
        instance.set(null, null);
        P2PManager.device = null;
        // An empty device, so the asserts on deviceId, deviceName and roomName only pass if the
        // splash fills them during the test.
        PluginOauthMgr.pluginDevice = new PluginDevice();
        world = new PluginWorld(tmp.getRoot());
    }

    @After
    public void tearDown() {
        world.stop();
        // the screens close with the plug-in, so none of them answers a late load in the next test
        for (int i = world.screens.size() - 1; i >= 0; i--) {
            // Walks the list backwards, destroying the newest screen first.
            world.screens.get(i).destroy();
        }
        // the plug-in closes: the link to the camera ends
        P2PManager.getInstance().onDisconnection();
    }

    @Test
    public void agreeStoresConsentAndOpensHome() {
        // Locale.CHINA splits into language zh and country CN, the two values checked in VParams
        // below; the splash also applies it to its own resources.
        Intent launch = world.hostIntent().putExtra("locale", Locale.CHINA);
        SplashActivity splash = world.launch(launch).get();
        assertEquals("dev-1", PluginOauthMgr.pluginDevice.deviceId);
        assertEquals("Dash camera", PluginOauthMgr.pluginDevice.deviceName);
        assertEquals("Car", PluginOauthMgr.pluginDevice.roomName);
        assertEquals("zh", VParams.getParam("sp_language_tagstring", ""));
        assertEquals("CN", VParams.getParam("sp_country_tagstring", ""));
        assertEquals(Locale.CHINA, splash.getResources().getConfiguration().getLocales().get(0));
        // Without the isHiCarMode extra the inline consent view stays hidden and consent is asked
        // in a PrivcayDlg instead.
        assertEquals(View.GONE, splash.findViewById(R.id.hicar_privaty).getVisibility());

        PrivcayDlg dlg = (PrivcayDlg) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // A confirm click with the agree box unticked leaves the dialog open and stores nothing.
        dlg.findViewById(R.id.tv_confirm).performClick();
        assertTrue("confirm waits for the box", dlg.isShowing());
        ((CheckBox) dlg.findViewById(R.id.cb_agree_privacy)).setChecked(true);
        dlg.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dlg.isShowing());
        assertTrue(CommonUtil.isAgreePolicy(PluginWorld.DEVICE_ID));
        // await returns the screen the splash starts next; after consent this is MainActivity,
        // which keeps the host's locale.
        Activity home = world.await(splash);
        assertEquals(MainActivity.class, home.getClass());
        assertEquals(Locale.CHINA, home.getResources().getConfiguration().getLocales().get(0));
        // The link to the camera comes up after the home screen opens, so the test pumps until the
        // device reports it instead of asserting at once.
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected));
    }

    @Test
    public void disagreeOrBackClosesThePlugInAndTheLinkOpensThePrivacyPage() {
        SplashActivity splash = world.launch(world.hostIntent()).get();
        PrivcayDlg dlg = (PrivcayDlg) ShadowDialog.getLatestDialog();
        TextView content = dlg.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The first ClickableSpan in the dialog text is the privacy link; calling its onClick
        // directly acts as a tap on it.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Activity web = world.await(splash);
        assertEquals(WebActivity.class, web.getClass());
        // The link opens WebActivity with the app_treaty_address_url string as web_url, and the
        // consent dialog stays open behind it.
        assertEquals(splash.getString(R.string.app_treaty_address_url), web.getIntent().getStringExtra("web_url"));
        assertTrue(dlg.isShowing());
        // Cancel finishes the splash and leaves no consent recorded for the device.
        dlg.findViewById(R.id.tv_cancel).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(CommonUtil.isAgreePolicy(PluginWorld.DEVICE_ID));

        // a host language the plug-in has no texts for starts it too
        splash = world.launch(world.hostIntent().putExtra("locale", Locale.GERMANY)).get();
        assertEquals("de", VParams.getParam("sp_language_tagstring", ""));
        // Back on the dialog finishes the splash the same way cancel does.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(splash.isFinishing());
        // a host that follows the system language: the saved language is cleared, no country is forced
        world.launch(world.hostIntent().putExtra("locale", Locale.ROOT));
        // Locale.ROOT has an empty language and country, so both saved values become the empty
        // string.
        assertEquals("", VParams.getParam("sp_language_tagstring", ""));
        assertEquals("", VParams.getParam("sp_country_tagstring", ""));

        // agreed, then left while the start-up still runs: no screen opens after it
        splash = world.launch(world.hostIntent()).get();
        dlg = (PrivcayDlg) ShadowDialog.getLatestDialog();
        ((CheckBox) dlg.findViewById(R.id.cb_agree_privacy)).setChecked(true);
        dlg.findViewById(R.id.tv_confirm).performClick();
        // Back is pressed right after confirming, while initialisation may still be running.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // Waits until both the application and AppLib report init done, so anything the start-up
        // would open after it has had its chance.
        assertTrue(world.pump(() -> VApplication.getApplication().isInited && AppLib.getInstance().isInit()));
        // The clock condition keeps pump running for half a second past init;
        // getNextStartedActivity staying null shows the finished splash started nothing.
        long end = System.currentTimeMillis() + 500;
        world.pump(() -> System.currentTimeMillis() > end);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void hiCarConsentViewAgreesOrCloses() {
        // isHiCarMode is passed as the string "true"; with it the consent is an inline view of the
        // splash, not a PrivcayDlg.
        Intent launch = world.hostIntent().putExtra("isHiCarMode", "true");
        SplashActivity splash = world.launch(launch).get();
        View consent = splash.findViewById(R.id.hicar_privaty);
        assertEquals(View.VISIBLE, consent.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PrivcayDlg);
        // The inline cancel button finishes the splash without any dialog.
        splash.findViewById(R.id.btn_simple_dialog_cancel).performClick();
        assertTrue(splash.isFinishing());

        splash = world.launch(launch).get();
        // Idles the main looper so work posted while the splash was created has run before the
        // confirm click.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirm hides the view and stores consent; on this path no agree box has to be ticked.
        splash.findViewById(R.id.btn_simple_dialog_confirm).performClick();
        assertEquals(View.GONE, splash.findViewById(R.id.hicar_privaty).getVisibility());
        assertTrue(CommonUtil.isAgreePolicy(PluginWorld.DEVICE_ID));
        assertEquals(MainActivity.class, world.await(splash).getClass());
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected));
    }

    @Test
    public void deniedPermissionShowsTheTipThatAsksAgainOrOpensSettings() {
        // Consent is stored before the launch, so no dialog shows and the splash goes straight to
        // the permission request.
        CommonUtil.setPolicyState(PluginWorld.DEVICE_ID, PolicyInfo.POLICYTYPE_AGREE);
        // All three are denied while a rationale may still be shown, so the first denial is one
        // that can be asked again.
        shadowOf(world.app).denyPermissions(PERMS);
        PackageManager pm = world.app.getPackageManager();
        for (String p : PERMS) {
            shadowOf(pm).setShouldShowRequestPermissionRationale(p, true);
        }
        SplashActivity splash = world.launch(world.hostIntent()).get();
        assertEquals(3, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);

        // denied once: the tip asks again
        splash.onRequestPermissionsResult(1, PERMS, results(PackageManager.PERMISSION_DENIED));
        // The denial of all three under request code 1 brings up a SimpleTipDialog with the
        // request_permissions_result_tip text.
        SimpleTipDialog tip = (SimpleTipDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.request_permissions_result_tip),
                ((TextView) tip.findViewById(R.id.tv_content)).getText().toString());
        // Each request leaves a new shadow record, so a different object after the button shows
        // the splash asked again.
        Object asked = shadowOf(splash).getLastRequestedPermission();
        tip.tvDismiss.performClick();
        assertFalse(tip.isShowing());
        assertNotSame("asked again", asked, shadowOf(splash).getLastRequestedPermission());

        // denied with "don't ask again": the tip opens the app's settings
        for (String p : PERMS) {
            // Without a rationale the platform treats the denial as final, so the same button on
            // the tip now opens the settings.
            shadowOf(pm).setShouldShowRequestPermissionRationale(p, false);
        }
        splash.onRequestPermissionsResult(1, PERMS, results(PackageManager.PERMISSION_DENIED));
        tip = (SimpleTipDialog) ShadowDialog.getLatestDialog();
        tip.tvDismiss.performClick();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is package: followed by the plug-in's package name, pointing the settings
        // screen at this app.
        assertEquals("package:" + world.app.getPackageName(), settings.getData().toString());

        // granted in the settings: back in the splash the start goes on
        shadowOf(world.app).grantPermissions(PERMS);
        // Old started intents are cleared so await sees only what the splash starts next; the
        // start goes on although settings returns RESULT_CANCELED, so the splash checks the
        // permissions again rather than the result code.
        shadowOf(splash).clearNextStartedActivities();
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class, world.await(splash).getClass());
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected));
    }

    @Test
    public void toFlagOpensTheAlbumPageAskedForAndCrashRelaunchRestoresTheDevice() {
        // One normal launch first, so the relaunch below has a device to restore after
        // pluginDevice is emptied.
        world.launch(world.hostIntent());
        CommonUtil.setPolicyState(PluginWorld.DEVICE_ID, PolicyInfo.POLICYTYPE_AGREE);
        // the system re-creates a screen in a restarted process, without the start-up flow
        PluginOauthMgr.pluginDevice = new PluginDevice();
        // MainActivity built directly, without the splash, is expected to throw; the exception is
        // kept and handed to the thread's handler below.
        RuntimeException crash = null;
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } catch (RuntimeException e) {
            crash = e;
        }
        Thread main = Thread.currentThread();
        // Passing the crash to whichever uncaught handler the app installed runs it as after a
        // real crash; it starts the splash again with FLAG_ACTIVITY_CLEAR_TASK set.
        main.getUncaughtExceptionHandler().uncaughtException(main, crash);
        Intent restart = shadowOf(world.app).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The splash built from the restart intent refills pluginDevice with the name, room and id
        // it held before the crash.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        assertEquals("Dash camera", PluginOauthMgr.pluginDevice.deviceName);
        assertEquals("Car", PluginOauthMgr.pluginDevice.roomName);
        assertEquals(PluginWorld.DEVICE_ID, PluginOauthMgr.pluginDevice.deviceId);
        assertEquals(MainActivity.class, world.await(splash).getClass());

        // TO_FLAG names the target as the string "LocalAlbumActivity.class"; with current item 1
        // the album opens on its snapshot tab, checked through the action-bar title.
        Intent album = world.hostIntent().putExtra(SplashActivity.TO_FLAG, "LocalAlbumActivity.class")
                .putExtra(LocalAlbumActivity.LOCAL_ALBUM_ACTIVITY_CURRENT_ITEM, 1);
        splash = world.launch(album).get();
        Activity page = world.await(splash);
        assertEquals(LocalAlbumActivity.class, page.getClass());
        assertEquals(splash.getString(R.string.tab_snapshot_event), title(page));
    }

    @Test
    public void deleteHomeDeviceDeletesTheDataAndAnswers2000() throws Exception {
        Activity home = world.startHome();
        assertTrue("connected", world.pump(() -> P2PManager.device.isConnected));
        // The album folder is StorageMgr.ALBUM_PATH followed by the id VAlbum derives from the
        // connected device; one file is put there so its removal can be seen.
        long albumId = VAlbum.getIdByDevice(P2PManager.device);
        File albumDir = new File(StorageMgr.ALBUM_PATH + albumId);
        albumDir.mkdirs();
        assertTrue(new File(albumDir, "G_20240105_083012_F.mp4").createNewFile());

        // deviceIds holds a JSON array encoded as a string inside the outer JSON, hence the
        // doubled escaping; its one entry asks for dev-1 with isRemoveCloudData true.
        Answer answer = call("{\"functionName\":\"deleteHomeDevice\",\"deviceIds\":"
                + "\"[{\\\"deviceId\\\":\\\"dev-1\\\",\\\"isRemoveCloudData\\\":true}]\"}");
        // The answer may come from another thread, so the test waits until code leaves 0, Answer's
        // value before any callback.
        assertTrue("answered", world.pump(() -> answer.code != 0));
        assertEquals("success", answer.how);
        assertEquals(2000, answer.code);
        assertFalse(albumDir.exists());
        // Besides the local album, the delete sends API_FormatSdcard to the camera, closes the
        // screens and ends the link.
        assertTrue(world.camera.received.contains("API_FormatSdcard"));
        assertTrue("screens closed", world.pump(home::isFinishing));
        assertFalse(P2PManager.device.isConnected);
    }

    @Test
    public void deleteHomeDeviceWithoutTheSplashFailsOnEmptyIds() throws Exception {
        // An empty array string and a missing deviceIds both fail with -1, asserted without
        // waiting, so the failure is reported before call returns.
        for (String json : new String[]{"{\"functionName\":\"deleteHomeDevice\",\"deviceIds\":\"[]\"}",
                "{\"functionName\":\"deleteHomeDevice\"}"}) {
            Answer answer = call(json);
            assertEquals("failure", answer.how);
            assertEquals(-1, answer.code);
        }
        // the plug-in never ran: the service builds the sdk itself; a device it never stored has no data
        Answer answer = call("{\"functionName\":\"deleteHomeDevice\",\"deviceIds\":\"[{\\\"deviceId\\\":\\\"dev-9\\\"}]\"}");
        // Unlike the two empty cases this one is answered later, so the test waits for the code
        // before reading it.
        assertTrue("answered", world.pump(() -> answer.code != 0));
        assertEquals("success", answer.how);
        assertEquals(2000, answer.code);
    }

    @Test
    public void messageCenterJumpOpensTheAlbum() throws Exception {
        // Consent is stored first so the splash that the first call starts goes on without a
        // dialog.
        CommonUtil.setPolicyState(PluginWorld.DEVICE_ID, PolicyInfo.POLICYTYPE_AGREE);
        // messageTypeValue 1 leads to album item 0, the urgent tab, as both halves of the test
        // show.
        String json = "{\"functionName\":\"messageCenterJumpPlugin\",\"messageTypeValue\":1,\"deviceId\":\"dev-1\"}";
        // not initialised: through the splash
        call(json);
        // Before the plug-in has started, the service starts SplashActivity from the application;
        // the test builds that screen from the started intent itself.
        Intent started = shadowOf(world.app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started).setup().get();
        Activity album = world.await(splash);
        assertEquals(LocalAlbumActivity.class, album.getClass());
        assertEquals(splash.getString(R.string.tab_urgent_event), title(album));

        // initialised: straight to the album
        call(json);
        // Once the splash has run, the same call starts LocalAlbumActivity directly with item 0 in
        // the intent.
        started = shadowOf(world.app).getNextStartedActivity();
        assertEquals(LocalAlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(LocalAlbumActivity.LOCAL_ALBUM_ACTIVITY_CURRENT_ITEM, -1));
    }

    /**
     * Reads the title from the support action bar's custom view; the screen must be an
     * AppCompatActivity with that custom view set.
     */
    private static String title(Activity screen) {
        View bar = ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar().getCustomView();
        return ((TextView) bar.findViewById(R.id.tv_title_content)).getText().toString();
    }

    /**
     * One result per PERMS entry, all equal to r.
     */
    private static int[] results(int r) {
        return new int[]{r, r, r};
    }

    /** Binds the service as the host does and makes one remote call. */
    private Answer call(String json) throws Exception {
        // Each call builds and creates a new RemoteControlService and binds it with an explicit
        // intent; the Answer is returned at once and may only be filled later.
        Intent bind = new Intent(world.app, RemoteControlService.class);
        PluginServiceBinder binder = (PluginServiceBinder) Robolectric.buildService(RemoteControlService.class, bind)
                .create().get().onBind(bind);
        Answer answer = new Answer();
        binder.call(json, answer);
        return answer;
    }

    /**
     * Keeps the last callback: how is success or failure and code the code passed, so code stays 0
     * until the service answers.
     */
    private static class Answer implements IRemoteControlCallback {
        /**
         * Volatile because the service may answer from another thread while the test polls these
         * fields.
         */
        volatile String how;
        volatile int code;

        @Override
        public void onSuccess(int code, String msg, String data) {
            how = "success";
            this.code = code;
        }

        @Override
        public void onFailure(int code, String msg, String data) {
            how = "failure";
            this.code = code;
        }
    }
}
