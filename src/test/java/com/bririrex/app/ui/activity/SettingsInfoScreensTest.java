/*
 * Opens the settings screen from a connected home screen's menu and walks through its rows and
 * sub-screens. These cover rename, room, network page, storage limit, auto-download, device
 * deletion, about, web pages, service info, fault details, and device and version info. settings()
 * starts the home screen, waits for the link and follows the menu to SettingActivity. open()
 * clicks a row and returns the screen world.await reports as started from it. Host calls are
 * checked in PluginAIDLManager.requests, camera commands in world.camera.received, and saved state
 * through the device DAO.
 */
package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririrex.app.PluginWorld;
import com.bririrex.app.WheelView;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.CheckBoxDlg;
import com.bririrex.app.ui.widget.dialog.SimpleDialog;
import com.bririrex.app.ui.widget.dialog.WifiModifyDialog;
import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.PluginAIDLManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The settings and information screens, opened as the home screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoScreensTest {
    /**
     * Device id as the host knows it; the expected host requests embed it, as in "setDeviceName:"
     * + DEV + ":name".
     */
    private static final String DEV = PluginWorld.DEVICE_ID;
    /**
     * The camera-card path written in setUp. The delete tests check whether this file survives.
     */
    private static final String SD_FILE = "Event/G_20240105_083012_F.mp4";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PluginWorld world;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        world = new PluginWorld(tmp.getRoot());
        PluginAIDLManager.requests.clear();
        // Three bytes are enough, since only the file's presence is checked.
        File sdFile = new File(tmp.getRoot(), "sd/" + SD_FILE);
        sdFile.getParentFile().mkdirs();
        Files.write(sdFile.toPath(), new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() {
        // pageListener is static, so the web test's listener is removed before the next test runs.
        WebActivity.pageListener = null;
        world.stop();
    }

    @Test
    public void renameKeepsToTheRulesAndReachesHostAndHomeTitle() {
        Activity setting = settings();
        setting.findViewById(R.id.rl_device_name).performClick();
        WifiModifyDialog dialog = (WifiModifyDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_wifi_name);
        TextView tip = dialog.findViewById(R.id.tv_modify_tips);

        // "Name of seventeen" has 17 characters, one over the 16 limit, so the dialog stays open
        // and shows the tip.
        input.setText("Name of seventeen");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue("too long: stays open", dialog.isShowing());
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(setting.getString(R.string.please_input_16), tip.getText().toString());

        // The "/" counts as a special character. Nothing has reached the host after either
        // refusal.
        input.setText("Car/2");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(setting.getString(R.string.name_can_not_contain_special_characters), tip.getText().toString());
        assertTrue("no rename yet", PluginAIDLManager.requests.isEmpty());

        // Ten plain characters pass. The dialog closes, the host gets setDeviceName with the id
        // and the name, and the name shows both in settings and as the home title.
        input.setText("Family car");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(world.pump(() -> PluginAIDLManager.requests.contains("setDeviceName:" + DEV + ":Family car")));
        assertTrue(world.pump(() -> "Family car".equals(text(setting, R.id.tv_device_name))));
        assertTrue("home title", world.pump(() -> "Family car".equals(text(home, R.id.tv_title_content))));
    }

    @Test
    public void roomChoiceAndNetworkPageGoToTheHost() {
        Activity setting = settings();
        // The room label starts as "Car". Choosing rl_zhuwo and confirming sends setDeviceRoomName
        // with the room_zhuwo text and relabels the row.
        assertEquals("Car", text(setting, R.id.tv_device_place));
        String master = setting.getString(R.string.room_zhuwo);

        setting.findViewById(R.id.rl_device_place).performClick();
        View rooms = popup().getContentView();
        rooms.findViewById(R.id.rl_zhuwo).performClick();
        rooms.findViewById(R.id.tv_confirm).performClick();
        assertTrue(world.pump(() -> PluginAIDLManager.requests.contains("setDeviceRoomName:" + DEV + ":" + master)));
        assertTrue("label", world.pump(() -> master.equals(text(setting, R.id.tv_device_place))));

        // reopened on the chosen room, a plain confirm keeps it
        setting.findViewById(R.id.rl_device_place).performClick();
        // The reopened popup starts on the chosen room, so a plain confirm sends the same room
        // again. last() reads the newest request.
        popup().getContentView().findViewById(R.id.tv_confirm).performClick();
        assertEquals("setDeviceRoomName:" + DEV + ":" + master, last(PluginAIDLManager.requests));

        setting.findViewById(R.id.rl_net_info).performClick();
        // The network row asks the host to open its own view, with 10003 as the code the test
        // expects.
        assertEquals("openHostView:" + DEV + ":10003", last(PluginAIDLManager.requests));
    }

    @Test
    public void lowerStorageLimitAsksThenTrimsOldestFilesAndAutoDownloadSwitchSaves() throws Exception {
        Activity setting = settings();
        LocalResService res = AppLib.getInstance().localResMgr;
        long albumId = VAlbum.getIdByDevice(P2PManager.device);
        // Three files of 600 MB each, 1800 MB in all; the file names order them oldest to newest.
        File oldest = downloaded(albumId, "Event/G_20240101_080000_F.mp4");
        File middle = downloaded(albumId, "Event/G_20240102_080000_F.mp4");
        File newest = downloaded(albumId, "Event/G_20240103_080000_F.mp4");

        // Wheel index 3 is "8 GB", above the 1800 MB in use, so it applies without asking. The
        // device stores the index, not the size.
        chooseStorage(setting, 3);
        assertEquals("a higher limit applies at once", "8 GB", text(setting, R.id.tv_storage_info_value));
        assertEquals(3, P2PManager.device.localMaxStorage);

        // Index 0 is "1 GB", below what is in use, so a question comes first. Cancel keeps "8 GB"
        // and every file.
        chooseStorage(setting, 0);
        SimpleDialog ask = (SimpleDialog) ShadowDialog.getLatestDialog();
        assertTrue("a lower limit asks first", ask.isShowing());
        ask.findViewById(R.id.tv_cancel).performClick();
        assertEquals("8 GB", text(setting, R.id.tv_storage_info_value));
        assertTrue(oldest.exists());

        // Once confirmed, the oldest files go first. 1800 − 600 = 1200 MB is still above 1024 MB,
        // but 1200 − 600 = 600 MB is not, so two files are deleted. The oldest file's row stays,
        // marked as deleted.
        chooseStorage(setting, 0);
        ((SimpleDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_confirm).performClick();
        assertEquals("1 GB", text(setting, R.id.tv_storage_info_value));
        assertEquals(0, AppLib.getInstance().devMgr.devDao.queryDeviceByDeviceId(DEV).localMaxStorage);
        assertFalse(oldest.exists());
        assertFalse(middle.exists());
        assertTrue("1.2 GB left would still be over 1 GB, 0.6 GB is not", newest.exists());
        assertTrue(res.videoDao.queryByName(albumId, "Event/G_20240101_080000_F.mp4").getIsDeleted());
        assertNotNull(res.videoDao.queryByName(albumId, "Event/G_20240103_080000_F.mp4"));

        // A click on the auto-download switch flips the flag on the in-memory device and in the
        // stored record.
        boolean auto = P2PManager.device.isAutoDown;
        ((View) setting.findViewById(R.id.btn_auto_download)).performClick();
        assertEquals(!auto, P2PManager.device.isAutoDown);
        assertEquals(!auto, AppLib.getInstance().devMgr.devDao.queryDeviceByDeviceId(DEV).isAutoDown);
    }

    @Test
    public void deleteDeviceWithOrWithoutCameraDataThenThroughHost() {
        Activity setting = settings();
        long albumId = VAlbum.getIdByDevice(P2PManager.device);
        // An album row for SD_FILE, so that the phone's album is not empty before the delete.
        AppLib.getInstance().localResMgr.videoDao.insert((VVideo) VBaseFile.create(albumId, SD_FILE, 0));

        // with the camera's data, a camera without SD card refuses: no host delete
        world.camera.baseInfo.remove("sdcapacity");
        // With the camera's data chosen, the card is formatted first. With sdcapacity removed the
        // format fails, so the test expects the failure toast, no host request, and the screen
        // left open.
        confirmDelete(setting, true);
        assertTrue(world.pump(() -> world.camera.received.contains("API_FormatSdcard")));
        assertTrue("failure toast", world.pump(() -> setting.getString(R.string.delete_device_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(PluginAIDLManager.requests.isEmpty());
        assertFalse(setting.isFinishing());

        // without the camera's data: the camera keeps its files, the phone's album goes, the host deletes
        world.camera.received.clear();
        // The received list was cleared just above, so the later check sees only this attempt. The
        // card file stays, the album rows go, and both settings and home finish.
        confirmDelete(setting, false);
        assertTrue(world.pump(() -> PluginAIDLManager.requests.contains("deleteDevice:" + DEV)));
        assertFalse(world.camera.received.contains("API_FormatSdcard"));
        assertTrue(new File(tmp.getRoot(), "sd/" + SD_FILE).exists());
        assertTrue(AppLib.getInstance().localResMgr.videoDao.queryByAlbumId(albumId).isEmpty());
        assertTrue("screens close", world.pump(() -> setting.isFinishing() && home.isFinishing()));
    }

    @Test
    public void aboutOpensItsPagesAndRefusingTheClauseDeletesCameraDataAndDevice() {
        // The about screen's two rows open web pages that load the URLs from their string
        // resources.
        Activity about = open(settings(), R.id.rl_about_device, AboutDeviceActivity.class);
        Activity privacy = open(about, R.id.rl_privcay_layout, WebActivity.class);
        assertEquals(about.getString(R.string.app_treaty_address_url), shadowOf(webView(privacy)).getLastLoadedUrl());
        Activity source = open(about, R.id.rl_open_layout, WebActivity.class);
        assertEquals(about.getString(R.string.app_source_code_address_url), shadowOf(webView(source)).getLastLoadedUrl());

        // Refusing the clause formats the camera's card, so SD_FILE disappears. It also asks the
        // host to delete the device, and then about closes.
        about.findViewById(R.id.rl_refuse_clause).performClick();
        PopupWindow refuse = popup();
        assertEquals(about.getString(R.string.title_refuse_clause), ((TextView) refuse.getContentView().findViewById(R.id.tv_title)).getText());
        refuse.getContentView().findViewById(R.id.tv_confirm).performClick();
        assertTrue(world.pump(() -> PluginAIDLManager.requests.contains("deleteDevice:" + DEV)));
        assertTrue(world.camera.received.contains("API_FormatSdcard"));
        assertFalse("the camera's data is gone", new File(tmp.getRoot(), "sd/" + SD_FILE).exists());
        assertTrue(world.pump(about::isFinishing));
    }

    @Test
    public void webPageOpensAllowedHostsOnlyAndBackWalksItsHistory() {
        Activity setting = settings();
        List<String> hooks = new ArrayList<>();
        // Records the page callbacks in order, so the test can check both the first page and a
        // link followed inside it.
        WebActivity.pageListener = new WebActivity.OnWebviewPageListener() {
            @Override
            public void onPageDestroy() {
                hooks.add("destroy");
            }

            @Override
            public void onPageFinished(WebActivity activity, WebView view, RelativeLayout dlgLayout, String url) {
                hooks.add("finished " + url);
            }

            @Override
            public void onPageStarted(WebActivity activity, WebView view, RelativeLayout dlgLayout, String url) {
                hooks.add("started " + url);
            }
        };
        Activity web = open(setting, R.id.user_tip_info, WebActivity.class);
        String guide = setting.getString(R.string.user_tips);
        WebView view = webView(web);
        ShadowWebView page = shadowOf(view);
        assertEquals(guide, page.getLastLoadedUrl());
        assertEquals("plain-HTTP parts stay out of the page", WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        assertEquals(setting.getString(R.string.title_user_info),
                ((TextView) web.getWindow().getDecorView().findViewById(R.id.title_text)).getText().toString());

        // the page engine reports the page, then a link followed inside it
        page.pushEntryToHistory(guide);
        // The first page's client callbacks are called by hand. pushEntryToHistory gives the
        // shadow one back entry for each page.
        page.getWebViewClient().onPageStarted(view, guide, null);
        page.getWebViewClient().onPageFinished(view, guide);
        assertEquals(View.GONE, web.findViewById(R.id.wait_progress).getVisibility());
        String link = "https://tips-res-drcn.dbankcdn.com/dashcam/faq.html";
        // After this call the shadow runs the client callbacks on each later loadUrl, which is how
        // the link's started and finished hooks arrive.
        page.performSuccessfulPageLoadClientCallbacks();
        view.loadUrl(link);
        page.pushEntryToHistory(link);
        assertTrue(world.pump(() -> hooks.contains("finished " + link)));
        assertEquals(List.of("started " + guide, "finished " + guide, "started " + link, "finished " + link), hooks);

        // a page that asks before it is left is left without the question
        boolean[] left = {false};
        // Returning true and confirming the result means the page is left without asking.
        assertTrue(view.getWebChromeClient().onJsBeforeUnload(view, link, "Leave?", new JsResult(r -> left[0] = r.getResult())));
        assertTrue("left", left[0]);
        // With two history entries, the first back goes back one page and keeps the screen open.
        // The second back closes it.
        web.onBackPressed();
        assertEquals("back goes to the page before", 1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue("then leaves", web.isFinishing());

        // A host whose name only ends with the allowed host's text still opens the screen, but
        // nothing is loaded into it.
        WebActivity.startWebActivity(setting, "https://eviltips-res-drcn.dbankcdn.com/dashcam/user-guide.html", "x");
        Activity refused = world.await(setting);
        assertEquals(WebActivity.class, refused.getClass());
        assertNull("not loaded", shadowOf(webView(refused)).getLastLoadedUrl());
    }

    @Test
    public void serviceInfoDialsMailsAndSavesTheQrCodeWithoutOverwriting() throws Exception {
        Activity service = open(settings(), R.id.rl_service_info, ServiceInfoActivity.class);
        service.findViewById(R.id.app_server_hotline_layout).performClick();
        // The hotline row opens the dialer with a tel: URI built from app_server_call.
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + service.getString(R.string.app_server_call), dial.getDataString());

        // With no app resolving mailto: for SENDTO, the click starts nothing. Once a ResolveInfo
        // is registered for this exact intent, the click starts an intent that is filterEquals to
        // it.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + service.getString(R.string.app_feedback_email)));
        service.findViewById(R.id.app_e_mail_layout).performClick();
        assertNull("no mail app, nothing opens", shadowOf(service).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        service.findViewById(R.id.app_e_mail_layout).performClick();
        assertTrue(mail.filterEquals(shadowOf(service).getNextStartedActivity()));

        Activity wechat = open(service, R.id.ddpai_wechat_public_layout, WeChatPublicActivity.class);
        // External storage is marked mounted so that saving into DCIM can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        wechat.findViewById(R.id.tv_wechat_public_save).performClick();
        assertTrue(world.pump(() -> wechat.getString(R.string.comm_msg_save_success).equals(ShadowToast.getTextOfLatestToast())));
        // MediaStore must then list exactly one image, under DCIM, that BitmapFactory can decode.
        List<String> saved = galleryFiles(wechat);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).contains("/DCIM/ddpai_wechat_qrcode"));
        assertNotNull("the QR image", BitmapFactory.decodeFile(saved.get(0)));

        // A file with other content already has the target name. Saving then shows the exists
        // toast, leaves "mine" untouched and adds no gallery row.
        File qr = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ddpai_wechat_qrcode.jpg");
        Files.write(qr.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        wechat.findViewById(R.id.tv_wechat_public_save).performClick();
        assertTrue(world.pump(() -> "The QR code already exists".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("mine", new String(Files.readAllBytes(qr.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, galleryFiles(wechat).size());
    }

    @Test
    public void faultScreenGivesLensReasonAndCopiesHotline() {
        // With lens status 1 the fault screen shows the sensor title, reason and solution. Copy
        // puts the hotline on the clipboard.
        world.camera.params.put("cameralens_status", 1);
        home = world.startHome();
        assertTrue("fault shown", world.pump(() -> home.findViewById(R.id.fault_layout).getVisibility() == View.VISIBLE));
        Activity fault = open(home, R.id.fault_layout, FaultMessageActivity.class);
        assertEquals(fault.getString(R.string.fault_info_title_sensor), text(fault, R.id.fault_title));
        assertEquals(fault.getString(R.string.fault_reasion_sensor_detail), text(fault, R.id.fault_reasion));
        assertEquals(fault.getString(R.string.fault_solve_sensor_detail), text(fault, R.id.fault_solve));

        fault.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clip = fault.getSystemService(ClipboardManager.class);
        assertEquals(fault.getString(R.string.app_server_call), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceAndVersionInfoShowTheCamera() {
        Activity setting = settings();
        Activity info = open(setting, R.id.rl_device_info, DeviceInfoActivity.class);
        // The device-info values are checked against what the world's camera reports.
        assertEquals("02:1A:2B:3C:4D:5E", text(info, R.id.tv_mac));
        assertEquals("DC2024A0001", text(info, R.id.tv_serialid));
        assertEquals("DC-mini5", text(info, R.id.tv_product_model));
        assertEquals("DC_mini5_01", text(info, R.id.tv_ssid));
        assertEquals("1234567890", text(info, R.id.tv_pwd));

        Activity version = open(setting, R.id.rl_version_info, VersionInfoActivity.class);
        // The plug-in version is AppLib's appVer, and the device version is the camera's firmware
        // version.
        assertEquals(AppLib.getInstance().appVer, text(version, R.id.tv_plugin_version));
        assertEquals("v3.1.0.12", text(version, R.id.device_ver_tv));
    }

    // ---- helpers

    /** The home screen, connected, and the settings screen its menu opens. */
    private Activity settings() {
        home = world.startHome();
        // The device is checked for null before isConnected is read.
        assertTrue("connected", world.pump(() -> P2PManager.device != null && P2PManager.device.isConnected));
        shadowOf(home).clickMenuItem(R.id.action_more);
        Activity setting = world.follow(home);
        assertEquals(SettingActivity.class, setting.getClass());
        return setting;
    }

    private Activity open(Activity from, int viewId, Class<? extends Activity> expected) {
        from.findViewById(viewId).performClick();
        // world.await returns the screen started from `from`. A null result fails with the
        // expected class's name.
        Activity next = world.await(from);
        assertNotNull(expected.getSimpleName(), next);
        assertEquals(expected, next.getClass());
        return next;
    }

    private PopupWindow popup() {
        PopupWindow[] shown = {null};
        // Stores the popup in an array inside the lambda, so the same window that was seen showing
        // is returned.
        assertTrue("popup", world.pump(() -> (shown[0] = shadowOf(world.app).getLatestPopupWindow()) != null && shown[0].isShowing()));
        return shown[0];
    }

    private void chooseStorage(Activity setting, int index) {
        setting.findViewById(R.id.rl_storage_info).performClick();
        // setSeletion picks the wheel index before confirm. As used above, index 0 is 1 GB and
        // index 3 is 8 GB.
        View wheelDialog = popup().getContentView();
        ((WheelView) wheelDialog.findViewById(R.id.wheel_view)).setSeletion(index);
        wheelDialog.findViewById(R.id.tv_confirm).performClick();
    }

    private void confirmDelete(Activity setting, boolean withCameraData) {
        setting.findViewById(R.id.rl_del_device).performClick();
        // The cb_agree_privacy box decides whether the camera's data is deleted too.
        CheckBoxDlg dialog = (CheckBoxDlg) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_agree_privacy)).setChecked(withCameraData);
        dialog.findViewById(R.id.tv_confirm).performClick();
        // confirmDelete waits only for the dialog to close; the callers wait for the toast or the
        // host request that follows.
        assertTrue("closed once the internet check passed", world.pump(() -> !dialog.isShowing()));
    }

    /** A downloaded file of 600 MB (sparse) in the device's album. */
    private static File downloaded(long albumId, String name) throws Exception {
        VVideo video = (VVideo) VBaseFile.create(albumId, name, 0);
        // A record marked as finished downloading, so the storage trim counts it.
        video.setIsDownFinish(true);
        AppLib.getInstance().localResMgr.videoDao.insert(video);
        File file = new File(video.getLocalUrl());
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength makes a sparse file of 600 × 1024 × 1024 = 629145600 bytes without writing
            // them.
            raf.setLength(600L * 1024 * 1024);
        }
        return file;
    }

    private static List<String> galleryFiles(Activity a) {
        List<String> paths = new ArrayList<>();
        // Reads the DATA column, the file path of every external image.
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    private static WebView webView(Activity web) {
        // The WebView is the first child of parentLayout.
        return (WebView) ((FrameLayout) web.findViewById(R.id.parentLayout)).getChildAt(0);
    }

    private static String text(Activity a, int id) {
        // Looks the view up through the decor view.
        return ((TextView) a.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private static String last(List<String> list) {
        // The newest entry; on an empty list get(-1) throws.
        return list.get(list.size() - 1);
    }
}
