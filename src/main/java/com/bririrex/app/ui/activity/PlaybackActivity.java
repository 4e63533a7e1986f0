/*
 * Shows the device's playback list in two tabs: files already downloaded, in an
 * AlbumListDisplayFragment with a fixed key, and files on the device, in a PlaybackVideoFragment
 * keyed by the device's album id. The views, pages, adapter and tabs are all set up from onCreate.
 * Back presses first leave select mode on the current page, and two localResMgr message codes
 * update the title and block swiping while files are being selected.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fennera.ddppluginmain.R;
import com.google.android.material.tabs.TabLayout;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.statistics.StatisticsEvent;
import com.bririrex.app.sdk.bz.statistics.StatisticsMgr;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.AlbumListDisplayFragment;
import com.bririrex.app.ui.fragment.HomeFragmentPageAdapter;
import com.bririrex.app.ui.fragment.PlaybackVideoFragment;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.MyViewPager;

import java.util.ArrayList;

public class PlaybackActivity extends AbsActionbarActivity {
    TabLayout tabPlayback;
    MyViewPager vpPlayback;
    private ImageView ivTitleBack;
    private TextView tvTitleContent;
    /**
     * Tab titles and pages, paired by position, with two entries each.
     */
    private ArrayList<String> mTitleList = new ArrayList<>(2);
    private ArrayList<AbsFragment> mFragments = new ArrayList<>(2);
    private HomeFragmentPageAdapter myAdapter;
    private Device mDevice;
    /**
     * Typed as AbsFragment because the two pages are different classes, so every use checks the
     * type first.
     */
    private AbsFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        StatisticsMgr.getInstance().statisticEvent(StatisticsEvent.DRIVING_RECORD, this);
    }

    private void initView() {
        // The same string is restored as the title when edit mode ends in msgArrival.
        setTitle(getResources().getString(R.string.playback_video_list));
        setContentView(R.layout.activity_playback);
        vpPlayback = (MyViewPager) findViewById(R.id.vp_playback);
        tabPlayback = (TabLayout) findViewById(R.id.tab_playback);
        ivTitleBack = (ImageView) findViewById(R.id.iv_title_back);
        tvTitleContent = (TextView) findViewById(R.id.tv_title_content);
        // Must run after the views are found, because it adds the page listener to vpPlayback.
        initFragmentList();
        myAdapter = new HomeFragmentPageAdapter(getSupportFragmentManager(), mFragments, mTitleList);
        vpPlayback.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
        // 将TabLayout与ViewPager绑定在一起
        tabPlayback.setTabMode(TabLayout.MODE_FIXED);
        tabPlayback.setupWithViewPager(vpPlayback);
        // Matched by the unRegister call in onDestroy.
        AppLib.getInstance().localResMgr.register(143399, this);
        AppLib.getInstance().localResMgr.register(143400, this);
        ivTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Each fragment type has its own isSelectMode and exitSelectMode, so both are checked;
        // back closes the activity only when neither page is selecting.
        if (currentFragment instanceof AlbumListDisplayFragment && ((AlbumListDisplayFragment) currentFragment).isSelectMode()) {
            ((AlbumListDisplayFragment) currentFragment).exitSelectMode();
            vpPlayback.setScrollEenable(true);
        } else if (currentFragment instanceof PlaybackVideoFragment && ((PlaybackVideoFragment) currentFragment).isSelectMode()) {
            ((PlaybackVideoFragment) currentFragment).exitSelectMode();
            vpPlayback.setScrollEenable(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initFragmentList() {
        // Prevents building the lists and the page listener twice, which would duplicate the tabs.
        if (mTitleList.size() != 0) {
            return;
        }
        // 已下载
        mTitleList.add(getString(R.string.file_list_item_downloaded));
        // 未下载
        mTitleList.add(getString(R.string.playback_video_list_title));
        P2PManager.getInstance();
        mDevice = P2PManager.device;
        long albumsId = VAlbum.getIdByDevice(mDevice);

        AlbumListDisplayFragment downloadedFragment = new AlbumListDisplayFragment();
        Bundle mbBundle = new Bundle();
        mbBundle.putBoolean("is_from_local_album", true);
        mbBundle.putLong("file_list_key", -60L);
        mbBundle.putString("EMPTY_TEXT", getString(R.string.title_no_download_file));
        downloadedFragment.setArguments(mbBundle);
        mFragments.add(downloadedFragment);

        // Keyed by the device album id with the play_back_list flag and no EMPTY_TEXT, unlike the
        // downloaded page keyed -60.
        PlaybackVideoFragment notDownloadFragment = new PlaybackVideoFragment();
        mbBundle = new Bundle();
        mbBundle.putLong("file_list_key", albumsId);
        mbBundle.putBoolean("play_back_list", true);
        notDownloadFragment.setArguments(mbBundle);
        mFragments.add(notDownloadFragment);

        vpPlayback.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentFragment is updated first, then select mode is cleared on every page of
                // either type.
                currentFragment = mFragments.get(position);
                for (AbsFragment fragment : mFragments) {
                    if (fragment instanceof AlbumListDisplayFragment) {
                        AlbumListDisplayFragment albumFragment = (AlbumListDisplayFragment) fragment;
                        if (albumFragment.isSelectMode()) {
                            albumFragment.exitSelectMode();
                        }
                    }
                    if (fragment instanceof PlaybackVideoFragment) {
                        PlaybackVideoFragment playbackFragment = (PlaybackVideoFragment) fragment;
                        if (playbackFragment.isSelectMode()) {
                            playbackFragment.exitSelectMode();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The starting page; onPageSelected does not fire for it.
        currentFragment = mFragments.get(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLib.getInstance().localResMgr.unRegister(this);
    }

    @Override
    public boolean msgArrival(int what, Object data) {
        // 143399 carries the selected count as an Integer, and 143400 carries a Boolean edit-mode
        // flag.
        super.msgArrival(what, data);
        switch (what) {
            case 143399:
                int count = (int) data;
                tvTitleContent.setText(String.format(getString(R.string.comm_title_choice_nums), count));
                break;
            case 143400:
                boolean isEditMode = (boolean) data;
                ivTitleBack.setImageResource(isEditMode ? R.drawable.exit_select_mode : R.drawable.common_nav_back);
                // Entering edit mode starts the counter at 0; leaving it restores the playback
                // list title.
                tvTitleContent.setText(isEditMode ? String.format(getString(R.string.comm_title_choice_nums), 0) : getString(R.string.playback_video_list));
                // Swiping is blocked during edit mode so the selection stays on one page.
                vpPlayback.setScrollEenable(!isEditMode);
                break;
        }
        return false;
    }

}
