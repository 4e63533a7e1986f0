/*
 * Tests the plug-in's sign-in through the host and the journey data kept on the cloud, against a
 * cloud object started in a temporary folder for each test whose URL is put in the system property
 * dashcam.cloud.url. setUp resets the static sign-in state (PluginOauthMgr's device and isOauthing
 * flag, and JourneyDao.session) and registers an observer for message 143398. When that message
 * arrives, the observer counts down a latch, and signIn starts initOauth and waits on that latch.
 * tearDown unregisters the observer, puts PluginAIDLManager.signedIn back and stops the cloud, so
 * no test leaks state into the next.
 */
package com.huawei.smarthome.plugin.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.DistanceData;
import com.bririrex.app.sdk.bz.devmgr.dao.JourneyDao;
import com.bririrex.app.sdk.framework.IMsgObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudStandIn;

/** Sign-in through the host, the journey session and journey data on the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInJourneyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudStandIn cloud;
    /**
     * JUnit makes a new instance for each test, so every test starts with its own latch at a count
     * of one.
     */
    private final CountDownLatch signedIn = new CountDownLatch(1);
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object msgObj) {
            signedIn.countDown();
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn(tmp.newFolder("firmware"));
        cloud.start();
        System.setProperty("dashcam.cloud.url", cloud.url());
        AppLib.getInstance().appContext = RuntimeEnvironment.getApplication();
        // AppLib is a process-wide singleton that can already be initialised by an earlier test,
        // so firstInit runs only the first time.
        if (!AppLib.getInstance().isInit()) {
            AppLib.getInstance().firstInit();
        }
        PluginOauthMgr.pluginDevice = new PluginDevice();
        PluginOauthMgr.getInstance().isOauthing = false;
        JourneyDao.session = null;
        AppLib.getInstance().devMgr.register(143398, observer);
    }

    @After
    public void tearDown() {
        AppLib.getInstance().devMgr.unRegister(observer);
        // signedIn is static, so it is set back to true here; otherwise a test that turned it off
        // would break sign-in in the tests after it.
        PluginAIDLManager.signedIn = true;
        cloud.stop();
    }

    private void signIn() throws InterruptedException {
        PluginOauthMgr.getInstance().initOauth(RuntimeEnvironment.getApplication());
        assertTrue("143398 sent", signedIn.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void signInThroughHostSetsSessionAndSends143398() throws Exception {
        signIn();
        assertTrue(PluginOauthMgr.pluginDevice.isOauthSuccess);
        assertTrue(JourneyDao.session.startsWith("JSESSIONID="));
        // The part after the JSESSIONID= prefix must be a session the cloud itself issued.
        assertTrue(cloud.sessions.containsKey(JourneyDao.session.substring("JSESSIONID=".length())));
    }

    @Test
    public void failedHostAnswerLeavesSessionUnset() throws Exception {
        PluginAIDLManager.signedIn = false;
        PluginOauthMgr.getInstance().initOauth(RuntimeEnvironment.getApplication());
        // A failed host answer must never lead to 143398, so a short one-second wait is enough to
        // see that it did not come.
        assertFalse(signedIn.await(1, TimeUnit.SECONDS));
        assertFalse(PluginOauthMgr.getInstance().isOauthing);
        assertFalse(PluginOauthMgr.pluginDevice.isOauthSuccess);
        assertNull(JourneyDao.session);
        assertTrue(cloud.sessions.isEmpty());
    }

    @Test
    public void reportedJourneyComesBackFromGetLastData() throws Exception {
        signIn();
        JourneyDao dao = new JourneyDao();
        dao.reportJourneyData("[{\"uuid\":\"AA\",\"bssid\":\"AA\",\"time\":1000000,\"duration\":60,\"mileage\":1.5,\"speed\":30,\"collision\":0},"
                + "{\"uuid\":\"AA\",\"bssid\":\"AA\",\"time\":5000000,\"duration\":90,\"mileage\":2,\"speed\":40,\"collision\":1}]");
        DistanceData last = dao.getLastData("AA", "AA");
        // Of the two AA records, the one at time 5000000 is the latest, so curTime and totalTime
        // come from it (90, not the sum 150). minTime is the earliest time, 1000000.
        assertEquals(5000000L, last.curTime);
        assertEquals(90L, last.totalTime);
        assertEquals(1000000L, last.minTime);
        // no record for another camera: null, as MainActivity expects
        assertNull(dao.getLastData("BB", "BB"));
    }
}
