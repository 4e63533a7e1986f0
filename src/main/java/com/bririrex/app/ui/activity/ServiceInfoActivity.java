/*
 * Service information screen whose rows, when tapped, dial the hotline, open the WeChat public
 * account screen or open a mail app addressed to the feedback address.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

/**
 * 服务信息
 */
public class ServiceInfoActivity extends AbsActionbarActivity implements View.OnClickListener {
    private static final String TAG = "ServiceInfoActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_info);
        setTitle(getString(R.string.title_service_info));
        findViewById(R.id.app_server_hotline_layout).setOnClickListener(this);
        findViewById(R.id.ddpai_wechat_public_layout).setOnClickListener(this);
        findViewById(R.id.ddpai_weibo_home_page).setOnClickListener(this);
        findViewById(R.id.app_e_mail_layout).setOnClickListener(this);
        findViewById(R.id.app_main_website_layout).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up button simply finishes the activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.app_server_hotline_layout:
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.app_server_call)));
                startActivity(intent);
                break;
            case R.id.ddpai_wechat_public_layout:
                intent = new Intent(this, WeChatPublicActivity.class);
                startActivity(intent);
                break;
            case R.id.app_e_mail_layout:
                Uri uri = Uri.parse("mailto:" + getString(R.string.app_feedback_email));
                intent = new Intent(Intent.ACTION_SENDTO, uri);

                // Checks that some app handles mailto before starting it, since startActivity
                // would otherwise throw ActivityNotFoundException; when none is found, the tap is
                // only logged.
                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
                if (resolveInfos == null || resolveInfos.isEmpty()) {
                    VLog.v(TAG, "non mail application could jump to views");
                    return;
                }
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
