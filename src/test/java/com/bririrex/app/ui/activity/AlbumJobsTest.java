/*
 * Drives the plug-in's album screens as a user would. Each test writes files onto the camera's SD
 * directory, starts the home screen through PluginWorld, waits for the connection and for the
 * automatic download where it needs it, then opens a screen from a home tile and reads or taps its
 * views. Screens are started by following the Intent the previous screen fired, and their
 * controllers are kept so tearDown can destroy them. On the album and playback screens, page 0
 * lists files on the phone and page 1 files on the camera; the grid helpers read a page as day
 * headers and file times in drawn order. Waits go through world.pump, except while the camera is
 * unreachable.
 */
package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.PluginWorld;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.service.ShakeHandsServicePluginMain;
import com.bririrex.app.ui.util.p2p.P2PManager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The album, playback and viewer jobs, through the screens as the home screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * Three urgent-event files, two on the later day (a video and a photo), and three normal loop
     * recordings from the earlier day; LOOPS are in time order, so the grid lists them newest
     * first.
     */
    private static final String DAY5 = "Event/G_20240105_083012_F.mp4";
    private static final String DAY6_VIDEO = "Event/G_20240106_093012_F.mp4";
    private static final String DAY6_PHOTO = "Event/G_20240106_100000_F.jpg";
    private static final String[] LOOPS = {"Normal/N_20240105_080000_F.mp4", "Normal/N_20240105_081000_F.mp4",
            "Normal/N_20240105_082000_F.mp4"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PluginWorld world;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // each test starts the plug-in afresh, as the host does
        ReflectionHelpers.setStaticField(P2PManager.class, "mDefaultInstance", null);
        P2PManager.device = null;
        world = new PluginWorld(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the screens newest first, the reverse of the order they were opened.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).destroy();
        }
        ShakeHandsServicePluginMain.setEnable(false);
        world.stop();
        // Deletes the album and thumbnail directories so that files from one test do not show up
        // in the next test's pages. Sorting paths in reverse puts each child before its parent, so
        // every directory is empty by the time it is deleted.
        for (String dir : new String[]{StorageMgr.ALBUM_PATH, StorageMgr.THUMB_PATH}) {
            try (Stream<Path> files = new File(dir).exists() ? Files.walk(new File(dir).toPath()) : Stream.empty()) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Test
    public void albumPagesGroupDownloadedFilesByDay() throws Exception {
        // Four 2048-byte files: three urgent files that are downloaded automatically and one
        // snapshot (S_) that appears only on the Snapshots screen.
        camera(2048, DAY5, DAY6_VIDEO, DAY6_PHOTO, "Event/S_20240106_110000_F.jpg");
        Activity home = connectedHome();
        waitFor(() -> onPhone(DAY5) && onPhone(DAY6_VIDEO) && onPhone(DAY6_PHOTO));
        Activity urgent = open(home, R.id.ll_urgent_event);
        assertEquals("Emergency events", title(urgent));
        // Later day first, and newest first within a day: the photo, then the video, then the
        // earlier day's one file.
        waitFor(() -> grid(page(urgent, 0)).equals("[2024-01-06 Saturday] 10:00:00 09:30:12 [2024-01-05 Friday] 08:30:12"));
        assertEquals("urgent files show the remind icon", View.VISIBLE, page(urgent, 0).findViewById(R.id.iv_remind_popup).getVisibility());
        // everything is downloaded: the camera's page has nothing left to download
        TextView empty = page(urgent, 1).findViewById(R.id.tv_album_list_display_empty);
        waitFor(() -> empty.isShown() && empty.getText().toString().equals("No files on the camera"));
        Activity snapshots = open(home, R.id.ll_snapshot_event);
        assertEquals("Snapshots", title(snapshots));
        waitFor(() -> grid(page(snapshots, 0)).equals("[2024-01-06 Saturday] 11:00:00"));
        assertEquals(View.INVISIBLE, page(snapshots, 0).findViewById(R.id.iv_remind_popup).getVisibility());
        // Marks the earlier day's video as a favourite in the local database; the Favourites
        // screen then lists only that file.
        VVideo fave = AppLib.getInstance().localResMgr.videoDao.queryByName(VAlbum.getIdByDevice(P2PManager.device), DAY5);
        fave.setIsFave(true);
        AppLib.getInstance().localResMgr.videoDao.update(fave);
        Activity faves = open(home, R.id.ll_parking_snapshot_event);
        assertEquals("Favourites", title(faves));
        waitFor(() -> grid(page(faves, 0)).equals("[2024-01-05 Friday] 08:30:12"));
    }

    @Test
    public void cameraPageWhileDisconnectedOffersToReconnect() {
        // Started without waiting for the connection, so the camera page shows the reconnect tips.
        Activity home = world.startHome();
        assertFalse(P2PManager.device.isConnected);
        Activity urgent = open(home, R.id.ll_urgent_event);
        TextView empty = page(urgent, 1).findViewById(R.id.tv_album_list_display_empty);
        // Uses idleUntil, which only runs the main looper, rather than waitFor.
        idleUntil(() -> empty.getText().toString().equals(urgent.getString(R.string.no_device_connect_tips)));
        assertTrue(empty.isShown());
        ClickableSpan[] link = ((Spanned) empty.getText()).getSpans(0, empty.length(), ClickableSpan.class);
        assertEquals(1, link.length);
        // The text after the span start, trimmed, is the link's label.
        assertEquals("connect now", empty.getText().subSequence(((Spanned) empty.getText()).getSpanStart(link[0]), empty.length()).toString().trim());
        List<Integer> asked = new ArrayList<>();
        IMsgObserver observer = (what, data) -> {
            asked.add(what);
            return false;
        };
        // The observer is registered only around the click, so exactly one 147457 message must
        // come from it. The click also finishes the album screen, and the device then connects.
        AppLib.getInstance().devMgr.register(147457, observer);
        link[0].onClick(empty);
        AppLib.getInstance().devMgr.unRegister(observer);
        assertTrue(urgent.isFinishing());
        assertEquals(1, asked.size());
        waitFor(() -> P2PManager.device.isConnected);
    }

    @Test
    public void playbackListsTheCameraRecordingsAndDownloadsTwoSelected() throws Exception {
        // Three 204800-byte (200 * 1024) recordings. Loops are not downloaded automatically, so
        // page 0 stays empty.
        camera(200 * 1024, LOOPS);
        Activity playback = open(connectedHome(), R.id.ll_playback);
        AlbumListDisplay onCamera = page(playback, 1);
        waitFor(() -> cells(onCamera).size() == 3);
        assertTrue(page(playback, 0).findViewById(R.id.empty_layout).isShown() || cells(page(playback, 0)).isEmpty());
        // A long click enters select mode with one file selected, and a plain click then adds a
        // second; the title shows the count.
        cells(onCamera).get(0).performLongClick();
        assertEquals("1 selected", title(playback));
        cells(onCamera).get(1).performClick();
        assertEquals("2 selected", title(playback));
        PopupWindow dialog = download(playback);
        // Cells 0 and 1 are the two newest recordings, so LOOPS[2] and LOOPS[1] arrive and
        // LOOPS[0] does not.
        waitFor(() -> onPhone(LOOPS[2]) && onPhone(LOOPS[1]));
        waitFor(() -> ShadowToast.showedToast("Download finished"));
        assertFalse(dialog.isShowing());
        assertFalse(onPhone(LOOPS[0]));
        // After the download, select mode is left and the screen's title returns.
        assertEquals("Recordings", title(playback));
        waitFor(() -> cells(page(playback, 0)).size() == 2);
        // the camera's list still holds all three, two of them marked downloaded
        waitFor(() -> cells(onCamera).size() == 3 && cells(onCamera).stream()
                .filter(c -> c.findViewById(R.id.tv_file_item_download).getVisibility() == View.VISIBLE).count() == 2);
    }

    @Test
    public void selectModeSelectsOneADayAllAndBackLeavesIt() throws Exception {
        // Two urgent files on the later day and one on the earlier day are downloaded; the loop
        // file is not, so page 0 shows three cells.
        camera(2048, DAY5, DAY6_VIDEO, DAY6_PHOTO, LOOPS[0]);
        Activity home = connectedHome();
        waitFor(() -> onPhone(DAY5) && onPhone(DAY6_VIDEO) && onPhone(DAY6_PHOTO));
        Activity urgent = open(home, R.id.ll_urgent_event);
        AlbumListDisplay downloaded = page(urgent, 0);
        waitFor(() -> cells(downloaded).size() == 3);
        cells(downloaded).get(0).performLongClick();
        assertEquals("1 selected", title(urgent));
        // Header 0 is the later day. After cell 0 (one of that day's files) was long-clicked, the
        // tap selects the day's other file, giving 2; the second tap deselects the whole day,
        // giving 0.
        tapHeader(downloaded, 0);
        assertEquals("2 selected", title(urgent));
        tapHeader(downloaded, 0);
        assertEquals("0 selected", title(urgent));
        View selectAll = menu().findViewById(R.id.tv_select_all);
        selectAll.performClick();
        // Select all picks all three files and relabels itself; a second click clears the
        // selection.
        assertEquals("3 selected", title(urgent));
        assertEquals("Deselect all", ((TextView) selectAll).getText().toString());
        selectAll.performClick();
        assertEquals("0 selected", title(urgent));
        cells(downloaded).get(2).performClick();
        assertEquals("1 selected", title(urgent));
        // The first back press only leaves select mode: the title returns and the bottom menu
        // popup closes after the looper idles. The second back press finishes the screen.
        urgent.onBackPressed();
        assertFalse(urgent.isFinishing());
        assertEquals("Emergency events", title(urgent));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup().isShowing());
        urgent.onBackPressed();
        assertTrue(urgent.isFinishing());
    }

    @Test
    public void deleteOnTheDownloadedPageDeletesFromThePhone() throws Exception {
        camera(2048, DAY5, DAY6_VIDEO);
        Activity home = connectedHome();
        waitFor(() -> onPhone(DAY5) && onPhone(DAY6_VIDEO));
        Activity urgent = open(home, R.id.ll_urgent_event);
        AlbumListDisplay downloaded = page(urgent, 0);
        waitFor(() -> cells(downloaded).size() == 2);
        cells(downloaded).get(0).performLongClick();
        // Cell 0 is the newest file, DAY6_VIDEO; the confirmation counts the selected files.
        View confirm = delete(menu());
        assertEquals("Delete the 1 selected files?", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        assertTrue(onPhone(DAY6_VIDEO));
        confirm.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> !onPhone(DAY6_VIDEO) && grid(downloaded).equals("[2024-01-05 Friday] 08:30:12"));
        waitFor(() -> ShadowToast.showedToast("Files deleted"));
        // Only the phone's copy goes: the camera keeps its file, and DAY5 stays on the phone.
        assertTrue(new File(world.camera.sdDir, DAY6_VIDEO).exists());
        assertTrue(onPhone(DAY5));
        // The remind icon stays while any urgent file remains on the page.
        assertEquals(View.VISIBLE, downloaded.findViewById(R.id.iv_remind_popup).getVisibility());
        // the last urgent file deleted: its remind icon goes too
        cells(downloaded).get(0).performLongClick();
        delete(menu()).findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> downloaded.findViewById(R.id.iv_remind_popup).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void deleteOnTheCameraPageDeletesOnTheCamera() throws Exception {
        camera(2048, DAY5, DAY6_VIDEO);
        Activity home = world.startHome();
        // Turned off so DAY5 and DAY6_VIDEO stay only on the camera.
        autoDownloadOff(home);
        waitFor(() -> P2PManager.device.isConnected);
        Activity urgent = open(home, R.id.ll_urgent_event);
        AlbumListDisplay onCamera = page(urgent, 1);
        waitFor(() -> grid(onCamera).equals("[2024-01-06 Saturday] 09:30:12 [2024-01-05 Friday] 08:30:12"));
        // Cell 1 is the older file, DAY5.
        cells(onCamera).get(1).performLongClick();
        View menu = menu();
        // The same menu view is used twice: cancelling closes only the confirmation, and the file
        // survives.
        delete(menu).findViewById(R.id.tv_cancel).performClick();
        waitFor(() -> ShadowToast.showedToast("Deleting cancelled"));
        assertTrue(new File(world.camera.sdDir, DAY5).exists());
        delete(menu).findViewById(R.id.tv_confirm).performClick();
        // Confirming deletes on the camera's SD directory and refreshes the camera page; DAY5 was
        // never on the phone.
        waitFor(() -> !new File(world.camera.sdDir, DAY5).exists() && grid(onCamera).equals("[2024-01-06 Saturday] 09:30:12"));
        waitFor(() -> ShadowToast.showedToast("Files deleted"));
        assertTrue(new File(world.camera.sdDir, DAY6_VIDEO).exists());
        assertFalse(onPhone(DAY5));
    }

    @Test
    public void cancelledOrFailedDownloadGivesNoSuccessToast() throws Exception {
        camera(200 * 1024, LOOPS);
        Activity playback = open(connectedHome(), R.id.ll_playback);
        AlbumListDisplay onCamera = page(playback, 1);
        waitFor(() -> cells(onCamera).size() == 3);
        // Cell 2 is the oldest recording, LOOPS[0].
        cells(onCamera).get(2).performLongClick();
        PopupWindow dialog = download(playback);
        assertTrue(dialog.isShowing());
        dialog.getContentView().findViewById(R.id.tv_download_bottom_cancel).performClick();
        // The dialog's cancel button stops the download and shows its own toast, not the finished
        // one.
        waitFor(() -> ShadowToast.showedToast("Download cancelled"));
        assertFalse(dialog.isShowing());
        // a file the camera no longer serves fails, the other one arrives
        assertTrue(new File(world.camera.sdDir, LOOPS[1]).delete());
        cells(onCamera).get(0).performLongClick();
        cells(onCamera).get(1).performClick();
        PopupWindow failing = download(playback);
        waitFor(() -> onPhone(LOOPS[2]) && !failing.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // showedToast covers every toast of the test, and the earlier cancel showed only the
        // cancelled toast, so this proves no finished toast came from either download.
        assertFalse(ShadowToast.showedToast("Download finished"));
        assertFalse(onPhone(LOOPS[1]));
    }

    @Test
    public void albumPageShowsTheAutomaticDownloadProgress() throws Exception {
        // A single 3 MiB urgent file, opened before the connection, so the automatic download
        // happens while the album screen is visible.
        camera(3 * 1024 * 1024, DAY5);
        Activity urgent = open(world.startHome(), R.id.ll_urgent_event);
        // a slow Wi-Fi link: each step of the transfer takes a while
        AppLib.getInstance().localResMgr.downMgr.registerListener(new FileDownloadListener() {
            @Override public void onStart(FileLoadInfo info) { }
            @Override public void onFinish(FileLoadInfo info) { }
            @Override public void onDownError(FileLoadInfo info) { }
            @Override public void onCanceled(FileLoadInfo info) { }
            @Override
            public void onDownloadSizeChanged(FileLoadInfo info) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        View overlay = urgent.findViewById(R.id.rl_auto_download);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // The overlay hides again once the file is on the phone.
        waitFor(() -> onPhone(DAY5) && overlay.getVisibility() == View.INVISIBLE);
        // connected now: the camera's page no longer offers to reconnect
        TextView empty = page(urgent, 1).findViewById(R.id.tv_album_list_display_empty);
        waitFor(() -> empty.getText().toString().equals("No files on the camera"));
    }

    @Test
    public void tappingAFileOpensTheViewerThereAndSwipesThroughTheList() throws Exception {
        camera(2048, DAY5, DAY6_VIDEO, DAY6_PHOTO, LOOPS[0]);
        Activity home = connectedHome();
        waitFor(() -> onPhone(DAY5) && onPhone(DAY6_VIDEO) && onPhone(DAY6_PHOTO));
        Activity urgent = open(home, R.id.ll_urgent_event);
        waitFor(() -> cells(page(urgent, 0)).size() == 3);
        // Cell 1 is DAY6_VIDEO, second after the photo, so the viewer opens at page 1.
        cells(page(urgent, 0)).get(1).performClick();
        Activity viewer = follow(urgent);
        assertEquals(ImageAndVideoActivity.class, viewer.getClass());
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = viewer.findViewById(R.id.image_video_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("G_20240106_093012_F.mp4", title(viewer));
        // Pages are found by their position tag; the video on the current page plays from its path
        // on the phone.
        VideoView video = pager.findViewWithTag(1);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(local(DAY6_VIDEO), shadowOf(video).getVideoPath());
        // Swiping to the photo pauses the video, and swiping to page 2 starts DAY5's video.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("G_20240106_100000_F.jpg", title(viewer));
        assertTrue(pager.findViewWithTag(0) instanceof ImageView);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("G_20240105_083012_F.mp4", title(viewer));
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) pager.findViewWithTag(2)).getCurrentVideoState());

        // a recording only on the camera plays the camera's copy
        Activity playback = open(home, R.id.ll_playback);
        // Only LOOPS[0] is on the camera, and it was never downloaded, so the playback camera page
        // lists one cell.
        waitFor(() -> cells(page(playback, 1)).size() == 1);
        cells(page(playback, 1)).get(0).performClick();
        viewer = follow(playback);
        shadowOf(Looper.getMainLooper()).idle();
        pager = viewer.findViewById(R.id.image_video_pager);
        String url = shadowOf((VideoView) pager.findViewWithTag(0)).getVideoPath();
        // Reading from the viewer's video path returns the camera file's bytes, so playback
        // streams from the camera.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(world.camera.sdDir, LOOPS[0]).toPath()), in.readAllBytes());
        }
    }

    // ---- the user's hands and eyes ----

    private void camera(int size, String... names) throws Exception {
        // Writes zero-filled files of the given size under the camera's SD directory, creating the
        // Event or Normal folder first.
        for (String name : names) {
            File file = new File(world.camera.sdDir, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[size]);
        }
    }

    private Activity connectedHome() {
        Activity home = world.startHome();
        waitFor(() -> P2PManager.device.isConnected);
        return home;
    }

    /**
     * Opens settings from the home menu, taps the auto-download switch, checks that the device's
     * flag is now off and closes settings.
     */
    private void autoDownloadOff(Activity home) {
        shadowOf(home).clickMenuItem(R.id.action_more);
        Activity setting = follow(home);
        setting.findViewById(R.id.btn_auto_download).performClick();
        assertFalse(P2PManager.device.isAutoDown);
        setting.finish();
    }

    /**
     * Builds the screen the last Intent named, runs it through setup with window focus, and
     * records its controller for tearDown; fails if no screen was started.
     */
    private Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        try {
            ActivityController<?> c = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().windowFocusChanged(true);
            opened.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a home tile and starts its screen. */
    private Activity open(Activity home, int tile) {
        home.findViewById(tile).performClick();
        return follow(home);
    }

    /**
     * world.pump reports whether done became true, and a false result fails the test.
     */
    private void waitFor(BooleanSupplier done) {
        assertTrue(world.pump(done));
    }

    /** Runs the main looper (the phone stays off the camera's Wi-Fi) until done or 10 s. */
    private void idleUntil(BooleanSupplier done) {
        // Idles 50 ms of looper time and sleeps 10 ms of real time per pass, then asserts once
        // more, so a timeout fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean onPhone(String name) {
        return new File(local(name)).isFile();
    }

    /**
     * The phone's copy is stored as the album path, then the device's album id, then the bare file
     * name without the Event or Normal folder.
     */
    private String local(String name) {
        return StorageMgr.ALBUM_PATH + VAlbum.getIdByDevice(P2PManager.device) + "/" + new File(name).getName();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title_content)).getText().toString();
    }

    /**
     * The ViewPager's fragment at this index, whose root view is the page's AlbumListDisplay.
     */
    private static AlbumListDisplay page(Activity screen, int index) {
        ViewPager pager = screen.findViewById(R.id.vp_playback);
        return (AlbumListDisplay) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private PopupWindow popup() {
        // The most recently shown PopupWindow in the app, whether the bottom menu or a dialog
        // opened from it.
        return shadowOf(world.app).getLatestPopupWindow();
    }

    /** The select mode's bottom menu. */
    private View menu() {
        // Idling first lets a menu that was just requested show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return popup().getContentView();
    }

    /** Taps delete in the bottom menu; the confirmation it shows. */
    private View delete(View menu) {
        menu.findViewById(R.id.tv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return popup().getContentView();
    }

    /** Taps download in the bottom menu; the progress dialog it shows, as soon as it shows. */
    private PopupWindow download(Activity screen) {
        // Captures the menu popup, then runs one main-looper task at a time until a different
        // popup is the latest, so the dialog is caught before the download can close it.
        View buttons = menu();
        PopupWindow menu = popup();
        buttons.findViewById(R.id.tv_download).performClick();
        while (popup() == menu) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PopupWindow dialog = popup();
        assertEquals("Downloading files...", ((TextView) dialog.getContentView().findViewById(R.id.tv_download_bottom_title)).getText().toString());
        return dialog;
    }

    /** The grid as shown: "[day header]" and each file's time, top to bottom. */
    private static String grid(AlbumListDisplay page) {
        StringBuilder shown = new StringBuilder();
        ViewGroup grid = page.findViewById(R.id.gridview);
        // A hidden grid, as while the empty text shows, reads as an empty string.
        if (!grid.isShown()) {
            return "";
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            // A cell whose tag holds a View is a day header, and its date comes from that tagged
            // view; other cells with a tv_time are files.
            if (child.getTag() instanceof View) {
                shown.append(" [").append(((TextView) ((View) child.getTag()).findViewById(R.id.date_tv)).getText()).append("]");
            } else if (child.findViewById(R.id.tv_time) != null) {
                shown.append(" ").append(((TextView) child.findViewById(R.id.tv_time)).getText());
            }
        }
        return shown.toString().trim();
    }

    private static List<View> cells(AlbumListDisplay page) {
        List<View> cells = new ArrayList<>();
        ViewGroup grid = page.findViewById(R.id.gridview);
        // Only file cells, in drawn order, are collected: headers and cells without a time are
        // skipped, and a hidden grid gives an empty list.
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            View child = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            if (!(child.getTag() instanceof View) && child.findViewById(R.id.tv_time) != null) {
                cells.add(child);
            }
        }
        return cells;
    }

    /** A finger's tap on the n-th day header the grid draws. */
    private static void tapHeader(AlbumListDisplay page, int n) {
        ViewGroup grid = page.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View ref = grid.getChildAt(i);
            // n counts down on headers only, so n = 0 picks the first header the grid draws.
            if (((ViewGroup) ref).getChildAt(0).getTag() instanceof View && n-- == 0) {
                // Touches 5 px inside the header's left edge at half its height.
                float x = ref.getLeft() + 5;
                float y = ref.getTop() + ref.getHeight() / 2f;
                // Down and up are 200 ms apart, with the looper idled around each event so the
                // grid's gesture handling runs as it would for a finger.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                long t = SystemClock.uptimeMillis();
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        // Fails when the grid draws fewer than n + 1 headers.
        throw new AssertionError("no header " + n);
    }
}
