/*
 * Runs the plug-in start from end to end under Robolectric. It builds a PluginWorld, launches the
 * splash, and answers the privacy dialog if one shows. It then waits for the screen the splash
 * starts, binds the service, and pumps until P2PManager reports a connected device. After each
 * step it prints the current screen by walking the visible views of its window and of each showing
 * dialog.
 */
package com.bririrex.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.dialog.PrivcayDlg;
import com.fennera.ddppluginmain.R;
import com.fennera.ddppluginmain.RemoteControlService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): the camera and cloud stand-ins on loopback, then the host app's part
 * and nothing more: it launches the splash with the host's extras and binds RemoteControlService.
 * Prints what the user sees on the way to the home screen: the screen, its title, its texts and
 * any dialog on it. Not named *Test, so a plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void start() {
        PluginWorld world = new PluginWorld(tmp.getRoot());
        try {
            say("camera stand-in at " + world.camera.address() + ", cloud stand-in at " + world.cloud.url());
            Intent launch = world.hostIntent();
            say("launches SplashActivity with the extras " + launch.getExtras());
            // setup() takes the splash through create, start and resume before get() returns it.
            Activity splash = world.launch(launch).get();
            // Runs the main-looper work already due, without moving the clock, so what setup
            // posted shows before printing.
            idle();
            show(splash);

            Dialog dlg = ShadowDialog.getLatestDialog();
            // The dialog only shows when no consent is stored; otherwise this block is skipped.
            if (dlg instanceof PrivcayDlg && dlg.isShowing()) {
                CheckBox box = dlg.findViewById(R.id.cb_agree_privacy);
                TextView agree = dlg.findViewById(R.id.tv_confirm);
                System.out.println("[user] ticks \"" + box.getText() + "\" and taps \"" + agree.getText() + "\"");
                box.setChecked(true);
                agree.performClick();
                idle();
                show(splash);
            }

            // Pumps for up to 30 s until the splash has started a screen; null means it started
            // none.
            Activity home = world.await(splash);
            assertTrue("the splash opened no screen", home != null);
            show(home);

            Intent bind = new Intent(world.app, RemoteControlService.class);
            // onBind is called directly on a created service, so no ServiceConnection is involved.
            IBinder binder = Robolectric.buildService(RemoteControlService.class, bind).create().get().onBind(bind);
            say("binds RemoteControlService: " + binder.getClass().getSimpleName());

            // Each pump step also joins the camera Wi-Fi whenever the plug-in waits for it, so the
            // connection can finish; the condition is checked once more when the 30 s run out.
            boolean connected = world.pump(() -> P2PManager.device != null && P2PManager.device.isConnected);
            // Lets the looper catch up so the printout shows what the connection brought.
            settle();
            say("camera stand-in connected: " + connected);
            show(home);
            // Asserted after show, so the screen is printed even when the check fails.
            assertTrue("the camera stand-in did not connect", connected);
        } finally {
            world.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone run for about a second, so the screen shows what the last events brought. */
    private static void settle() {
        // 20 steps of 50 ms advance the main looper by about one second; the 10 ms real sleeps
        // give background threads time to post.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[host] " + line);
    }

    /** Prints the open screen: its name, title, visible texts and the dialogs showing over it. */
    private static void show(Activity screen) {
        System.out.println();
        System.out.println("== screen: " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (closing)" : "") + "   title: " + title(screen));
        System.out.println("   texts: " + texts(screen.getWindow().getDecorView()));
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            if (dlg.isShowing()) {
                // An anonymous subclass has an empty simple name, so its superclass is named.
                Class<?> cls = dlg.getClass().isAnonymousClass() ? dlg.getClass().getSuperclass() : dlg.getClass();
                System.out.println("   dialog " + cls.getSimpleName() + ": "
                        + texts(dlg.getWindow().getDecorView()));
            }
        }
        System.out.println();
    }

    private static String title(Activity screen) {
        if (screen instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
            // A custom action-bar title is preferred, falling back to the activity title.
            if (bar != null && bar.getCustomView() != null) {
                TextView title = bar.getCustomView().findViewById(R.id.tv_title_content);
                if (title != null) {
                    return "\"" + title.getText() + "\"";
                }
            }
        }
        return "\"" + screen.getTitle() + "\"";
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    private static void walk(View view, List<String> out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), out);
            }
        }
    }
}
