package com.bririrex.app.ui.util.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.p2p.IWifiP2PConnectListener;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.ui.service.ShakeHandsServicePluginMain;
import com.bririrex.app.ui.util.WifiHandler;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/** Connecting to the camera through P2PManager, as MainActivity calls it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectCameraTest {
    /**
     * The address set as the device's bleMac; the shadow remote device with this address gets the
     * GATT interceptor.
     */
    private static final String BLE_MAC = "11:22:33:44:55:66";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn cam;
    /**
     * Set once a test stops the camera, so tearDown does not stop it a second time.
     */
    private boolean camStopped;
    private Application app;
    private WifiManager wifiMgr;
    private Device device;
    /**
     * Both flags are set in the observer callback and read by waitFor conditions on the test
     * thread, hence volatile.
     */
    private volatile boolean sent143412;
    private volatile boolean sdAlarmRaised;
    /** what the listener heard: "connected" or the failure code */
    private final List<Object> outcome = new CopyOnWriteArrayList<>();
    private final IWifiP2PConnectListener listener = new IWifiP2PConnectListener() {
        @Override
        public void connectStart() {
        }

        @Override
        public void connected(Device dev) {
            outcome.add("connected");
        }

        @Override
        public void connectOnFial(int error) {
            outcome.add(error);
        }
    };
    private final IMsgObserver observer = new IMsgObserver() {
        @Override
        public boolean msgArrival(int msgId, Object msgObj) {
            // |= keeps a flag once raised; a later message with another id would otherwise clear
            // it.
            sent143412 |= msgId == 143412;
            // && evaluates the cast only for message 327939, so other payloads are never cast to
            // Alarm.
            sdAlarmRaised |= msgId == 327939 && ((Alarm) msgObj).type == 1;
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        cam = new CameraStandIn(tmp.newFolder("sd"));
        cam.start();
        // ssidOfAResetCameraGives7 changes dashcam.host.ssid after setUp and gets a different
        // outcome, so that property is read no earlier than the connect call.
        System.setProperty("dashcam.camera.address", cam.address());
        System.setProperty("dashcam.host.ssid", "DC_mini5_01");
        System.setProperty("dashcam.host.password", "12345678");
        app = RuntimeEnvironment.getApplication();
        // The context is set before firstInit.
        AppLib.getInstance().appContext = app;
        AppLib.getInstance().firstInit();
        AppLib.getInstance().devMgr.register(143412, observer);
        AppLib.getInstance().alarmMgr.register(327939, observer);
        // what the splash does for a host launch (hiCarStatus 0), on a fresh P2PManager
        VParams.putParam("device_id_tagstring", "dev-1");
        PluginOauthMgr.pluginDevice.deviceId = "dev-1";
        // Clears the singleton and the static device so initDevice and init work on a new manager.
        ReflectionHelpers.setStaticField(P2PManager.class, "mDefaultInstance", null);
        P2PManager.device = null;
        P2PManager.getInstance().initDevice(PluginOauthMgr.pluginDevice);
        P2PManager.getInstance().init(app);
        device = P2PManager.device;
        wifiMgr = app.getSystemService(WifiManager.class);
        // Wi-Fi starts on; wifiThatCannotBeEnabledGives2 turns it off again.
        wifiMgr.setWifiEnabled(true);
    }

    @After
    public void tearDown() {
        ShakeHandsServicePluginMain.setEnable(false);
        AppLib.getInstance().devMgr.unRegister(observer);
        if (!camStopped) {
            cam.stop();
        }
    }

    @Test
    public void connectWithHostCredentialsEndsConnected() {
        connect();
        assertTrue(device.isConnected);
        assertEquals("DC_mini5_01", device.ssid);
        assertEquals("DC-mini5", device.model);
        assertEquals("dc0a1b2c3d4e5f60", device.devUuid);
        assertEquals("dc0a1b2c3d4e5f60", PluginOauthMgr.pluginDevice.deviceUdId);
        assertTrue(sent143412);
        // The first three commands the camera received, in this order.
        assertEquals(Arrays.asList("API_GetSession", "API_LoginAuth", "API_GetBaseInfo"), cam.received.subList(0, 3));
        // A completed connection has also started the keep-alive service.
        assertEquals(ShakeHandsServicePluginMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void joinIsRetriedWhenTheCameraWifiWasNotFoundAtFirst() {
        // The first camera request gets onUnavailable and later ones are joined, so reaching
        // "connected" shows P2PManager asked for the network again.
        boolean[] notFound = {false};
        P2PManager.getInstance().connectNotWithWaitingDialog(listener);
        assertEquals("connected", awaitOutcome(() -> {
            for (ConnectivityManager.NetworkCallback cb : cameraRequests()) {
                if (!notFound[0]) {
                    notFound[0] = true;
                    cb.onUnavailable();
                } else {
                    joinCameraWifi();
                }
            }
        }));
        assertTrue(device.isConnected);
    }

    @Test
    public void wifiThatCannotBeEnabledGives2() {
        wifiMgr.setWifiEnabled(false);
        // With Wi-Fi not modifiable it stays off, and the connect ends with code 2 before any
        // command reaches the camera.
        shadowOf(wifiMgr).setWifiModifiable(false);
        P2PManager.getInstance().connectNotWithWaitingDialog(listener);
        assertEquals(2, awaitOutcome(null));
        assertTrue(cam.received.isEmpty());
    }

    @Test
    public void ssidOfAResetCameraGives7() {
        System.setProperty("dashcam.host.ssid", "HiCam-0001");
        P2PManager.getInstance().connectNotWithWaitingDialog(listener);
        assertEquals(7, awaitOutcome(this::joinCameraWifi));
        assertTrue(cam.received.isEmpty());
    }

    @Test
    public void baseInfoWithoutModelGivesMinus1() {
        // A base-info reply without a model ends with -1, leaves the device disconnected and
        // clears isConnecting.
        cam.baseInfo.remove("model");
        P2PManager.getInstance().connectNotWithWaitingDialog(listener);
        assertEquals(-1, awaitOutcome(this::joinCameraWifi));
        assertFalse(device.isConnected);
        assertFalse(sent143412);
        assertFalse(P2PManager.getInstance().isConnecting);
    }

    @Test
    public void bleReadsTheSsidOverGatt() {
        // An old SSID, so the test sees it replaced by the one read over GATT.
        device.ssid = "DC_old";
        device.bleMac = BLE_MAC;
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        // the camera's GATT service: the plug-in writes commands, the camera answers by indication
        BluetoothGattService service = new BluetoothGattService(uuid("fd01"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(uuid("2a01"),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a00"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(indicate);
        AtomicReference<BluetoothGatt> gatt = new AtomicReference<>();
        // Runs when the plug-in opens GATT: it offers the service, allows indications on indicate,
        // keeps the BluetoothGatt for the loop below and reports the connection.
        shadowOf(adapter.getRemoteDevice(BLE_MAC)).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(indicate);
            gatt.set(g);
            shadowOf(g).notifyConnection(BLE_MAC);
        });
        // The camera's answer to the SSID query, Base64-encoded without line breaks.
        byte[] reply = Base64.encode("{\"API_QueryWifiSsidPwd\":{\"ssid\":\"DC_ble\",\"status\":true}}"
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        boolean[] answered = {false};

        P2PManager.getInstance().connectNotWithWaitingDialog(listener);
        assertEquals("connected", awaitOutcome(() -> {
            BluetoothGatt g = gatt.get();
            // Answers once, and only after the plug-in wrote exactly the query; joinCameraWifi
            // runs on every step regardless.
            if (!answered[0] && g != null && shadowOf(g).getLatestWrittenBytes() != null
                    && "{\"API_QueryWifiSsidPwd\":\"\"}".equals(new String(shadowOf(g).getLatestWrittenBytes(), StandardCharsets.UTF_8))) {
                answered[0] = true;
                shadowOf(g).getGattCallback().onCharacteristicChanged(g, indicate, reply);
            }
            joinCameraWifi();
        }));
        assertEquals("DC_ble", device.ssid);
    }

    @Test
    public void pushedSdCardMessageArrivesThroughTheKeepAliveAndRaisesItsAlarm() throws Exception {
        connect();
        // Queued on the camera before the keep-alive starts, so the alarm can only arrive through
        // that service.
        cam.queueMail("MSG_MMCWarning", new JSONObject().put("error", 1));
        startKeepAlive();
        assertTrue("SD-card alarm raised", waitFor(() -> sdAlarmRaised));
        assertTrue(device.isConnected);
    }

    @Test
    public void stoppingTheCameraDisconnects() {
        connect();
        startKeepAlive();
        cam.stop();
        // Set before waiting, so tearDown skips cam.stop even if the wait fails.
        camStopped = true;
        assertTrue("disconnected", waitFor(() -> !device.isConnected));
        // Disconnecting also drops the session.
        assertEquals(null, device.session);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ShakeHandsServicePluginMain.class.getName(), stopped.getComponent().getClassName());
    }

    private void connect() {
        P2PManager.getInstance().connectNotWithWaitingDialog(listener);
        assertEquals("connected", awaitOutcome(this::joinCameraWifi));
    }

    /** the system starts the service P2PManager (re)started */
    private void startKeepAlive() {
        // Drops the stop recorded during connect, so getNextStoppedService in
        // stoppingTheCameraDisconnects sees only the stop after the camera goes away.
        shadowOf(app).getNextStoppedService();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ShakeHandsServicePluginMain.class, started).create().startCommand(0, 1);
    }

    /** the phone joins the camera's Wi-Fi once the plug-in asked for it */
    private void joinCameraWifi() {
        for (ConnectivityManager.NetworkCallback cb : cameraRequests()) {
            // onAvailable is sent only while WifiHandler reports no connection, so repeated loop
            // steps do not announce the network again.
            if (!P2PManager.getInstance().wifiHandler.isConnected(device)) {
                cb.onAvailable(ShadowNetwork.newInstance(100));
            }
        }
    }

    /** the network requests WifiHandler made for the camera's access point */
    private List<ConnectivityManager.NetworkCallback> cameraRequests() {
        List<ConnectivityManager.NetworkCallback> requests = new ArrayList<>();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Prefix matching picks WifiHandler's own callback classes, including nested ones, and
            // leaves other registered callbacks out.
            if (cb.getClass().getName().startsWith(WifiHandler.class.getName())) {
                requests.add(cb);
            }
        }
        return requests;
    }

    /** runs the main looper (50 ms of its time a step) until the listener heard the outcome */
    private Object awaitOutcome(Runnable world) {
        // world runs once per step before the check, so the system's answers arrive within the
        // same loop.
        waitFor(() -> {
            if (world != null) {
                world.run();
            }
            return !outcome.isEmpty();
        });
        // More than one callback fails here, as well as none.
        assertEquals("one outcome", 1, outcome.size());
        return outcome.get(0);
    }

    private boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock 50 ms and runs the tasks due; the 10 ms sleep lets
            // background threads work. 30 s is the limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit id on the Bluetooth base UUID, so "fd01" becomes
        // 0000fd01-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
