/*
 * Shows a fault description chosen by the MESSAGE_RESION int extra and lets the user copy the
 * hotline text to the clipboard.
 */
package com.bririrex.app.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.ui.util.VToast;

/**
 * 设备故障信息界面<br>
 *    
 */

public class FaultMessageActivity extends AbsActionbarActivity  {
    private TextView  faultTitle,faultResion,faultSolve,faultHoline,faultCopy;
    public static final String MESSAGE_RESION = "message_resion";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_message);
        // The int overload resolves the string and passes it to the base class's setTitle, so it
        // lands in the custom action bar.
        setTitle(R.string.fault_info);
        faultTitle = (TextView) findViewById(R.id.fault_title);
        faultResion = (TextView) findViewById(R.id.fault_reasion);
        faultSolve = (TextView) findViewById(R.id.fault_solve);
        faultHoline = (TextView) findViewById(R.id.fault_holine);
        faultCopy = (TextView) findViewById(R.id.btn_copy);
        faultCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the hotline view's current text as a plain clip labelled "text". The
                // toast shows that text followed by the hint.
                faultHoline.setTextIsSelectable(true);
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String msg = faultHoline.getText().toString();
                cmb.setPrimaryClip(ClipData.newPlainText("text", msg));
                VToast.makeLong(msg + getString(R.string.fault_copy_hint));
            }
        });
        // A missing extra defaults to 1, which shows the SD card fault.
        initMessege(getIntent().getIntExtra(MESSAGE_RESION,1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen and is reported as handled.
        finish();
        return true;
    }

    private void initMessege(int reason) {

        // Reason 1 sets the title and cause. Reason 2 also sets the solution text. Any other value
        // leaves every view with its layout text, and the hotline text is never set here.
        switch (reason) {
        case 1:
            //设备异常无sd卡
            faultTitle.setText(R.string.fault_info_title_sdcard);
            faultResion.setText(R.string.fault_reasion_sdcard_detail);
            break;
        case 2:
            //传感器异常
            faultTitle.setText(R.string.fault_info_title_sensor);
            faultResion.setText(R.string.fault_reasion_sensor_detail);
            faultSolve.setText(R.string.fault_solve_sensor_detail);
            break;

        default:
            break;
        }

    }

}
