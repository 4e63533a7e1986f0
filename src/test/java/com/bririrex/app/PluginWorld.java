package com.bririrex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.WifiHandler;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.sdk.bz.policy.PolicyInfo;
import com.bririrex.app.sdk.utils.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/**
 * The world around the plug-in, for the tests and the start: the camera and the cloud stand-ins on
 * loopback with the settings pointing at them, the phone that joins the camera's Wi-Fi when the
 * plug-in asks for it, and the host app that launches the splash with its extras.
 */
public class PluginWorld {
    public static final String DEVICE_ID = "dev-1";
    public final CameraStandIn camera;
    public final CloudStandIn cloud;
    public final Application app;
    /** The screens that launch and follow started, in order. */
    public final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    public PluginWorld(File dir) {
        File sd = new File(dir, "sd");
        File firmware = new File(dir, "cloud");
        sd.mkdirs();
        firmware.mkdirs();
        camera = new CameraStandIn(sd);
        cloud = new CloudStandIn(firmware);
        camera.start();
        cloud.start();
        System.setProperty("dashcam.camera.address", camera.address());
        System.setProperty("dashcam.cloud.url", cloud.url());
        System.setProperty("dashcam.probe.url", cloud.url());
        System.setProperty("dashcam.host.ssid", "DC_mini5_01");
        System.setProperty("dashcam.host.password", "12345678");
        app = RuntimeEnvironment.getApplication();
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The extras the host app launches the plug-in with. */
    public Intent hostIntent() {
        Intent intent = new Intent(app, SplashActivity.class);
        intent.putExtra("accessId", "123");
        intent.putExtra("deviceId", DEVICE_ID);
        intent.putExtra("deviceName", "Dash camera");
        intent.putExtra("deviceRoomName", "Car");
        intent.putExtra("devMac", "");
        intent.putExtra("hiCarStatus", 0);
        intent.putExtra("locale", Locale.US);
        return intent;
    }

    public ActivityController<SplashActivity> launch(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        screens.add(splash);
        return splash;
    }

    /**
     * Runs the phone until done or 30 s: the main looper (50 ms of its time a step), and the
     * camera's Wi-Fi joined whenever the plug-in asks for it.
     */
    public boolean pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            joinCameraWifi();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    /** Starts the screen that {@code from} started, as the system would; null when it started none. */
    public Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, next).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps until {@code from} started a screen, then starts it; null when none came. */
    public Activity await(Activity from) {
        Activity[] next = {null};
        pump(() -> next[0] != null || (next[0] = follow(from)) != null);
        return next[0];
    }

    /** Launches the plug-in with the consent already given and returns the home screen. */
    public Activity startHome() {
        CommonUtil.setPolicyState(DEVICE_ID, PolicyInfo.POLICYTYPE_AGREE);
        SplashActivity splash = launch(hostIntent()).get();
        return await(splash);
    }

    private void joinCameraWifi() {
        for (ConnectivityManager.NetworkCallback cb : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            if (cb.getClass().getName().startsWith(WifiHandler.class.getName())
                    && !(P2PManager.device != null && P2PManager.getInstance().wifiHandler.isConnected(P2PManager.device))) {
                cb.onAvailable(ShadowNetwork.newInstance(100));
            }
        }
    }

    public void stop() {
        // a connection still being set up answers in this test, not in the next one
        if (P2PManager.device != null) {
            pump(() -> !P2PManager.getInstance().isConnecting);
        }
        camera.stop();
        cloud.stop();
    }
}
