/*
 * Shows the local album for one of three categories (urgent events, snapshots or faves), chosen by
 * an intent extra read in initData. Depending on the category, the pager holds one or two
 * AlbumListDisplayFragment pages, each configured through an argument bundle and paired with a tab
 * title. currentFragment follows the selected page so that back presses leave select mode before
 * closing the activity. Two message codes registered with localResMgr update the title, back icon
 * and pager swiping while the user selects files. A centred overlay shows auto-download progress
 * for the matching category.
 */
package com.bririrex.app.ui.activity;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fennera.ddppluginmain.R;
import com.google.android.material.tabs.TabLayout;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.statistics.StatisticsEvent;
import com.bririrex.app.sdk.bz.statistics.StatisticsMgr;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.AlbumListDisplayFragment;
import com.bririrex.app.ui.fragment.HomeFragmentPageAdapter;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.widget.MyViewPager;
import com.bririrex.app.ui.widget.RoundProgressBar;

import java.util.ArrayList;

public class LocalAlbumActivity extends AbsActionbarActivity {
    private static final String TAG = LocalAlbumActivity.class.getSimpleName();
    /**
     * Values of index: they decide which page set initFragmentList builds, the title getTitle
     * returns and whether the tips menu item is shown.
     */
    private static final int URGENT_TAB = 0;
    /**
     * 快照tab标志
     */
    private static final int SNAPSHOT_TAB = 1;
    /**
     * 收藏tab标志
     */
    private static final int FAVE_TAB = 2;

    /**
     * Intent extra key holding the category; when the extra is missing, getIntExtra falls back to
     * 0, which is the urgent-event set.
     */
    public static final String LOCAL_ALBUM_ACTIVITY_CURRENT_ITEM = "local_album_activity_current_item";

