/*
 * Shows two version strings: the app version from AppLib's appVer and the connected device's
 * display version from P2PManager. When either value is empty, a "please connect device" prompt is
 * shown in its place. Both values are read once in onCreate, so the screen does not change if they
 * change while it is open.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.p2p.P2PManager;

/**
 * 版本信息界面
 * 
 */
public class VersionInfoActivity extends AbsActionbarActivity {
    /** 插件版本号 */
    private TextView pluginVersionTv;
    /** 设备版本号 */
    private TextView deviceVerTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);

        setTitle(getString(R.string.version_info));

        pluginVersionTv = (TextView) findViewById(R.id.tv_plugin_version);
        deviceVerTv = (TextView) findViewById(R.id.device_ver_tv);
        pluginVersionTv.setText(
                StringUtils.isEmpty(AppLib.getInstance().appVer) ? getString(R.string.please_connect_device) : AppLib.getInstance().appVer);
        pluginVersionTv.setTextColor(
                StringUtils.isEmpty(AppLib.getInstance().appVer) ? getResources().getColor(R.color.text_color_secondary) : getResources()
                        .getColor(R.color.text_color_secondary));

        // The device field is dereferenced without a null check, so P2PManager must already hold a
        // device object when this screen opens.
        deviceVerTv.setText(StringUtils.isEmpty(P2PManager.getInstance().device.getDisplayVersion()) ? getString(R.string.please_connect_device)
                : P2PManager.getInstance().device.getDisplayVersion());
        deviceVerTv.setTextColor((StringUtils.isEmpty(P2PManager.getInstance().device.getDisplayVersion()) ? getResources()
                : getResources()).getColor(R.color.text_color_secondary));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home button closes the screen, but the event is still passed to the superclass,
        // and its return value is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
