package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fennera.ddppluginmain.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the plug-in's dialogs: no title, transparent window, content from the subclass. <br> <br>
 * Each dialog has a name. While it shows it is registered under that name, so it can be found
 * (getDialog), closed by name (dismissDialog) or closed with its screen (dismissAll); dismiss
 * unregisters it. show(timeout) closes it by itself after timeout seconds.
 */
public class VDialog extends Dialog {
    /** Dialogs on screen, in the order they were shown */
    private static final List<VDialog> showingDialogs = new ArrayList<VDialog>();

    private final String name;
    /** The context given by the creator (the screen); the Dialog's own one wraps it in the theme */
    private final Context ownerContext;
    /** Whether back closes the dialog; subclasses read it */
    protected boolean isBackCancel = false;

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public VDialog(Context context, String name) {
        this(context, R.style.widget_vdialog_style, name);
    }

    public VDialog(Context context, int theme, String name) {
        super(context, theme);
        this.ownerContext = context;
        this.name = name;
    }

    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void show() {
        super.show();
        synchronized (showingDialogs) {
            showingDialogs.remove(this);
            showingDialogs.add(this);
        }
    }

    /**
     * Shows the dialog and dismisses it after timeout seconds unless it is dismissed before.
     */
    public void show(int timeout) {
        show();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, timeout * 1000L);
    }

    @Override
    public void dismiss() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        synchronized (showingDialogs) {
            showingDialogs.remove(this);
        }
        super.dismiss();
    }

    /**
     * The dialog shown last under this name, or null when none shows.
     */
    public static VDialog getDialog(String name) {
        synchronized (showingDialogs) {
            for (int i = showingDialogs.size() - 1; i >= 0; i--) {
                if (showingDialogs.get(i).name.equals(name)) {
                    return showingDialogs.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Dismisses every dialog shown under this name.
     */
    public static void dismissDialog(String name) {
        for (VDialog dlg : copyShowing()) {
            if (dlg.name.equals(name)) {
                dlg.dismiss();
            }
        }
    }

    /**
     * Dismisses every dialog shown on this screen.
     */
    public static void dismissAll(Activity activity) {
        for (VDialog dlg : copyShowing()) {
            if (dlg.ownerContext == activity) {
                dlg.dismiss();
            }
        }
    }

    private static List<VDialog> copyShowing() {
        synchronized (showingDialogs) {
            return new ArrayList<VDialog>(showingDialogs);
        }
    }
}
