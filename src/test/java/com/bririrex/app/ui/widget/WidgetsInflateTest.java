/*
 * Builds a Robolectric activity and constructs each custom view, dialog and popup against it, so
 * that a missing layout, attribute or resource surfaces as an exception in this one test. The
 * views are only measured. The dialogs are shown, checked and dismissed one after another. The
 * popups are shown on the activity's decor view, and the main looper is drained before each one is
 * checked.
 */
package com.bririrex.app.ui.widget;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import com.bririrex.app.ui.widget.customactionbar.CustomActionBar;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.CheckBoxDlg;
import com.bririrex.app.ui.widget.dialog.DateTimePickerDialog;
import com.bririrex.app.ui.widget.dialog.DevicePlaceSelectDialog;
import com.bririrex.app.ui.widget.dialog.FileOperateProgressDialog;
import com.bririrex.app.ui.widget.dialog.HiCarToggleTipsDialog;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.PrivcayDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;
import com.bririrex.app.ui.widget.dialog.WifiModifyDialog;
import com.bririrex.app.ui.widget.dialog.WifiPswModifyDlg;
import com.fennera.ddppluginmain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Each widget and dialog of the first commit finds its layout and resources. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsInflateTest {

    @Test
    public void everyWidgetAndDialogInflates() {
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist by the time the dialogs and popups below need them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty attribute set, so the two-argument constructors run with no XML attributes and
        // fall back on their own defaults.
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        View[] views = {new SpeedView(activity), new UpdateLoadingView(activity), new VHorizontalListView(activity, attrs),
                new VLoadStatusView(activity), new VNetworkImageView(activity), new CustomActionBar(activity, attrs)};
        for (View view : views) {
            // A measure spec of 0 is UNSPECIFIED with size 0, which is enough to make each view
            // measure its children.
            view.measure(0, 0);
        }
        // Only constructed; nothing is shown or measured for it.
        new VWebChromeViewClient(activity);
        Dialog[] dialogs = {new CheckBoxDlg(activity), new FileOperateProgressDialog(activity), new HiCarToggleTipsDialog(activity),
                new InfoSimpleDlg(activity, "content", 0), new PrivcayDlg(activity),
                WaitingDialog.createGeneralDialog(activity, "waiting"), new WaittingCancelDlg(activity, "waiting"),
                new WifiModifyDialog(activity, "DC_mini5_01"), new WifiPswModifyDlg(activity)};
        for (Dialog dialog : dialogs) {
            dialog.show();
            // The simple class name is the assertion message, so a failure names the dialog that
            // did not show.
            assertTrue(dialog.getClass().getSimpleName(), dialog.isShowing());
            dialog.dismiss();
        }
        // DevicePlaceSelectDialog is handed its content view, so the test inflates that layout
        // itself, with no parent.
        View content = activity.getLayoutInflater().inflate(R.layout.layout_setting_place_dialog, null);
        PopupWindow[] popups = {new BottomDialog(activity, new View(activity)), new DateTimePickerDialog(activity),
                new DevicePlaceSelectDialog(activity, content)};
        for (PopupWindow popup : popups) {
            // Gravity 0 and offset 0,0 place the popup at the decor view's origin; only whether it
            // shows is tested.
            popup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
            // Runs whatever the show call posted to the main looper before isShowing is read.
            ShadowLooper.idleMainLooper();
            assertTrue(popup.getClass().getSimpleName(), popup.isShowing());
            popup.dismiss();
        }
    }
}
