/*
 * Runs the firmware update path end to end against the CloudStandIn and CameraStandIn endpoints
 * started in setUp: a connection message makes the update service check the cloud for the camera's
 * model and version, and the found file is downloaded into the phone's cache, uploaded to the
 * camera and installed by a control command. setUp writes a 300 KiB firmware file under
 * cloud/M1/1.2.0/, starts both endpoints and points the code under test at them through system
 * properties. connect() is the shared entry point: it sets the version, fires the connection
 * message and blocks until the check-finished message arrives, so each test's later calls see a
 * settled update list. Listener fields on the shared service are set per test and cleared in
 * tearDown.
 */
package com.bririrex.app.sdk.bz.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.update.service.UpdateService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.AbsDownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.UploadProgressListener;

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
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/** Firmware check on the cloud, download, upload to the camera, install. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * A fresh folder per test, removed after it, holds both the cloud's firmware tree and the
     * camera's SD directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudStandIn cloud;
    private CameraStandIn cam;
    private File sdDir;
    private File firmware;
    private UpdateService updateMgr;
    private CountDownLatch checked;
    /**
     * Object of the last 459009 message. It is volatile because the message may be delivered on a
     * thread other than the test's. connect() resets it to null before each check, so once the
     * latch opens, null means no 459009 arrived for that check.
     */
    private volatile Object found;
    /**
     * Registered for both ids in setUp: 459009 records its object and 459011 opens the checked
     * latch that connect() waits on.
     */
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object msgObj) {
            if (msgId == 459009) found = msgObj;
            if (msgId == 459011) checked.countDown();
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        File fwDir = tmp.newFolder("cloud");
        // The path under the cloud root carries model M1 and version 1.2.0: the model connect()
        // gives the device and the version the check is expected to report.
        firmware = new File(fwDir, "M1/1.2.0/m1_fw_1.2.0.bin");
        firmware.getParentFile().mkdirs();
        byte[] bytes = new byte[300 * 1024];
        // Seed 5 gives the same 307200 bytes (300 * 1024) on every run, and that length is what
        // the download and upload assertions compare against.
        new Random(5).nextBytes(bytes);
        Files.write(firmware.toPath(), bytes);
        cloud = new CloudStandIn(fwDir);
        cloud.start();
        // The URL exists only once the cloud has started, so the property is set after start();
        // the camera's address follows the same order.
        System.setProperty("dashcam.cloud.url", cloud.url());
        sdDir = tmp.newFolder("sd");
        cam = new CameraStandIn(sdDir);
        cam.start();
        System.setProperty("dashcam.camera.address", cam.address());
        AppLib.getInstance().appContext = RuntimeEnvironment.getApplication();
        // AppLib is a process-wide singleton: firstInit runs only in the first test that finds it
        // uninitialised, and later tests reuse it and only refresh appContext.
        if (!AppLib.getInstance().isInit()) {
            AppLib.getInstance().firstInit();
        }
        updateMgr = AppLib.getInstance().updateMgr;
        // Removes a copy of the firmware that an earlier test left in the cache, so each test's
        // download fetches the file again.
        new File(StorageMgr.CACHE_PATH_TEMP + firmware.getName()).delete();
        updateMgr.register(459009, observer);
        updateMgr.register(459011, observer);
    }

    @After
    public void tearDown() {
        // Detaches the observer and both listener fields from the shared service so this test's
        // callbacks cannot reach the next one, then stops the two endpoints.
        updateMgr.unRegister(observer);
        updateMgr.uiUpdateFileDownListener = null;
        updateMgr.listener = null;
        cam.stop();
        cloud.stop();
    }

    /** the connection (143412) of a camera running that version starts the check */
    private Device connect(String version) throws Exception {
        // The camera reports this version, and the current device carries it as displayVersion
        // with model M1, matching the cloud's folder.
        cam.baseInfo.put("version", version);
        Device dev = new Device();
        dev.model = "M1";
        dev.displayVersion = version;
        AppLib.getInstance().devMgr.setCurConnectDev(dev);
        // Reset before the message so that neither an earlier found object nor an already opened
        // latch is taken as this check's result.
        found = null;
        checked = new CountDownLatch(1);
        AppLib.getInstance().devMgr.notifyMessage(143412, null);
        // Fails the test if no 459011 arrives within 10 seconds.
        assertTrue("check finished", checked.await(10, TimeUnit.SECONDS));
        return dev;
    }

    @Test
    public void newerFirmwareIsFoundOnlyForAnOlderCamera() throws Exception {
        // 1.1.9 is below the cloud's 1.2.0, so an update is found and its listed size equals the
        // 307200-byte file.
        connect("1.1.9");
        assertNotNull(found);
        assertEquals("1.2.0", updateMgr.getUpdateInfo().version);
        assertEquals(firmware.length(), updateMgr.allNeedDownInfos.get(0).fileSize);

        // Same version as the cloud: no 459009 arrives and the download list is empty, which also
        // shows that the previous check's list does not linger.
        connect("1.2.0");
        assertNull(found);
        assertTrue(updateMgr.allNeedDownInfos.isEmpty());
    }

    @Test
    public void downloadThenUploadReachesTheCameraWithAMatchingMd5() throws Exception {
        Device dev = connect("1.1.9");
        // One-element slots shared with the anonymous listeners, since captured locals must be
        // effectively final: [0] holds the last downloaded size and [1] the last uploaded size.
        final long[] last = new long[2];
        final CountDownLatch downed = new CountDownLatch(1);
        final CountDownLatch uploaded = new CountDownLatch(1);
        updateMgr.uiUpdateFileDownListener = new DownRecorder() {
            @Override public void onDownloadSize(long size) { last[0] = size; }
            @Override public void onFinish(String downedFile) { downed.countDown(); }
        };
        // The download runs asynchronously; the test waits up to 20 seconds for onFinish, then
        // checks that the last progress value equals the whole file.
        updateMgr.startAsynDownloadAllUpdate();
        assertTrue(downed.await(20, TimeUnit.SECONDS));
        assertEquals(firmware.length(), last[0]);
        // Asserted true here after a complete download; the corrupted-download test asserts false
        // for the same call.
        assertTrue(updateMgr.isUpdateFwCorrect(updateMgr.getUpdateInfo(), 1));

        updateMgr.listener = new UploadProgressListener() {
            @Override public void onStart(long fileSize) { }
            @Override public boolean isInterrupt() { return false; }
            @Override public void onUploadSize(long size) { last[1] = size; }
            @Override public void onFinish(String uploadFile) { uploaded.countDown(); }
            @Override public void onUpError(Exception ex) { }
        };
        // Uploads to the camera, whose copy lands in sdDir under the firmware's file name and must
        // match the cloud file's MD5.
        updateMgr.uploadDeviceFw(dev);
        assertTrue(uploaded.await(20, TimeUnit.SECONDS));
        assertEquals(firmware.length(), last[1]);
        assertEquals(CloudStandIn.md5(firmware), CloudStandIn.md5(new File(sdDir, firmware.getName())));

        // the install command the update screen sends: the camera then runs the new version
        assertEquals(0, RemoteOptor.synSendCtrlCmd(dev, AbsApi.DEV_TEST_UPGRADE_CONFIRM, null).faultNo);
        // A fault number of 0 and the camera's version changing to 1.2.0 show that the install
        // took effect.
        assertEquals("1.2.0", cam.baseInfo.getString("version"));
    }

    @Test
    public void aDownloadThatDoesNotMatchTheMd5IsAnErrorNotAFinish() throws Exception {
        connect("1.1.9");
        // the file changes on the cloud after the check (same size, other bytes)
        RandomAccessFile f = new RandomAccessFile(firmware, "rw");
        // Writes back the complement of the byte at offset 100, so the length stays 307200 but the
        // MD5 no longer matches the file the check saw.
        f.seek(100);
        f.write(~f.read());
        f.close();
        // Either onFinish or onDownError opens the latch, so the test ends whichever way the
        // download goes, and finished tells the two apart.
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] finished = new boolean[1];
        updateMgr.uiUpdateFileDownListener = new DownRecorder() {
            @Override public void onFinish(String downedFile) { finished[0] = true; done.countDown(); }
            @Override public void onDownError(TransportException e) { done.countDown(); }
        };
        updateMgr.startAsynDownloadAllUpdate();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertFalse(finished[0]);
        assertFalse(updateMgr.isUpdateFwCorrect(updateMgr.getUpdateInfo(), 1));
    }

    @Test
    public void versionRules() {
        // Segments compare as numbers: 9 < 10, so 1.0.9 is lower even though it sorts after 1.0.10
        // as text.
        assertTrue(updateMgr.isLower("1.0.9", "1.0.10"));
        assertFalse(updateMgr.isLower("1.0.10", "1.0.9"));
        // A V prefix does not make a version count as lower than the same version without it.
        assertFalse(updateMgr.isLower("V1.2.0", "1.2.0"));
        assertTrue(updateMgr.isLower("", "1.2.0"));
        // Against a fresh UpdateInfo's version, 1.2.0 is not lower.
        assertFalse(updateMgr.isLower("1.2.0", new UpdateInfo().version));
    }

    /**
     * A download listener whose callbacks do nothing, so each test overrides only the ones it
     * observes.
     */
    private abstract static class DownRecorder extends AbsDownloadProgressListener {
        @Override public void onStart(long fileSize) { }
        @Override public boolean isInterrupt() { return false; }
        @Override public void onStopped(String stoppedFile) { }
        @Override public void onFinish(String downedFile) { }
        @Override public void onDownError(TransportException exception) { }
        @Override public void onDownloadSize(long size) { }
    }
}
