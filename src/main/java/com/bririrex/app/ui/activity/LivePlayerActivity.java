package com.bririrex.app.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.util.p2p.P2PManager;

/**
 * 实时预览界面: plays the camera's live stream from its address. With the "adas_guide" extra (1 first
 * preview, 2 driver-assistance calibration) the guide is shown over the picture until tapped.
 * The camera is told the preview state when the screen shows and hides; the stream is opened anew
 * each time the screen shows (a live stream does not resume), and the screen closes when the
 * camera's link drops.
 */
public class LivePlayerActivity extends AbsActionbarActivity implements IDeviceStateListener {
    private static final String TAG = "LivePlayerActivity";
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);
        setTitle(getString(R.string.home_live_preview));
        videoView = (VideoView) findViewById(R.id.live_video_view);
        TextView guideTv = (TextView) findViewById(R.id.tv_adas_guide);
        int guide = getIntent().getIntExtra("adas_guide", 0);
        if (guide != 0) {
            guideTv.setText(guide == 2 ? R.string.adas_guide_reset : R.string.adas_guide_first_preview);
            guideTv.setVisibility(View.VISIBLE);
            guideTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });
        }
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoView.setVideoURI(Uri.parse(RemoteOptor.getDeviceBaseUrl(P2PManager.device) + "/live"));
        videoView.start();
        sendPreviewStatus(1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.stopPlayback();
        sendPreviewStatus(0);
    }

    @Override
    protected void onDestroy() {
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
        super.onDestroy();
    }

    @Override
    public void disconnected(Device device) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void connected(Device device) {
    }

    private void sendPreviewStatus(final int status) {
        new VRunnable("live_preview_status") {
            @Override
            public void vrun() {
                AppLib.getInstance().devMgr.sendPreViewStatus(P2PManager.device, status);
            }
        }.start();
    }
}
