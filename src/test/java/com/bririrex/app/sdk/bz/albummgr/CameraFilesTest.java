/*
 * Runs the album side of AppLib against a CameraStandIn server over a temporary SD folder:
 * event-list queries, automatic and manual downloads, deletes on the camera and on the phone, the
 * local storage limit, the playback list and the drive-data copy. setUp writes the camera's files,
 * starts the server, initialises AppLib if needed and gives each test a Device with a random MAC,
 * so its album id and stored rows are new per test. Download finishes reach the test through the
 * finished queue and bus messages through messages; every wait is bounded by a poll timeout or
 * waitFor. connect and download fill the album rows most tests start from.
 */
package com.bririrex.app.sdk.bz.albummgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceDataMgr;
import com.bririrex.app.sdk.bz.hicar.HicarState;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.VCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.CameraFiles;
import standin.camera.CameraStandIn;

/** Event lists, downloads, deletes, storage limit, playback list and drive data. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
    /**
     * Paths relative to the SD root; Event holds the front and rear videos and the snapshot,
     * Normal the loop recording that only the playback list shows.
     */
    private static final String URGENT = "Event/G_20240105_083012_F.mp4";
    private static final String SNAPSHOT = "Event/S_20240105_090000_F.jpg";
    private static final String REAR = "Event/G_20240105_083012_R.mp4";
    private static final String LOOP = "Normal/N_20240105_080000_F.mp4";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn cam;
    private LocalResService resMgr;
    private Device dev;
    private long albumId;
    /**
     * Filled by callbacks and read with poll timeouts, so a missing event fails after a bounded
     * wait instead of hanging.
     */
    private final BlockingQueue<FileLoadInfo> finished = new LinkedBlockingQueue<FileLoadInfo>();
    private final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
    private final FileDownloadListener listener = new FileDownloadListener() {
        @Override public void onStart(FileLoadInfo loadInfo) { }
        @Override public void onFinish(FileLoadInfo loadInfo) { finished.add(loadInfo); }
        @Override public void onDownloadSizeChanged(FileLoadInfo loadInfo) { }
        @Override public void onDownError(FileLoadInfo loadInfo) { }
        @Override public void onCanceled(FileLoadInfo loadInfo) { }
    };
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object msgContent) {
            // For 198401 the content is queued, which after a camera delete is the list of deleted
            // files; any other id is queued as the id itself.
            messages.add(msgId == 198401 ? msgContent : msgId);
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        File sd = tmp.newFolder("sd");
        // Each file is 20 KiB, the size later checked on the phone; the snapshot also gets a Thumb
        // copy so its removal on delete can be seen.
        for (String name : new String[]{URGENT, SNAPSHOT, REAR, LOOP, "Thumb/S_20240105_090000_F.jpg", "Log/cam_1.log"}) {
            write(new File(sd, name), 20 * 1024);
        }
        new File(sd, "Drive").mkdirs();
        // Two JSON lines; the drive-data test counts exactly these two lines in the copy.
        Files.write(new File(sd, "Drive/drive.txt").toPath(), Arrays.asList("{\"startStamp\":1704440000}", "{\"startStamp\":1704450000}"));
        cam = new CameraStandIn(sd);
        cam.start();
        System.setProperty("dashcam.camera.address", cam.address());
        AppLib.getInstance().appContext = RuntimeEnvironment.getApplication();
        // firstInit is skipped when the singleton already reports init.
        if (!AppLib.getInstance().isInit()) {
            AppLib.getInstance().firstInit();
        }
        // Static flags reset before every test: permissions marked granted and manual download
        // off.
        HicarState.ispermissionsSuccess = true;
        DeviceDownloadMgr.isManualDownload = false;
        resMgr = AppLib.getInstance().localResMgr;
        resMgr.downMgr.registerListener(listener);
        resMgr.register(198401, observer);
        resMgr.register(198402, observer);
        dev = new Device();
        // A random MAC gives each test its own id from VAlbum.getIdByDevice, so rows left by an
        // earlier test never match row() here.
        dev.macAddr = String.format("02:00:%08x", new Random().nextInt());
        albumId = VAlbum.getIdByDevice(dev);
    }

    @After
    public void tearDown() {
        DeviceConnectStateUtil.getInstance().disconnected(dev);
        resMgr.downMgr.unRegisterListener(listener);
        resMgr.unRegister(observer);
        cam.stop();
    }

    @Test
    public void afterConnectTheAutomaticQueueDownloadsTheEventList() throws Exception {
        dev.isAutoDown = true;
        DeviceConnectStateUtil.getInstance().connected(dev);
        List<String> names = new ArrayList<String>();
        // One finish per event file, three in all, each within ten seconds.
        for (int i = 0; i < 3; i++) {
            FileLoadInfo info = finished.poll(10, TimeUnit.SECONDS);
            assertNotNull("finish " + i, info);
            names.add(info.remotePath);
        }
        // Sorting fixes the order, since the front video, rear video and snapshot paths sort in
        // that order whatever order the downloads ended in.
        Collections.sort(names);
        assertEquals(Arrays.asList(URGENT, REAR, SNAPSHOT), names);
        // The rear list is queried on its own, and its file is among the downloads.
        assertTrue(cam.received.contains("API_EventQueryRear"));
        for (VBaseFile file : rows()) {
            assertTrue(file.getName(), file.getIsDownFinish());
            assertEquals(20 * 1024, new File(file.getLocalUrl()).length());
        }
        // Type 1 image rows count the snapshot, type 0 video rows the front and rear videos.
        assertEquals(1, resMgr.imageDao.queryAllExistByType(1, albumId).size());
        assertEquals(2, resMgr.videoDao.queryAllExistByType(0, albumId).size());
    }

    @Test
    public void manualDownloadOfTwoSelectedFiles() throws Exception {
        List<VBaseFile> selected = download(URGENT, SNAPSHOT);
        for (VBaseFile file : selected) {
            assertTrue(new File(file.getLocalUrl()).isFile());
        }
        // Only the two chosen files download: REAR stays not downloaded and no further finish
        // arrives within 300 ms.
        assertFalse(row(REAR).getIsDownFinish());
        assertNull(finished.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cameraDeleteRemovesTheFilesThereAndSends198401() throws Exception {
        connect();
        List<VBaseFile> files = Arrays.asList(row(URGENT), row(SNAPSHOT));
        // deleteDeviceFiles removes both on the camera and posts 198401 with a list equal to the
        // one passed.
        resMgr.downMgr.getDeviceDownloadMgr(dev).deleteDeviceFiles(files, true);
        assertEquals(files, messages.poll(5, TimeUnit.SECONDS));
        assertFalse(new File(cam.sdDir, URGENT).exists());
        // Deleting the snapshot also removes its thumbnail on the camera.
        assertFalse(new File(cam.sdDir, "Thumb/S_20240105_090000_F.jpg").exists());
        assertNull(row(URGENT));
        assertNull(row(SNAPSHOT));
        assertNotNull(row(REAR));
        // a file the camera no longer holds is refused
        resMgr.downMgr.getDeviceDownloadMgr(dev).deleteDeviceFiles(files, true);
        // The refusal comes as 198402, queued as the bare id by the observer.
        assertEquals(198402, messages.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aFileTheCameraDroppedLeavesTheListUnlessDownloaded() throws Exception {
        download(URGENT);
        new File(cam.sdDir, URGENT).delete();
        new File(cam.sdDir, SNAPSHOT).delete();
        // update re-reads the camera lists: the snapshot, gone there and never downloaded, loses
        // its row, while URGENT keeps its downloaded row and REAR stays.
        resMgr.downMgr.update(dev);
        waitFor(() -> row(SNAPSHOT) == null);
        assertTrue(row(URGENT).getIsDownFinish());
        assertNotNull(row(REAR));
    }

    @Test
    public void localDeleteKeepsTheFileOffThePhoneWhenTheCameraListsItAgain() throws Exception {
        VBaseFile file = download(SNAPSHOT).get(0);
        final List<Object> progress = new ArrayList<Object>();
        // deleteFiles reports through the callback; for one file the only value passed is 1.
        resMgr.deleteFiles(Collections.singletonList(file), new VCallBack() {
            @Override
            public Object callBack(Object param) {
                progress.add(param);
                return null;
            }
        });
        assertEquals(Collections.singletonList((Object) 1), progress);
        assertFalse(new File(file.getLocalUrl()).exists());
        // No type 1 image row counts as existing after the delete.
        assertTrue(resMgr.imageDao.queryAllExistByType(1, albumId).isEmpty());
        // the camera lists it again (main and rear lists), the automatic queue downloads the others
        resMgr.register(197892, observer);
        resMgr.downMgr.update(dev);
        assertEquals(197892, messages.poll(10, TimeUnit.SECONDS));
        assertEquals(197892, messages.poll(10, TimeUnit.SECONDS));
        // start() runs the automatic queue; exactly two finishes follow and nothing more within
        // 500 ms, so the deleted snapshot is not fetched again.
        resMgr.downMgr.getDeviceDownloadMgr(dev).start();
        for (int i = 0; i < 2; i++) {
            assertNotNull(finished.poll(10, TimeUnit.SECONDS));
        }
        assertNull(finished.poll(500, TimeUnit.MILLISECONDS));
        assertFalse(new File(file.getLocalUrl()).exists());
        // queryUndownAndDelByAlbumId returns just that row: it is kept, marked deleted and not
        // downloaded.
        assertEquals(Collections.singletonList(file), resMgr.imageDao.queryUndownAndDelByAlbumId(albumId));
    }

    @Test
    public void theStorageLimitDropsTheOldestFiles() throws Exception {
        List<VBaseFile> files = download(URGENT, SNAPSHOT);
        for (VBaseFile file : files) {
            // setLength grows each local copy to 600 MiB without writing data, 1200 MiB for the
            // two.
            RandomAccessFile raf = new RandomAccessFile(file.getLocalUrl(), "rw");
            raf.setLength(600L * 1024 * 1024);
            raf.close();
        }
        // With localMaxStorage 0, deleteLocalFile removes URGENT's copy and marks its row deleted,
        // while the snapshot copy stays.
        dev.localMaxStorage = 0;
        resMgr.deleteLocalFile(dev);
        assertFalse(new File(files.get(0).getLocalUrl()).exists());
        assertTrue(row(URGENT).getIsDeleted());
        assertTrue(new File(files.get(1).getLocalUrl()).exists());
        // With a limit of 1 the snapshot is still marked downloaded after another pass.
        dev.localMaxStorage = 1;
        resMgr.deleteLocalFile(dev);
        assertTrue(row(SNAPSHOT).getIsDownFinish());
    }

    @Test
    public void playbackListQueryFillsTheLiveManager() throws Exception {
        // The query completes later, so the test waits until the device's list fills.
        AppLib.getInstance().liveMgr.queryPlaybackList(dev);
        waitFor(() -> !AppLib.getInstance().liveMgr.getDevPlaybackList(dev).isEmpty());
        // getDevPlaybackFiles with 0 and false returns only LOOP, of type 4 and a video.
        List<VBaseFile> list = new ArrayList<VBaseFile>(AppLib.getInstance().liveMgr.getDevPlaybackFiles(dev, 0, false));
        assertEquals(1, list.size());
        assertEquals(LOOP, list.get(0).getName());
        assertEquals(4, list.get(0).getType());
        assertTrue(list.get(0).isVideoFile());
    }

    @Test
    public void driveDataIsCopiedWhereTheHomeScreenReadsIt() throws Exception {
        // The copy's path is DRIVE_DATA_FILE followed by the device's short MAC and .txt, and it
        // receives both lines written in setUp.
        final File file = new File(StorageMgr.DRIVE_DATA_FILE + VAlbum.ShortMac(dev) + ".txt");
        DeviceDataMgr.getInstance().downloadDriveData(dev);
        waitFor(file::isFile);
        assertEquals(2, Files.readAllLines(file.toPath()).size());
    }

    /** connects without automatic download and waits for the event lists */
    private void connect() throws Exception {
        // With isAutoDown false the connect fills the rows but starts no download.
        dev.isAutoDown = false;
        DeviceConnectStateUtil.getInstance().connected(dev);
        // The wait ends once all three event rows exist.
        waitFor(() -> row(URGENT) != null && row(REAR) != null && row(SNAPSHOT) != null);
    }

    /** the manual download of the album screen */
    private List<VBaseFile> download(String... names) throws Exception {
        connect();
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        for (String name : names) {
            files.add(row(name));
        }
        // The manual flag is set only around this download and reset before return, so later steps
        // run in automatic mode.
        DeviceDownloadMgr.isManualDownload = true;
        resMgr.downMgr.download(files);
        // One finish per requested name, in any order.
        for (int i = 0; i < names.length; i++) {
            assertNotNull(finished.poll(10, TimeUnit.SECONDS));
        }
        for (VBaseFile file : files) {
            assertTrue(row(file.getName()).getIsDownFinish());
            // the lane ends after its storage-limit check
            waitFor(() -> !resMgr.downMgr.getDeviceDownloadMgr(dev).isOnDownList(file));
        }
        DeviceDownloadMgr.isManualDownload = false;
        return files;
    }

    private VBaseFile row(String name) {
        // The extension picks the table: .jpg in imageDao, anything else in videoDao; null when
        // the album has no row of that name.
        VBaseFile file = name.endsWith(".jpg") ? resMgr.imageDao.queryByName(albumId, name) : resMgr.videoDao.queryByName(albumId, name);
        return file;
    }

    private List<VBaseFile> rows() {
        List<VBaseFile> files = new ArrayList<VBaseFile>(resMgr.imageDao.queryByAlbumId(albumId));
        files.addAll(resMgr.videoDao.queryByAlbumId(albumId));
        return files;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds, then one last check whose failure
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives every file of one size the same bytes on each run.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }
}
