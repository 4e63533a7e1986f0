/*
 * Fills a read-only device information screen from P2PManager's device: MAC, serial, model, and
 * the stored Wi-Fi SSID and password. The MAC and serial are set only when non-empty; the other
 * three are set unconditionally.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;
import com.huawei.smarthome.plugin.communicate.PluginDevice;
import com.huawei.smarthome.plugin.communicate.PluginOauthMgr;
import com.bririrex.app.ui.util.p2p.P2PManager;

/**
 * 
 * 设备信息界面<br> 
 */
public class DeviceInfoActivity extends AbsActionbarActivity {
    private TextView companyTv;
    private PluginDevice device;
    private TextView macTv;
    private TextView serialidTv;
    private TextView modelTv;

    private TextView tvSsid;
    private TextView tvPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        setTitle(getString(R.string.title_device_info));

        device = PluginOauthMgr.pluginDevice;

        companyTv = (TextView) findViewById(R.id.tv_product_company);
        macTv = (TextView) findViewById(R.id.tv_mac);
        serialidTv = (TextView) findViewById(R.id.tv_serialid);
        modelTv = (TextView) findViewById(R.id.tv_product_model);
        tvSsid = (TextView) findViewById(R.id.tv_ssid);
        tvPwd = (TextView) findViewById(R.id.tv_pwd);

        // MAC and serial are kept as the camera's base info gives them (plain text) and are shown
        // only if non-empty.
        String macAddress = P2PManager.device.macAddr;
        if (!TextUtils.isEmpty(macAddress)) {
            // The MAC is shown in upper case whatever the case of the stored text.
            macTv.setText(macAddress.toUpperCase());
        }

        String sn = P2PManager.getInstance().device.sn;
        if (!TextUtils.isEmpty(sn)) {
            serialidTv.setText(sn);
        }

        // Set without an empty check, so a null value shows as empty text.
        modelTv.setText(P2PManager.device.model);
        tvSsid.setText(P2PManager.device.getSsid());
        tvPwd.setText(P2PManager.device.getWifiPwd());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button finishes the screen, and the item is still passed on to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
