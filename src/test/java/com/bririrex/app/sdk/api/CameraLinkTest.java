/*
 * Checks RemoteOptor and the managers of AppLib against a CameraStandIn server whose address goes
 * through the dashcam.camera.address system property. Commands go out with synSendCtrlCmd and
 * return a RspMsg whose faultNo is 0 on success; pushed messages are queued on the camera and
 * pulled with fetchMail, after which the Device is updated and observers notified. setUp starts
 * the camera, initialises AppLib and makes a fresh Device the current one; tearDown stops the
 * camera and clears the property.
 */
package com.bririrex.app.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.DistanceData;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.JsonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.camera.CameraStandIn;

/** The command layer and the handler against the camera stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn camera;
    private AppLib lib;
    private Device dev;
    /**
     * Each notification is stored as "msgId=content", so one list shows both which id fired and
     * what it carried.
     */
    private final List<Object> arrived = new ArrayList<Object>();
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object msgContent) {
            arrived.add(msgId + "=" + msgContent);
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(tmp.newFolder("sd"));
        camera.start();
        // Names the address of the server started just above; tearDown clears it again.
        System.setProperty("dashcam.camera.address", camera.address());
        lib = AppLib.getInstance();
        lib.appContext = RuntimeEnvironment.getApplication();
        lib.firstInit();
        dev = new Device();
        dev.deviceId = "cam-1";
        dev.macAddr = "02:1a:2b:3c:4d:5e";
        lib.devMgr.setCurConnectDev(dev);
    }

    @After
    public void tearDown() {
        lib.devMgr.unRegister(observer);
        camera.stop();
        System.clearProperty("dashcam.camera.address");
    }

    private RspMsg send(AbsApi api, Object param) {
        return RemoteOptor.synSendCtrlCmd(dev, api, param);
    }

    private void push(String msg, String body) throws Exception {
        camera.queueMail(msg, new JSONObject(body));
        // fetchMail returns 0 once the queued message is pulled, and the asserts after push read
        // its effects at once, so handling is done when it returns.
        assertEquals(0, RemoteOptor.fetchMail(dev));
    }

    @Test
    public void connectSequenceFillsTheDevice() {
        // Session, login and base info go out in connect order; after the first, dev.session is no
        // longer empty.
        assertEquals(0, send(AbsApi.DEV_LOGIN_SESSION_REQ, null).faultNo);
        assertFalse(dev.session.isEmpty());
        assertEquals(0, send(AbsApi.DEV_LOGIN_AUTH, null).faultNo);
        assertEquals(0, send(AbsApi.DEV_GET_BASE_INFO, null).faultNo);

        // The camera's received list checks the three command names in exactly that order.
        assertEquals(Arrays.asList("API_GetSession", "API_LoginAuth", "API_GetBaseInfo"), camera.received);
        assertEquals("DC-mini5", dev.model);
        assertEquals("dc0a1b2c3d4e5f60", dev.devUuid);
        // Base info fills model, uuid, sd capacity, emmc and the legal flag from the camera's
        // reply.
        assertEquals(31000000, dev.params.sdCapacity);
        assertEquals("32G", dev.emmc);
        assertTrue(dev.isLegal);
    }

    @Test
    public void wrongLoginIsRefused() {
        dev.userPwd = "wrong";
        assertEquals(CameraStandIn.LOGIN_REFUSED, send(AbsApi.DEV_LOGIN_AUTH, null).faultNo);
    }

    @Test
    public void baseInfoWithoutModelGivesMinus2() {
        // With model removed from the reply, base info fails with -2 and dev.model stays unset.
        camera.baseInfo.remove("model");
        assertEquals(-2, send(AbsApi.DEV_GET_BASE_INFO, null).faultNo);
        assertNull(dev.model);
    }

    @Test
    public void savedParamsAreQueriedBack() {
        // The builder takes name-value pairs of mixed types, here a string and an int, and the
        // query reads both back by name.
        GeneralParam param = new GeneralParam.Builder().param("mic_switch", "off").param("speaker_turn", 30).build();
        assertEquals(0, lib.devMgr.generalSaveParams(dev, param).faultNo);

        RspMsg rsp = lib.devMgr.generalQueryParams(dev, new String[]{"mic_switch", "speaker_turn"});
        assertEquals(0, rsp.faultNo);
        // unpackGeneralRes2Comm turns the reply into a flat JSONObject keyed by parameter name.
        JSONObject values = JsonUtils.unpackGeneralRes2Comm(((JsonRspMsg) rsp).jsonRstData);
        assertEquals("off", values.optString("mic_switch"));
        assertEquals(30, values.optInt("speaker_turn"));
    }

    @Test
    public void sdCardRemovedThenBack() throws Exception {
        // error 2 sets sdcardState to 2, adds both alarm keys and makes getFaultMessage give 1.
        push("MSG_MMCWarning", "{\"error\":2}");
        assertEquals(2, dev.sdcardState);
        assertTrue(lib.alarmMgr.alarmMap.containsKey(327937));
        assertTrue(lib.alarmMgr.alarmMap.containsKey(5247001));
        assertEquals(1, CommonUtil.getFaultMessage(dev));

        // error 4 clears both alarm keys and getFaultMessage drops back to 0.
        push("MSG_MMCWarning", "{\"error\":4}");
        assertFalse(lib.alarmMgr.alarmMap.containsKey(327937));
        assertFalse(lib.alarmMgr.alarmMap.containsKey(5247001));
        assertEquals(0, CommonUtil.getFaultMessage(dev));
    }

    @Test
    public void driveInfoKeepsItsDuration() throws Exception {
        // Only 17825832 is registered; exactly one notification arrives, mileage 12.5 lands in
        // distance, quickAcc 2 in speedUpCount, and duration 900 is kept.
        lib.devMgr.register(17825832, observer);
        push("MSG_DriveInfo", "{\"mileage\":12.5,\"averageSpeed\":50,\"duration\":900,\"quickAcc\":2}");
        DistanceData.SingleJourneyDistance journey = dev.singleJourneyDistance;
        assertEquals(900, journey.duration);
        assertEquals(12.5, journey.distance, 0);
        assertEquals(2, journey.speedUpCount);
        assertEquals(1, arrived.size());
    }

    @Test
    public void updateFailedReportsItsOwnMessage() throws Exception {
        // Both ids are registered, but ret 3 of MSG_UpdateFailed reaches only 263681, so the list
        // holds just "263681=3".
        lib.devMgr.register(263681, observer);
        lib.devMgr.register(262914, observer);
        push("MSG_UpdateFailed", "{\"ret\":3}");
        assertEquals(Arrays.asList("263681=3"), arrived);
    }

    @Test
    public void oneBusForAllManagers() {
        // Registered twice on alarmMgr yet called once when devMgr notifies, so a repeated
        // register adds no second entry and the managers share one registry.
        lib.alarmMgr.register(1001, observer);
        lib.alarmMgr.register(1001, observer);
        lib.devMgr.notifyMessage(1001, "x");
        assertEquals(Arrays.asList("1001=x"), arrived);
        // unRegister on phoneMgr removes the entry made through alarmMgr, so "y" is never
        // delivered.
        lib.phoneMgr.unRegister(1001, observer);
        lib.devMgr.notifyMessage(1001, "y");
        assertEquals(1, arrived.size());
    }

    @Test
    public void unreachableCameraGivesAFault() {
        // With the server stopped, both a command and a mail fetch give a non-zero fault instead
        // of throwing.
        camera.stop();
        assertNotEquals(0, send(AbsApi.DEV_GET_BASE_INFO, null).faultNo);
        assertNotEquals(0, RemoteOptor.fetchMail(dev));
    }

    @Test
    public void ordinalsOfTheHandlerSwitch() {
        // Pairs of expected ordinal and AbsApi constant; the loop steps by two and names the
        // constant in each failure message.
        Object[] table = {1, AbsApi.DEV_GET_DEV_INFO, 5, AbsApi.DEV_LOGIN_SESSION_REQ, 6, AbsApi.DEV_AUTHENTICATION,
                8, AbsApi.DEV_GET_ROUTER_STATUS, 11, AbsApi.DEV_GET_BASE_INFO, 12, AbsApi.DEV_GET_BITRATE_INFO,
                13, AbsApi.DEV_GET_MODULE_STATE, 25, AbsApi.DEV_GET_UPD_INFO, 26, AbsApi.DEV_GET_HICAR_INFO,
                36, AbsApi.DEV_QUERY_RUN_TIME, 37, AbsApi.DEV_QUERY_TRACK_INFO, 39, AbsApi.DEV_GetLogonInfo,
                51, AbsApi.DEV_GET_STORAGE_STATIS, 56, AbsApi.DEV_S3_BUCKET_AUTH_GET, 62, AbsApi.DEV_GET_WIFI_CAPACITY,
                65, AbsApi.DEV_GET_SIM_STATE, 66, AbsApi.DEV_GET_4G_CAMERA_STATUS, 68, AbsApi.DEV_GET_SIM_PAUSE_STATE,
                69, AbsApi.DEV_QUERY_FLOW, 70, AbsApi.DEV_GET_TEST_DATE, 71, AbsApi.DEV_GET_VOD_STATUS,
                74, AbsApi.DEV_GET_NET_DATA_INFO, 75, AbsApi.DEV_GET_PARKING_EVENT_LIST,
                76, AbsApi.DEV_QUERY_DEVICE_WARNING_MSG, 78, AbsApi.DEV_DEVICE_BI_MSG,
                81, AbsApi.DEV_GET_CONNECT_ACC_STATUS, 82, AbsApi.DEV_QUERY_STORAGE_FILE_SIZE,
                83, AbsApi.DEV_QUERY_EVENT_NUM, 84, AbsApi.DEV_GET_GPS_GSENSOR_REFRESH,
                85, AbsApi.DEV_QUERY_WIFI_SSID_PWD, 88, AbsApi.DEV_QUERY_AR_STATE};
        for (int i = 0; i < table.length; i += 2) {
            assertEquals(table[i + 1].toString(), table[i], ((AbsApi) table[i + 1]).ordinal());
        }
        // Pins the total at 89, so a constant added anywhere also fails here.
        assertEquals(89, AbsApi.values().length);
    }
}