    private MyViewPager vpPlayback;
    private TabLayout tabPlayback;
    private ImageView ivTitleBack;
    private TextView tvTitleContent;
    /**
     * Tab titles, paired by position with mFragments; the adapter receives both lists, so they
     * must keep the same length and order.
     */
    public ArrayList<String> mTitleList = new ArrayList<>(4);
    public ArrayList<AbsFragment> mFragments = new ArrayList<>(4);
    private HomeFragmentPageAdapter myAdapter;
    /**
     * Album id of the P2P device; the not-downloaded pages get it as file_list_key, while the
     * downloaded and fave pages use fixed negative keys.
     */
    private long albumsId = 0;
    private Device mDevice;
    /**
     * 当前显示的类型：紧急事件、快照、收藏
     */
    private int index;
    /**
     * The page currently shown, which gets back presses first; it is set to page 0 at setup and
     * updated on every page selection.
     */
    private AlbumListDisplayFragment currentFragment;
    private RoundProgressBar progressBar;
    private RelativeLayout autoDownloadLayout;
    private int progressBarMargin;
    private int dipValue = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData: the page builders hide tabPlayback and initData wires
        // up vpPlayback, and both views are found in initView.
        initView();
        initData();
        StatisticsMgr.getInstance().statisticEvent(StatisticsEvent.DRIVING_RECORD, this);
    }

    @Override
    public void onBackPressed() {
        // While the page is in select mode, back leaves select mode instead of closing the
        // activity.
        if (!currentFragment.isSelectMode()) {
            super.onBackPressed();
        } else {
            currentFragment.exitSelectMode();
            // Re-enables the swiping that msgArrival turns off when edit mode starts.
            vpPlayback.setScrollEenable(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_fave_tips, menu);
        // index is read in initData, which then calls invalidateOptionsMenu so that this check
        // runs with the real category.
        menu.findItem(R.id.action_tips).setVisible(index == FAVE_TAB);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_tips) {
            showFaveWindow();
        }
        // Both branches fall through to the superclass, so the return value comes from it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the fave help popup below the action bar's custom view: the width is the screen width
     * minus 100 px, the height is fixed at 100 px, and the popup sits 50 px from the left edge.
     */
    private void showFaveWindow() {
        View popupView = View.inflate(LocalAlbumActivity.this, R.layout.layout_fave_popup, null);
        popupView.measure(0, 0);
        getSupportActionBar().getCustomView().measure(0, 0);
        int width = DisplayUtils.getDisplaySize(LocalAlbumActivity.this).widthPixels - 100;
        int height = 100;
        PopupWindow popWindow = new PopupWindow(popupView, width, height);
        popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the popup, or the back key, dismiss it.
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        popWindow.setFocusable(true);
        popWindow.update();
        popWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        int[] location = new int[2];
        getSupportActionBar().getCustomView().getLocationOnScreen(location);
        // Example: if the custom view's top is at y = 60, then offsetY = 60 + 100 + 50 = 210.
        int offsetY = location[1] + 100 + 50;
        popWindow.showAtLocation(getSupportActionBar().getCustomView(), Gravity.NO_GRAVITY, 50, offsetY);
    }

    private void initView() {
        setContentView(R.layout.activity_local_album);
        vpPlayback = findViewById(R.id.vp_playback);
        tabPlayback = findViewById(R.id.tab_playback);
        ivTitleBack = findViewById(R.id.iv_title_back);
        tvTitleContent = findViewById(R.id.tv_title_content);
        autoDownloadLayout = findViewById(R.id.rl_auto_download);
        progressBar = findViewById(R.id.round_progress_bar);
        // Centres the overlay: with dipValue 10 on a 1080 px wide screen at density 3, the margin
        // is 540 - 30 = 510.
        progressBarMargin = DisplayUtils.getDisplaySize(this).widthPixels / 2 - DisplayUtils.dip2px(this, dipValue);
        RelativeLayout.LayoutParams layoutParmas = (RelativeLayout.LayoutParams) autoDownloadLayout.getLayoutParams();
        layoutParmas.leftMargin = progressBarMargin;
        autoDownloadLayout.setLayoutParams(layoutParmas);
    }

    private void initData() {
        // Must be set before initFragmentList, which switches on it.
        index = getIntent().getIntExtra(LOCAL_ALBUM_ACTIVITY_CURRENT_ITEM, 0);
        initFragmentList();
        myAdapter = new HomeFragmentPageAdapter(getSupportFragmentManager(), mFragments, mTitleList);
        vpPlayback.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
        // 将TabLayout与ViewPager绑定在一起
        tabPlayback.setTabMode(TabLayout.MODE_FIXED);
        // Binds the tabs to the pages, so selecting a tab or swiping a page moves the other.
        tabPlayback.setupWithViewPager(vpPlayback);
        //是否应该显示相应的菜单（收藏的菜单中包含帮助菜单）
        invalidateOptionsMenu();
        vpPlayback.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page change clears select mode on every page, so no selection is left behind
                // on a hidden page; the cast holds because every page built here is an
                // AlbumListDisplayFragment.
                for (AbsFragment fragment : mFragments) {
                    AlbumListDisplayFragment albumFragment = (AlbumListDisplayFragment) fragment;
                    if (albumFragment.isSelectMode()) {
                        albumFragment.exitSelectMode();
                    }
                }
                currentFragment = (AlbumListDisplayFragment) mFragments.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // onPageSelected fires only on later page changes, so the starting page is set here by
        // hand.
        currentFragment = (AlbumListDisplayFragment) mFragments.get(0);
        vpPlayback.setCurrentItem(0);
        // Listens for the two codes that msgArrival handles; onDestroy removes this registration.
        AppLib.getInstance().localResMgr.register(143399, this);
        AppLib.getInstance().localResMgr.register(143400, this);
        ivTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void initFragmentList() {
        // Prevents building the lists a second time, which would add duplicate tabs and pages.
        if (mTitleList.size() != 0) {
            return;
        }
        P2PManager.getInstance();
        mDevice = P2PManager.device;
        // Computed before the switch because both two-page sets pass it to their not-downloaded
        // page.
        albumsId = VAlbum.getIdByDevice(mDevice);
        switch (index) {
            case URGENT_TAB:
                initUrgentFragmentList();
                break;
            case SNAPSHOT_TAB:
                initSnapShotFragment();
                break;
            case FAVE_TAB:
                initFaveFragment();
                break;
            default:
                break;
        }
    }

    /**
     * 本地相册选中精彩车辙时
     */
    private void initUrgentFragmentList() {
        // Two pages, in the same order as the two titles: a local downloaded list keyed -30, and a
        // live list keyed by albumsId with the urgent flag set.
        setTitle(getString(R.string.tab_urgent_event));
        //已下载
        mTitleList.add(getString(R.string.file_list_item_downloaded));
        //未下载
        mTitleList.add(getString(R.string.playback_video_list_title));
        //本地相册已下载
        AlbumListDisplayFragment downloadedFragment = new AlbumListDisplayFragment();
        Bundle mbBundle = new Bundle();
        mbBundle.putBoolean("is_from_local_album", true);
        // Fixed key for this set's downloaded list; the snapshot set uses -70 and the fave set
        // uses -40.
        mbBundle.putLong("file_list_key", -30L);
        mbBundle.putString("EMPTY_TEXT", getString(R.string.title_no_download_file));
        downloadedFragment.setArguments(mbBundle);
        mFragments.add(downloadedFragment);

        //本地相册未下载
        AlbumListDisplayFragment notDownloadFragment = new AlbumListDisplayFragment();
        // A fresh Bundle, so the second page does not inherit is_from_local_album from the first.
        mbBundle = new Bundle();
        mbBundle.putBoolean("is_from_live", true);
        mbBundle.putBoolean("is_urgent_event", true);
        mbBundle.putLong("file_list_key", albumsId);
        mbBundle.putString("EMPTY_TEXT", getString(R.string.title_no_notdownload_file));
        notDownloadFragment.setArguments(mbBundle);
        mFragments.add(notDownloadFragment);

    }

    /**
     * 当用户选中snapshot直接进入回放文件列表时
     */
    private void initSnapShotFragment() {
        // Same two-page layout as the urgent set; it differs only in the title, the downloaded key
        // and the is_snapshot_event flag.
        setTitle(getString(R.string.tab_snapshot_event));
        //已下载
        mTitleList.add(getString(R.string.file_list_item_downloaded));
        //未下载
        mTitleList.add(getString(R.string.playback_video_list_title));
        //本地已下载
        AlbumListDisplayFragment downloadedFragment = new AlbumListDisplayFragment();
        Bundle mbBundle = new Bundle();
        mbBundle.putBoolean("is_from_local_album", true);
        mbBundle.putLong("file_list_key", -70L);
        mbBundle.putString("EMPTY_TEXT", getString(R.string.title_no_download_file));
        downloadedFragment.setArguments(mbBundle);
        mFragments.add(downloadedFragment);
        //本地未下载
        AlbumListDisplayFragment notDownloadFragment = new AlbumListDisplayFragment();
        mbBundle = new Bundle();
        mbBundle.putBoolean("is_from_live", true);
        mbBundle.putBoolean("is_snapshot_event", true);
        mbBundle.putLong("file_list_key", albumsId);
        mbBundle.putString("EMPTY_TEXT", getString(R.string.title_no_notdownload_file));
        notDownloadFragment.setArguments(mbBundle);
        mFragments.add(notDownloadFragment);
    }

    private void initFaveFragment() {
        setTitle(getString(R.string.comm_btn_fave));
        mTitleList.add(getString(R.string.comm_btn_fave));
        // A single page, so the tab strip is hidden.
        tabPlayback.setVisibility(View.GONE);

        AlbumListDisplayFragment fragment = new AlbumListDisplayFragment();
        Bundle mbBundle = new Bundle();
        mbBundle.putBoolean("is_from_local_album", true);
        mbBundle.putLong("file_list_key", -40L);
        // Only this set passes an empty-state image as well as the empty text.
        mbBundle.putInt("EMPTY_IMAGE", R.drawable.ic_shoucang);
        mbBundle.putString("EMPTY_TEXT", getString(R.string.no_collect_file_yet));
        fragment.setArguments(mbBundle);
        mFragments.add(fragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both register calls made in initData.
        AppLib.getInstance().localResMgr.unRegister(this);
    }

    @Override
    public boolean msgArrival(int what, Object data) {
        // 143399 carries the selected count as an Integer, and 143400 carries a Boolean edit-mode
        // flag; the casts throw if the payload has another type.
        super.msgArrival(what, data);
        switch (what) {
            case 143399:
                int count = (int) data;
                tvTitleContent.setText(String.format(getString(R.string.comm_title_choice_nums), count));
                break;
            case 143400:
                boolean isEditMode = (boolean) data;
                ivTitleBack.setImageResource(isEditMode ? R.drawable.exit_select_mode : R.drawable.common_nav_back);
                // Entering edit mode starts the counter at 0; leaving it restores the category
                // title through getTitle.
                tvTitleContent.setText(isEditMode ? String.format(getString(R.string.comm_title_choice_nums), 0) : getTitle(index));
                // Swiping is blocked during edit mode so the selection stays on one page.
                vpPlayback.setScrollEenable(!isEditMode);
                break;
        }
        // Returns false after handling either code.
        return false;
    }

    private String getTitle(int index) {
        // An index outside the three categories yields an empty title.
        String title = "";
        if (index == URGENT_TAB) {
            title = getString(R.string.tab_urgent_event);
        } else if (index == SNAPSHOT_TAB) {
            title = getString(R.string.tab_snapshot_event);
        } else if (index == FAVE_TAB) {
            title = getString(R.string.comm_btn_fave);
        }
        return title;
    }

    //更新下载的progressbar
    public void updateAutoDownloadLayout(boolean isShow) {
        // INVISIBLE hides the overlay but keeps its space in the layout.
        autoDownloadLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateAutoProgress(final int progress, boolean isUrgent) {
        VLog.v(TAG, "index" + index + "isUrgent" + isUrgent);
        //只处理与当前页面类型对应的进度
        if (index == URGENT_TAB && !isUrgent || index == SNAPSHOT_TAB && isUrgent) {
            return;
        }
        // View changes are posted through runOnUi rather than made on the calling thread.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Both 100 and -1 end a run: the bar shows that final value and the overlay hides
                // 300 ms later, while any other value keeps the overlay visible.
                if (progress != 100 && progress != -1) {
                    autoDownloadLayout.setVisibility(View.VISIBLE);
                    VLog.i(TAG, "progress:" + progress);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setProgress(progress);
                    runOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoDownloadLayout.setVisibility(View.INVISIBLE);
                        }
                    }, 300);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Recomputed because the screen width changes on rotation; the formula is the same as in
        // initView.
        progressBarMargin = DisplayUtils.getDisplaySize(this).widthPixels / 2 - DisplayUtils.dip2px(this, dipValue);
        RelativeLayout.LayoutParams layoutParmas = (RelativeLayout.LayoutParams) autoDownloadLayout.getLayoutParams();
        layoutParmas.leftMargin = progressBarMargin;
        autoDownloadLayout.setLayoutParams(layoutParmas);
    }

}
