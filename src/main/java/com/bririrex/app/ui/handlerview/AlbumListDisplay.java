/*
 * Shows a device album's images and videos in a grid split into per-day sections, and lets the
 * user select files to delete or download. init(Intent) reads the list flags, and init(long)
 * builds the views, starts loading, builds the bottom menu and registers listeners; it must run
 * before any reload, because mDev, resMgr and the collections are set there. LoadDataTask picks a
 * source by those flags and fileListKey in the background, doSection numbers the day sections, and
 * onPostInit hands the list to ThumbListAdapter. Download callbacks reach the onDown* methods
 * through uiHandler, which update row holders, the type-keyed downloaded maps and the manual
 * batch, while msgArrival reloads or resets the view on app messages.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.bumptech.glide.Glide;
import com.fennera.ddppluginmain.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.DownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.p2p.DeviceConnectStateUtil;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.VTimeFormat;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImageAndVideoActivity;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.DrawableUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.util.widget.WeakVTask;
import com.bririrex.app.ui.widget.RoundProgressBar;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.FileOperateProgressDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered as an IDeviceStateListener so that a disconnect closes the progress dialog, and as an
 * IMsgObserver so that msgArrival receives the numeric messages subscribed to in
 * initDownloadListener. onDestroy undoes the registrations with localResMgr, devMgr, liveMgr and
 * the connect-state helper.
 */
public class AlbumListDisplay extends AbsHandlerView implements IDeviceStateListener, IMsgObserver {

    public static final String TAG = "AlbumListDisplay";

    public final static int PRE_LOAD_FILE_SIZE  = 40;
    /**
     * Intent extra keys. init(Intent) reads FILE_LIST_KEY, IS_FROM_LIVE, IS_SNAPSHOT_EVENT,
     * IS_URGENT_EVENT, PLAY_BACK_LIST and IS_FROM_LOCAL_ALBUM, and startImagePagerActivity passes
     * several of them on to the viewer activity.
     */
    public static final String FILE_LIST_KEY = "file_list_key";
    public static final String IS_FROM_LIVE = "is_from_live";
    public static final String IS_SNAPSHOT_EVENT = "is_snapshot_event";
    public final static String IS_SPECIAL_CONFIG_CAM = "is_special_config_cam";
    public static final String IS_URGENT_EVENT = "is_urgent_event";

    public static final String PLAY_BACK_LIST = "play_back_list";
    public static final String IS_FROM_LOCAL_ALBUM = "is_from_local_album";

    public static final String IS_FROM_APP_STORAGE = "is_from_app_storage";

    public static final String KEY_DELETE_MODE_TYPE = "key_delete_mode_type";
    public static final String KEY_DELETE_MODE_ID = "key_delete_mode_id";

    /**
     * Column count used to size each square cell: width = (screen width − 22dp) / NUM_COLUMN. For
     * example, if 22dp is 66 px on a 1080 px wide screen, each cell is (1080 − 66) / 4 = 253 px
     * wide and 253 px high.
     */
    public static final int NUM_COLUMN = 4;

    private Context context;
    private ThumbListAdapter dayListAdapter;
    private ProgressBar pbDownloadBottom;
    private TextView tvDownloadBottomTitle;
    private TextView tvDownloadBottomProgress;
    private TextView tvDownloadBottomCancel;
    private BottomDialog bottomDialogDownload;
    private BottomDialog bottomDlg;
    private WaitingDialog waitingDialog;

    private StickyGridHeadersGridView albumGridView;
    private ImageView ivAlbumListDisplayEmpty;
    private TextView tvAlbumListDisplayEmpty;
    private ImageView ivRemindPopup;

    /**
     * Filled by downFile with the selected files whose local copy does not exist. onDownFinish and
     * onDownError remove entries whose name equals the callback's remote path, and an empty list
     * ends the manual batch.
     */
    private List<VBaseFile> tempUnDownFileList; // 临时待下载列表
    private List<VBaseFile> fileList;
    /**
     * Files picked in select mode. Its size is broadcast as message 143399 after every change, and
     * exitSelectMode and selectCancel clear it.
     */
    private HashSet<VBaseFile> selectSet;
    private OnAutoDownloadListener onAutoDownloadListener;
    private LocalResService resMgr;
    private DownloadMgr downMgr;
    public boolean isPlayBackList;
    private boolean onTouch;
    private boolean isSelectMode = false;
    private Device mDev;

    private boolean isInit = false;

    private LoadDataTask loadTask;
    private long albumId;
    /**
     * Size of the manual batch when it started, so the dialog can show done/total as total minus
     * what is left in tempUnDownFileList. For example, 5 queued with 2 left shows 3 of 5.
     */
    private int tempUnDownFileTotalSize;
    /**
     * Files downloaded in this session, keyed by VBaseFile.getType(). loadFiles lists them ahead
     * of the database rows, and autoDownload skips types 0 and 1 so those are not queued again.
     */
    protected SparseArray<List<VBaseFile>> downloadedImages;
    protected SparseArray<List<VBaseFile>> downloadedVideos;
    private FileOperateProgressDialog progressDialog;
    /**
     * True from downFile until reset(). While it is set, download callbacks drive the operation
     * dialog instead of the auto-download listener, and exitSelectMode does not restart auto
     * download. DeviceDownloadMgr.isManualDownload mirrors it.
     */
    private boolean isManualDownload;
    /** a file of the manual batch failed */
    private boolean hasDownloadError;
    private boolean isFromLive = false;
    private boolean isFromLocalAlbum = false;
    private boolean isSnapshotEvent = false;
    private boolean isUrgentEvent = false;
    /**
     * Stays NUKNOWN_ID unless init finds, for a live list, an associated device that is its own
     * parent and has a slave. loadFiles then also queries the slave's album wherever
     * VAlbum.isContain accepts this key.
     */
    private long associateDevFileListKey = VAlbum.NUKNOWN_ID;// 从设备获取到的关联设备的id
    private String progressStr;
    /**
     * Midnight today and midnight tomorrow in milliseconds. A header shows the "today" label when
     * the file's createTime lies strictly between them.
     */
    private long todayTime;
    private long todayTimeMax;
    /**
     * Negative values choose one of the local queries in loadFiles. Any other value is used as the
     * album id to query, and a bundle without FILE_LIST_KEY yields 0 here.
     */
    private Long fileListKey = VAlbum.NUKNOWN_ID;
    private boolean isDelete;
    private int imageSelectNum = 0;
    private int videoSelectNum = 0;
    private boolean isDestroy = false;
    /**
     * 是否有紧急事件
     */
    private boolean isHaveUrgentFile;
    /**
     * Group name handed to every row Holder. onDestroy destroys this task group.
     */
    private String itemTaskGroupName = VItemTask.obtainGroupName();
    private int fileItemWidth;
    private int fileItemHeight;
    /**
     * Once updateGrideSpace sets it, getView reapplies the current cell size to recycled rows as
     * well as to new ones.
     */
    private boolean isOnconfigChange;
    private PopupWindow remindPopupWindow;
    /**
     * Maps a formatted date to its section number. doSection clears and rebuilds it on every load.
     */
    private Map<String, Integer> sectionMap = new ArrayMap<>();
    /**
     * Maps a section number to the files of that day, for the header select-all box. It is filled
     * only for non-playback lists, because the playback branch of doSection skips it.
     */
    private Map<Integer, List<VBaseFile>> sectionMapVBaseFile = new HashMap<>();
    private Map<String, Boolean> hasSRMap = new ArrayMap<>();
    /**
     * Playback headers only: timeSlotMap holds the "start-end" text per section, and startTimeMap
     * keeps the section's first start time so that later files can extend the slot.
     */
    private SparseArray<String> timeSlotMap = new SparseArray<>();
    private SparseArray<String> startTimeMap = new SparseArray<>();
    public HashMap<Long, Integer> listStringHashMap = new HashMap<>();
    private View emptyView;
    private boolean mIsSelectAll;
    private View bottomMenu;
    private View bottomMenuLayout;

    /**
     * All three constructors only store the context and inflate the same layout. Views are looked
     * up and state is built in init, so init must run before refreshUI, initData or any callback.
     */
    public AlbumListDisplay(Context context) {
        super(context);
        this.context = context;
        View.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    public AlbumListDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    public AlbumListDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        View.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    /**
     * Recomputes the cell size for the new screen width and redraws the grid. If the progress
     * dialog is showing, the operation dialog is first shown again with progressStr as its title.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (progressDialog != null && progressDialog.isShowing()) {
            showOperateFileDialog(progressStr, false);
        }
        updateGrideSpace(true, true);
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Reloads without the first-load flag, so a playback list reads the cached camera list instead
     * of querying the camera again.
     */
    @Override
    public void refreshUI() {
        initData(false);
    }

    @Override
    public void onDestroy() {
        // Set first so that a load still running in the background returns early in onPostInit
        // instead of touching views after teardown.
        isDestroy = true;
        // 销毁和相册相关的任务
        VItemTask.destroyTaskGroup(itemTaskGroupName);
        uiHandler.destroy();
        if (downMgr != null) {
        downMgr.unRegisterListener(downloadListener);
        }
        AppLib.getInstance().localResMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
        AppLib.getInstance().liveMgr.unRegister(this);
        DeviceConnectStateUtil.getInstance().unRegisterDeviceStateListener(this);
    }

    /**
     * The order matters: iniGlobalVariables builds the collections and resMgr that loadFiles reads
     * before initData starts the first load. The flags set by init(Intent) must already be in
     * place because the view setup and the load both read them. mDev is the current P2PManager
     * device and is not checked for null here.
     */
    public void init(long fileListKey) {
        this.fileListKey = fileListKey;
        iniGlobalVariables();
        P2PManager.getInstance();
        mDev = P2PManager.device;
        albumId = VAlbum.getIdByDevice(mDev);
        VLog.i(TAG, "AlbumListDisplay init fileListKey=" + fileListKey + " albumId:" + albumId+" mDev:"+mDev);

        // Only live lists of a device that is associated and its own parent also show the slave
        // device's files, through the slave's album id.
        if ((isFromLive) && mDev != null && mDev.isAssociated() && mDev.isAssociaParentSelf()) {
            Device subDev = mDev.getSlaveDev();
            if(subDev != null ){
                associateDevFileListKey = VAlbum.getIdByDevice(subDev);
            }
        }
        emptyView = findViewById(R.id.empty_layout);
        ivAlbumListDisplayEmpty = (ImageView) findViewById(R.id.iv_album_list_display_empty);
        tvAlbumListDisplayEmpty = (TextView) findViewById(R.id.tv_album_list_display_empty);
        ivAlbumListDisplayEmpty.setImageResource(R.drawable.ic_wujilu);

        ivRemindPopup = (ImageView) findViewById(R.id.iv_remind_popup);
        bottomMenuLayout = findViewById(R.id.bottom_menu_layout);
        albumGridView = (StickyGridHeadersGridView) this.findViewById(R.id.gridview);
        albumGridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> adapterView, View view, long section) {
                // The grid draws its headers without laying them out, so their checkbox gets no
                // tap of its own: in select mode a tap on the header selects or unselects the day.
                if (isSelectMode && view.findViewById(R.id.iv_head_select_all) != null) {
                    view.findViewById(R.id.iv_head_select_all).performClick();
                    return;
                }
                // The header id that getHeaderId returns is a section number starting at 1, so the
                // argument is shifted by one before it is matched against cached headers. The grid
                // then scrolls to that header's last bound position; if no cached header matches,
                // nothing happens.
                section += 1;
                List<HeaderViewHolder> allHeaderCacheView = dayListAdapter.getAllHeaderCacheView();
                if (allHeaderCacheView == null || allHeaderCacheView.isEmpty()) {
                    return;
                }
                for (HeaderViewHolder item : allHeaderCacheView) {
                    if (item.section == section) {
                        albumGridView.smoothScrollToPosition(item.position);
                        return;
                    }
                }
            }
        });
        dayListAdapter = new ThumbListAdapter();
        albumGridView.setAdapter(dayListAdapter);
        // Headers scroll with the grid instead of sticking to the top.
        albumGridView.setAreHeadersSticky(false);
        ivRemindPopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (remindPopupWindow != null && remindPopupWindow.isShowing()) {
                    dismissRemindPopupWindow();
                } else {
                    showRemindPopupWindow();
                }
			}
		});
        // initBottomMenu must run before select mode is entered, because intoSelectMode and
        // updateSelectNum use bottomDlg and bottomMenu. The listeners are registered last.
        initData(true);
        initBottomMenu();
        initDownloadListener();
    }

    /**
     * A null intent leaves the view unbuilt. Without extras, the flags keep their defaults and
     * fileListKey stays NUKNOWN_ID; with extras but no FILE_LIST_KEY, getLong gives 0.
     */
    public void init(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            fileListKey = bundle.getLong(FILE_LIST_KEY);
            isFromLive = bundle.getBoolean(IS_FROM_LIVE, false);
            isSnapshotEvent = bundle.getBoolean(IS_SNAPSHOT_EVENT, false);
            isUrgentEvent = bundle.getBoolean(IS_URGENT_EVENT, false);
            isPlayBackList = bundle.getBoolean(PLAY_BACK_LIST, false);
            isFromLocalAlbum = bundle.getBoolean(IS_FROM_LOCAL_ALBUM, false);
        }
        VLog.i(TAG, "isFromLive:" + isFromLive + "isSapshotEvent:" + isSnapshotEvent);
        init(fileListKey);
    }

    private void iniGlobalVariables() {
        resMgr = AppLib.getInstance().localResMgr;
        downMgr = resMgr.downMgr;
        fileList = new ArrayList<VBaseFile>();
        selectSet = new HashSet<VBaseFile>();
        tempUnDownFileList = new ArrayList<VBaseFile>();
        downloadedImages = new SparseArray<List<VBaseFile>>();
        downloadedVideos = new SparseArray<List<VBaseFile>>();
        // Day bounds are fixed here at init, so a view left open past midnight keeps labelling the
        // previous day as today.
        todayTime = TimeUtils.weeHours(new Date(), 0).getTime();
        todayTimeMax = TimeUtils.weeHours(new Date(), 1).getTime();
        // The screen width cached in VParams is preferred; 0 means it has not been stored, so the
        // display metrics are used instead.
        int screenWidth = (Integer) VParams.getParam("screen_width_tagint", 0);
        if (screenWidth == 0) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        }

        fileItemWidth = (screenWidth - DisplayUtils.dip2px(context, 22)) / NUM_COLUMN;
        fileItemHeight = fileItemWidth;
        // On a wide screen this replaces the width computed above with one based on the resources'
        // display metrics. With isNeedNotify false, no redraw is requested.
        updateGrideSpace(false, false);
    }
    
	/**
	 * Rebuilds the popup on every call. The popup and the icon are measured with unspecified specs
	 * (0, 0) so the popup width is known before it is shown.
	 */
	public void showRemindPopupWindow() {
		
		View popView = View.inflate(context, R.layout.view_urgent_popup_layout,
				null);
		ivRemindPopup.setVisibility(VISIBLE);
        popView.measure(0, 0);
        ivRemindPopup.measure(0, 0);
        int cW = popView.getMeasuredWidth();
        remindPopupWindow = new PopupWindow(popView,
        		cW, ViewGroup.LayoutParams.WRAP_CONTENT);
        remindPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // An empty BitmapDrawable background together with setOutsideTouchable and setFocusable
        // lets a tap outside or Back dismiss the popup.
        remindPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        remindPopupWindow.setOutsideTouchable(true);
        remindPopupWindow.setTouchable(true);
        remindPopupWindow.setFocusable(true);
        remindPopupWindow.update();
        remindPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        //获取警告框的座标
        int[] location = new int[2];
        ivRemindPopup.getLocationOnScreen(location);
        int clickX = location[0];
        int clickY = location[1];
        // Places the popup to the left of the icon, top-aligned with it: x = iconX − popupWidth −
        // 10. For example, an icon at (900, 200) and a 300 px popup give (590, 200).
        remindPopupWindow.showAtLocation(ivRemindPopup, Gravity.NO_GRAVITY, clickX - remindPopupWindow.getWidth()-10, clickY);
		
	}
	public void dismissRemindPopupWindow(){
		if (remindPopupWindow != null && remindPopupWindow.isShowing()) {
			remindPopupWindow.dismiss();
        }
	}

    /**
     * Reloads the list through the one LoadDataTask. While a finger is down on a grid item outside
     * select mode the reload is skipped, and the touch-up calls initData itself.
     */
    public void initData(boolean isInit) {
        // A reload asked for before the first load ran keeps it the first one (loadFiles clears it)
        this.isInit = this.isInit || isInit;
        // 触摸不加载
        if (onTouch && !isSelectMode) {
            return;
        }

        // Live and playback lists are not reloaded while the camera reports its SD card as not OK;
        // the current grid stays as it is. mDev must be set by init first.
        if (!mDev.isSdcardStatsOK() && (isFromLive || isPlayBackList)) {
            return;
        }

        // One task is created lazily and restarted for every reload.
        if (loadTask == null) {
            loadTask = new LoadDataTask(this);
        }
        loadTask.startVTask();
    }

    /**
     * 按日期分组，同一天的文件归入同一个section
     */
    private synchronized void doSection(List<VBaseFile> files) {
        // Works on clones in reversed order and numbers a new section each time an unseen date
        // string appears, starting at 1. For example, dates D1, D1, D2 after the reverse give
        // sections 1, 1, 2. After the pass the clones are sorted by VBaseFile's natural order and
        // written back into the caller's list, which loadFiles returns.
        List<VBaseFile> sortList = new ArrayList<VBaseFile>();
        for (VBaseFile file : files) {
            sortList.add((VBaseFile) file.clone());
        }
        Collections.reverse(sortList);
        sectionMap.clear();
        timeSlotMap.clear();
        Map<Integer, List<VBaseFile>> sections = new HashMap<>();
        int section = 1;
        for (VBaseFile file : sortList) {
            // Only video files get a date, section and time slot in playback lists. Other files
            // are skipped here but stay in the returned list.
            if (isPlayBackList) {
                if (!file.isVideoFile()) {
                    continue;
                }
                String date = getFileDate(file);
                file.setDatetime(date);
                long createTime = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(file.getName()));
                if (!sectionMap.containsKey(date)) {
                    file.setSection(section);
                    String startTime = SportUtils.getStringTimeSlot(createTime);
                    // endTime − startTime is in seconds and is turned into milliseconds. For
                    // example, a first video created at 10:00 lasting 60 s makes the slot 10:00 to
                    // 10:01.
                    String endTime = SportUtils.getStringTimeSlot(createTime
                            + (((VVideo) file).endTime - ((VVideo) file).startTime) * 1000L);
                    sectionMap.put(date, section);
                    timeSlotMap.put(section, startTime + "-" + endTime);
                    startTimeMap.put(section, startTime);
                    section++;
                } else {
                    // A later file of the same date replaces the slot's end with its own creation
                    // time. For example, a video created at 10:05 turns the slot into 10:00 to
                    // 10:05.
                    file.setSection(sectionMap.get(date));
                    String endTime = SportUtils.getStringTimeSlot(createTime);
                    timeSlotMap.put(sectionMap.get(date), startTimeMap.get(file.getSection()) + "-" + endTime);
                }
            } else {
                String date = getFileDate(file);
                file.setDatetime(date);
                if (!sectionMap.containsKey(date)) {
                    file.setSection(section);
                    sectionMap.put(date, section);
                    section++;
                    List<VBaseFile> sectionFiles = new CopyOnWriteArrayList<VBaseFile>();
                    sectionFiles.add(file);
                    sections.put(file.getSection(), sectionFiles);
                } else {
                    file.setSection(sectionMap.get(date));
                    // This relies on the section having been created by the branch above in this
                    // same pass.
                    sections.get(file.getSection()).add(file);
                }
            }
            // 支持后拉设备的直播文件标记为关联文件
            if (isFromLive && !file.getIsAssociateFile() && mDev != null && VerConstant.isSupportPostCam(mDev)) {
                // getIsAssociateFile is checked first, so each file is flagged and written to the
                // database once; later reloads skip it. This write runs on the load's background
                // thread.
                file.setIsAssociateFile(true);
                if (file.isVideoFile()) {
                    AppLib.getInstance().localResMgr.videoDao.update((VVideo) file);
                } else {
                    AppLib.getInstance().localResMgr.imageDao.update((VImage) file);
                }
            }
        }
        // The whole map is replaced, so header select-all reads the new grouping after a reload.
        sectionMapVBaseFile = sections;
        listStringHashMap.clear();
        // Sorting comes after numbering, so the section numbers follow the reversed input order
        // while the grid follows the natural order.
        Collections.sort(sortList);
        // Refills the caller's list in place; loadFiles returns that same list.
        files.clear();
        files.addAll(sortList);
    }

    /**
     * Static, so the queued runnable holds only the device and the flag. It switches super
     * download for device.getCurConnectDev() through devMgr; downFile starts it with true through
     * VThreadPool.
     */
    private static final class SuperDownloadRunnable extends VRunnable {

        Device device;
        boolean enable;

        SuperDownloadRunnable(String name, Device device, boolean enable) {
            super(name);
            this.device = device;
            this.enable = enable;
        }

        @Override
        public void vrun() {
            AppLib.getInstance().devMgr.setSuperDownloadEnable(device.getCurConnectDev(), enable);
        }
    }

    /**
     * Holds the display weakly. doInBackground runs loadFiles and onPostExecute hands the list to
     * onPostInit, which returns early if the display is gone or destroyed.
     */
    private static class LoadDataTask extends WeakVTask<AlbumListDisplay, Object, Object> {

        LoadDataTask(AlbumListDisplay albumListDisplay) {
            super(albumListDisplay);
        }

        @Override
        protected void onPostExecute(Object data) {
            onPostInit((List<VBaseFile>) data);
        }

        @Override
        protected Object doInBackground(Object obj) {
            return loadFiles(obj);
        }

        /**
         * This runs in the background through doInBackground(). The weak reference is dereferenced without a
         * null check, so the display must still be alive when the task runs.
         */
        protected List<VBaseFile> loadFiles(Object obj) {
            // Each load first sends a preview status of 0 for the current P2P device.
            P2PManager.getInstance();
            AppLib.getInstance().devMgr.sendPreViewStatus(P2PManager.device, 0);
            AlbumListDisplay display = owner.get();
            // The source is chosen in this order: live flag, playback flag, then the special
            // fileListKey values, and otherwise fileListKey as an album id. Live and playback
            // lists stay empty while the P2P device is not connected.
            List<VBaseFile> temp = new ArrayList<VBaseFile>();
            VLog.i(TAG, "albumListDisplay.isFromLive:" + display.isFromLive + "albumListDisplay.isPlayBackList:" + display.isPlayBackList + "albumListDisplay.fileListKey:" + display.fileListKey);
            if (display.isFromLive) {
                P2PManager.getInstance();
                if (P2PManager.device.isConnected) {
                    // Urgent lists read type 0 rows of albumId, and also of the associated
                    // device's album, with this session's type 0 downloads placed first. Snapshot
                    // lists read types 1 and 8 by fileListKey instead.
                    if (display.isUrgentEvent) { // 紧急事件
                        // Downloaded-this-session files (type 0) are added before the database
                        // rows, which hold the files not downloaded.
                        List<VBaseFile> imgsDownload = display.downloadedImages.get(0);
                        if (imgsDownload != null && !imgsDownload.isEmpty()) {
                            temp.addAll(imgsDownload);
                        }
                        temp.addAll(display.resMgr.imageDao.queryImageByAlbumIdAndType(display.albumId, 0));
                        if (VAlbum.isContain(display.associateDevFileListKey, true)) {
                            temp.addAll(display.resMgr.imageDao.queryImageByAlbumIdAndType(display.associateDevFileListKey, 0));
                        }
    
                        List<VBaseFile> videosDownload = display.downloadedVideos.get(0);
                        if (videosDownload != null && !videosDownload.isEmpty()) {
                            temp.addAll(videosDownload);
                        }
                        temp.addAll(display.resMgr.videoDao.queryVideoByAlbumIdAndType(display.albumId, 0));
                        if (VAlbum.isContain(display.associateDevFileListKey, true)) {
                            temp.addAll(display.resMgr.videoDao.queryVideoByAlbumIdAndType(display.associateDevFileListKey,
                                0));
                        }
                        VLog.i(TAG, "urgent data size:" + temp.size());
                    } else if (display.isSnapshotEvent) { // 截图+动态事件
                        List<VBaseFile> imgsDownload = display.downloadedImages.get(1);
                        if (imgsDownload != null && !imgsDownload.isEmpty()) {
                            temp.addAll(imgsDownload);
                        }
                        temp.addAll(display.resMgr.imageDao.queryImageByAlbumIdAndType(display.fileListKey, 1));
                        if (VAlbum.isContain(display.associateDevFileListKey, true)) {
                            temp.addAll(display.resMgr.imageDao.queryImageByAlbumIdAndType(display.associateDevFileListKey, 1));
                        }
    
                        // 直播事件获取AddAHB
                        List<VBaseFile> addAHBsDownload = display.downloadedImages.get(8);
                        if (addAHBsDownload != null && !addAHBsDownload.isEmpty()) {
                            temp.addAll(addAHBsDownload);
                        }
                        temp.addAll(display.resMgr.imageDao.queryImageByAlbumIdAndType(display.fileListKey, 8));
    
                        List<VBaseFile> videosDownload = display.downloadedVideos.get(1);
                        if (videosDownload != null && !videosDownload.isEmpty()) {
                            temp.addAll(videosDownload);
                        }
                        temp.addAll(display.resMgr.videoDao.queryVideoByAlbumIdAndType(display.fileListKey, 1));
                        if (VAlbum.isContain(display.associateDevFileListKey, true)) {
                            temp.addAll(display.resMgr.videoDao.queryVideoByAlbumIdAndType(display.associateDevFileListKey, 1));
                        }
                        VLog.i(TAG, "sapshot list size:" + temp.size());
                    }
                    // A pending album-change update is consumed once here, unless an album change
                    // is in progress. Clearing the flag first keeps the event query from being
                    // sent again on the next reload.
                    if (StorageMgr.changeAlbumNeedUpdate && !StorageMgr.isChangeAlbum) { // 切换相册
                        StorageMgr.changeAlbumNeedUpdate = false;
                        RemoteOptor.synSendCtrlCmd(display.mDev, AbsApi.RES_EVENT_QUERY, null);
                    }
                }
            } else if (display.isPlayBackList) {
                P2PManager.getInstance();
                if (P2PManager.device.isConnected) {
                    // Only a first load asks the camera for a fresh playback list; later reloads
                    // read the list liveMgr already holds.
                    if(display.isInit) {
                    	AppLib.getInstance().liveMgr.queryPlaybackList(P2PManager.device);
					}
                    // Type 4 videos downloaded in this session are listed first; the contains
                    // check below then drops the camera's equal entries.
                    List<VBaseFile> videosTMP = display.downloadedVideos.get(4);
                    if (videosTMP != null && !videosTMP.isEmpty()) {
                        temp.addAll(videosTMP);
                    }
                    // The camera's list holds the files downloaded this session too: each is listed once
                    for (VBaseFile file : AppLib.getInstance().liveMgr.getDevPlaybackFiles(display.mDev, 0, false)) {
                        if (!temp.contains(file)) {
                            temp.add(file);
                        }
                    }
                    VLog.i(TAG, "playback mList:" + temp.size());
                }
            } else if (display.fileListKey == -30L) {
                temp.addAll(display.resMgr.imageDao.queryAllExistByType(0, display.albumId));
                temp.addAll(display.resMgr.videoDao.queryAllExistByType(0, display.albumId));
            } else if (display.fileListKey == -70L) { // 事件
                temp.addAll(display.resMgr.imageDao.queryAllExistByType(1, display.albumId));
                temp.addAll(display.resMgr.videoDao.queryAllExistByType(1, display.albumId));
                temp.addAll(display.resMgr.imageDao.queryAllExistByType(2, display.albumId));
                temp.addAll(display.resMgr.videoDao.queryAllExistByType(2, display.albumId));
                temp.addAll(display.resMgr.imageDao.queryAllExistByType(8, display.albumId));
                VLog.i(TAG, "sapshot download size:" + temp.size());
            } else if (display.fileListKey == -80L) {
                temp.addAll(display.resMgr.imageDao.queryAllExistByType(8, display.albumId));
            } else if (display.fileListKey == -40L) {//收藏
                 temp.addAll(display.resMgr.imageDao.queryAllExistFave(true, display.albumId));
                 temp.addAll(display.resMgr.videoDao.queryAllExistFave(true, display.albumId));
            } else if (display.fileListKey == -60L) {
                temp.addAll(display.resMgr.videoDao.queryTopSizeByAlbumIdAndTypeDownloadEnd(display.albumId, 4));
            } else { // 相机文件列表
                temp.addAll(display.resMgr.imageDao.queryUndownAndDelByAlbumId(display.fileListKey));
                // 获取相关联设备文件
                if (VAlbum.isContain(display.associateDevFileListKey, true)) {
                    temp.addAll(display.resMgr.imageDao.queryUndownAndDelByAlbumId(display.associateDevFileListKey));
                }

                temp.addAll(display.resMgr.videoDao.queryDownAndUnDelByAlbumId(display.fileListKey));
                if (VAlbum.isContain(display.associateDevFileListKey, true)) {
                    temp.addAll(display.resMgr.videoDao.queryDownAndUnDelByAlbumId(display.associateDevFileListKey));
                }
            }
            // 从本地相册获取的文件，需要从数据库检测校验过滤。
            if(display.fileListKey == -30L || display.fileListKey == -70L
                    || display.fileListKey == -60L
                    || display.fileListKey == -40L) {
                // Missing local files are pruned only on a first load of the −30, −70, −60 and −40
                // lists; the −80 list and reloads skip this disk check.
                if (display.isInit) {
                    filterDownloadDelFile(temp);
                }
            }
            // Cleared here on the background thread after the branches above have read it; a later
            // initData(true) sets it again.
            display.isInit = false;
            // Computed before doSection, from the unsorted list.
            display.isHaveUrgentFile = display.isHaveUrgentFile(temp);
            display.doSection(temp);
            return temp;
        }

        protected void onPostInit(List<VBaseFile> data) {
            AlbumListDisplay display = owner.get();
            if (display == null || display.isDestroy) {
                return;
            }

            // 回放列表在断开连接时，列表为空
            if (display.isPlayBackList || display.isFromLive) {
                P2PManager.getInstance();
                if (!P2PManager.device.isConnected) {
                    VLog.i(TAG, "isPlayBackList isConnected = false mList.clear()");
                    data.clear();
                }
            }
            VLog.i(TAG, "doWeakPostinit mList size=" + data.size() + " albumId:" + display.albumId);
            // In this branch fileList is not replaced: only the empty view is shown and the grid
            // and remind icon are hidden.
            if (data.isEmpty()) {
                if (display.isPlayBackList || display.isFromLive) {
                    // the empty state tells whether the camera is connected, offering to reconnect
                    display.updateEmptyText();
                }
                display.ivRemindPopup.setVisibility(INVISIBLE);
                display.albumGridView.setVisibility(GONE);
                display.emptyView.setVisibility(VISIBLE);
            } else {
                // The remind icon shows while the list holds urgent files.
                display.ivRemindPopup.setVisibility(display.isHaveUrgentFile ? VISIBLE : INVISIBLE);
                display.emptyView.setVisibility(GONE);
                display.albumGridView.setVisibility(VISIBLE);
                display.albumGridView.setVerticalSpacing(DisplayUtils.dip2px(display.albumGridView.getContext(), 0));
                // The adapter is invalidated before fileList is swapped and notified afterwards.
                // The adapter's notifyDataSetChanged also hides the empty view again.
                display.dayListAdapter.notifyDataSetInvalidated();
                display.fileList = data;
                display.dayListAdapter.notifyDataSetChanged();
            }
        }
    }
    

    /*
     * 检测文件在本地是否存在，填充是否删除标记。
     */
    private static void filterDownloadDelFile(List<VBaseFile> source) {
    	// Flags as deleted, saves and drops from the list each finished download whose local file
    	// no longer exists. Files already flagged deleted are kept in the list. This runs on the
    	// load's background thread, so the file checks and database writes stay off the UI thread.
    	VLog.v(TAG, "filterDownloadDelFile");
    	Iterator<VBaseFile> iterator = source.iterator();
		VBaseFile file = null;
		while(iterator.hasNext()) {
			file = iterator.next();
			if(file.getIsDownFinish() && !new File(file.getLocalUrl()).exists() && !file.getIsDeleted()) {
				file.setIsDeleted(true);
				if(file.isVideoFile()) {
					AppLib.getInstance().localResMgr.videoDao.update((VVideo) file);
				}else {
					AppLib.getInstance().localResMgr.imageDao.update((VImage) file);
				}
				iterator.remove();
				
			}
		}
    	
    }

    /**
     * The numeric messages registered here are handled in msgArrival.
     */
    private void initDownloadListener() {
        DeviceConnectStateUtil.getInstance().registerDeviceStateListener(this);
        downMgr.registerListener(downloadListener);
        AppLib.getInstance().localResMgr.register(197892, this);
        AppLib.getInstance().localResMgr.register(196611, this);
        // The two remote-delete result messages matter only for snapshot and urgent lists, the
        // only lists whose deletion doDeleteFiles sends to the camera.
        if (isSnapshotEvent || isUrgentEvent) {
            AppLib.getInstance().localResMgr.register(198401, this);
            AppLib.getInstance().localResMgr.register(198402, this);
        }

        AppLib.getInstance().devMgr.register(143412, this);
        AppLib.getInstance().devMgr.register(262145, this);
        AppLib.getInstance().alarmMgr.register(327937, this);
        AppLib.getInstance().localResMgr.register(143401, this);
    }

    /**
     * Each callback except onStart is posted to uiHandler as a message carrying the FileLoadInfo,
     * so the onDown* handlers run on the handler's looper rather than on the caller's thread.
     */
    private final FileDownloadListener downloadListener = new FileDownloadListener() {

        @Override
        public void onStart(FileLoadInfo fi) {
        }

        @Override
        public void onFinish(FileLoadInfo fi) {
            uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_FINISH, fi));
        }

        @Override
        public void onDownloadSizeChanged(FileLoadInfo fi) {
            uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_PROGRESS, fi));
        }

        @Override
        public void onDownError(FileLoadInfo fi) {
            uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_ERROR, fi));
        }

        @Override
        public void onCanceled(FileLoadInfo fi) {
            uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_CANCEL, fi));
        }
    };

    public WeakHandler<AlbumListDisplay> uiHandler = new WeakHandler<AlbumListDisplay>(this) {
        @Override
        public void handleMessage(Message msg) {
            // Lists that are neither live nor playback ignore all download callbacks. Any
            // exception in a handler is logged and swallowed.
            if (!(isFromLive || isPlayBackList)) return;
            try {
                switch (msg.what) {
                    case DOWN_PROGRESS:
                        onDownProgress((FileLoadInfo) msg.obj);
                        break;
                    case DOWN_FINISH:
                        onDownFinish((FileLoadInfo) msg.obj);
                        break;
                    case DOWN_ERROR:
                        onDownError((FileLoadInfo) msg.obj);
                        break;
                    case DOWN_CANCEL:
                        onDownCancel((FileLoadInfo) msg.obj);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }
    };
    /**
     * 下载进度
     */
    private static final int DOWN_PROGRESS = 1;
    /**
     * 下载取消
     */
    private static final int DOWN_CANCEL = 2;
    /**
     * 下载错误
     */
    private static final int DOWN_ERROR = 3;
    /**
     * 下载结束
     */
    private static final int DOWN_FINISH = 4;

    /**
     * Lock files and null infos are ignored. For a manual batch the bar shows the current file's
     * percent next to the done count; for example, 40% with 2 of 5 left shows 40 and "3/5".
     * Otherwise, live lists forward the progress to the auto-download listener.
     */
    private void onDownProgress(FileLoadInfo fi) {
        if (fi == null || fi.isLockFile()) {
            return;
        }
        if (isManualDownload) {
            updateOperateFileDialog(fi.getProgress(), tempUnDownFileTotalSize - tempUnDownFileList.size(), tempUnDownFileTotalSize);
        } else if (onAutoDownloadListener != null && isFromLive) {
            onAutoDownloadListener.autoDownloadProgress(fi.getProgress(), isUrgentEventFile(fi));
        }
    }

    public void setAutoDownloadListener(OnAutoDownloadListener autoDownloadListener) {
        this.onAutoDownloadListener = autoDownloadListener;
    }

    @Override
    public void disconnected(Device device) {
        VLog.i(TAG, "device is disconnect");
        runOnUi(new Runnable() {

            @Override
            public void run() {
                dissmissProgressDlg();
            }
        });
    }

    private void dissmissProgressDlg() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void connected(Device device) {

    }

    /**
     * Matches the finished download by local path against every Holder the adapter ever created,
     * so only rows that have been bound are updated. Each match is marked finished and unchecked
     * and is added once, by name, to the downloaded map of its type. This method is also reached
     * from msgArrival 196611 without the live/playback filter of uiHandler.
     */
    private void onDownFinish(FileLoadInfo fi) {
        VLog.i(TAG, "onDownFinish:" + fi.localPath);
        for (Holder holder : dayListAdapter.getAllCacheView()) {
            if (holder.file != null && fi.localPath.equals(holder.file.getLocalUrl()) && !fi.isLockFile()) {
                holder.file.setIsCheck(false);
                holder.file.setIsDownFinish(true);

                if (holder.file.isVideoFile()) {
                    List<VBaseFile> videoDownloaded = downloadedVideos.get(holder.file.getType());
                    if (videoDownloaded == null) {
                        videoDownloaded = new ArrayList<VBaseFile>();
                    }
                    if (!isContains(videoDownloaded, holder.file)) {
                        videoDownloaded.add(holder.file);
                        downloadedVideos.put(holder.file.getType(), videoDownloaded);
                    }
                } else {
                    List<VBaseFile> imageDownloaded = downloadedImages.get(holder.file.getType());
                    if (imageDownloaded == null) {
                        imageDownloaded = new ArrayList<VBaseFile>();
                    }
                    if (!isContains(imageDownloaded, holder.file)) {
                        imageDownloaded.add(holder.file);
                        downloadedImages.put(holder.file.getType(), imageDownloaded);
                    }
                }
                // This view is itself registered for 197892, so msgArrival answers this broadcast
                // with a reload.
                AppLib.getInstance().localResMgr.notifyMessage(197892, null);
            }
        }

        // For a manual batch, the file is removed from the pending list. The last one sets the bar
        // to 100, shows total/total and ends the batch as successful.
        if (isManualDownload) {
            removeTempUnDownFileList(fi);
            VLog.i(TAG, "remove after tempUnDownFileList size = " + tempUnDownFileList.size());
            if (tempUnDownFileList.isEmpty()) {
                updateOperateFileDialog(100, tempUnDownFileTotalSize, tempUnDownFileTotalSize);
                finishDownload(true);
            } else {
                updateOperateFileDialog(0, tempUnDownFileTotalSize - tempUnDownFileList.size(), tempUnDownFileTotalSize);
            }
        } else {
            if (onAutoDownloadListener != null) {
                onAutoDownloadListener.autoDownloadProgress(100, isUrgentEventFile(fi));
            }
        }
    }

    /**
     * Matches VBaseFile.getName() against the info's remote path and removes every match. A
     * download that is not part of the batch leaves the list unchanged and does not advance the
     * count.
     */
    private void removeTempUnDownFileList(FileLoadInfo fi) {
        Iterator<VBaseFile> it = tempUnDownFileList.iterator();
        while (it.hasNext()) {
            VBaseFile v = it.next();
            if (v.getName().equals(fi.remotePath)) {
                VLog.v(TAG, "removeTempUnDownFileList;list remove");
                it.remove();
            }
        }
    }

    /**
     * Compares by name rather than equals, so a file that is reloaded as a new object is not added
     * twice.
     */
    private boolean isContains(List<VBaseFile> from, VBaseFile target) {
        for (VBaseFile frm : from) {
            if (frm.getName().equals(target.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the progress ring of matching rows. Outside a manual batch it reports 100 so the
     * auto-download indicator ends.
     */
    private void onDownCancel(FileLoadInfo fi) {
        for (Holder holder : dayListAdapter.getAllCacheView()) {
            if (holder.file != null && fi.localPath.equals(holder.file.getLocalUrl())) {
                holder.roundProgressBar.setProgress(0);
                holder.file.setIsCheck(false);
                VLog.v(TAG, "download cancel");
            }
        }

        if (!isManualDownload && onAutoDownloadListener != null) {
            onAutoDownloadListener.autoDownloadProgress(100, isUrgentEventFile(fi));
        }
    }

    /**
     * For a manual batch, hasDownloadError is set only when the failed file was one of the batch,
     * which shows as the list shrinking. For example, 3 left and a batch file fails gives 2 and
     * sets the flag; an unrelated failure leaves 3 and keeps the flag as it was. The last file
     * leaving ends the batch through finishDownload(false).
     */
    private void onDownError(FileLoadInfo fi) {
        VLog.i(TAG, "onDownError");
        if (isManualDownload) {
            int left = tempUnDownFileList.size();
            removeTempUnDownFileList(fi);
            hasDownloadError |= tempUnDownFileList.size() < left;
            if (tempUnDownFileList.isEmpty()) {
                finishDownload(false);
            } else {
                updateOperateFileDialog(0, tempUnDownFileTotalSize - tempUnDownFileList.size(), tempUnDownFileTotalSize);
            }
        } else {
            if (onAutoDownloadListener != null) {
                onAutoDownloadListener.autoDownloadProgress(100, isUrgentEventFile(fi));
            }
        }
    }

    /**
     * Runs after reset(), so isManualDownload is already false here. Playback lists restart the
     * manager with a null device; other lists queue their undownloaded files through autoDownload.
     */
    private void restartAutoDownload() {
        if (!isManualDownload && mDev.isAutoDown) {
            if (isPlayBackList) {
                downMgr.start(null);
            } else {
                autoDownload();
            }
        }
    }

    /**
     * The queueing runs one second later on the application's UI handler and reads fileList as it
     * is at that moment.
     */
    protected void autoDownload() {
        VLog.i(TAG, "autoDownload");
        VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<VBaseFile> autoList = new ArrayList<VBaseFile>(fileList.size());
                autoList.addAll(fileList);
                // Event files of types 0 and 1 already downloaded in this session are left out of
                // the queue.
                autoList.removeAll(getDownloadedEventList());
                if (!autoList.isEmpty()) {
                    downMgr.download(getUnDownList(autoList));
                    AppLib.getInstance().localResMgr.notifyMessage(197892, null);
                    if (onAutoDownloadListener != null) {
                        onAutoDownloadListener.getAutoDownloadState(true);
                    }
                }
            }

        }, 1000);
    }

    /**
     * Marks every given file as checked, finished or not, and returns only the unfinished ones.
     */
    private List<VBaseFile> getUnDownList(List<VBaseFile> files) {
        List<VBaseFile> unDownList = new ArrayList<VBaseFile>();
        for (VBaseFile file : files) {
            file.setIsCheck(true);
            if (!file.getIsDownFinish()) {
                unDownList.add(file);
            }
        }
        return unDownList;
    }

    /**
     * 取消所有下载任务
     */
    private void cancelDownload() {
        // Playback queues are removed from the manager; other lists are cancelled. Either way the
        // batch state is reset and auto download may resume.
        if (isPlayBackList) {
            downMgr.remove(tempUnDownFileList);
        } else {
            downMgr.canel(tempUnDownFileList);
        }
        VToast.makeShort(getString(R.string.title_cancel_download));
        reset();
        restartAutoDownload();
    }

    /**
     * 完成下载
     */
    private void finishDownload(boolean isSuccess) {
        // Both outcomes reset state, resume auto download and close the dialog; the success toast
        // shows only when no file of the batch failed (hasDownloadError).
        reset();
        restartAutoDownload();
        dismissOperateFileDialog(true);
    }

    /**
     * hasDownloadError is not cleared here, so the dismissOperateFileDialog posted after reset can
     * still read it; downFile clears it when the next batch starts.
     */
    private void reset() {
        tempUnDownFileTotalSize = 0;
        isManualDownload = false;
        DeviceDownloadMgr.isManualDownload = false;
        tempUnDownFileList.clear();
    }

    /**
     * Delete and download need a non-empty selection. Delete and select-all are hidden for
     * playback lists, and download shows only for playback, snapshot and urgent lists.
     */
    private void initBottomMenu() {
        View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.tv_delete:
                    if (selectSet.isEmpty()) {
                        VToast.makeShort(R.string.album_msg_select_zero);
                        return;
                    }
                    doDelete();
                    break;
                case R.id.tv_select_all:
                    mIsSelectAll = !mIsSelectAll;
                    TextView tvSelectAll = (TextView) bottomMenu.findViewById(R.id.tv_select_all);
                    DrawableUtils.updateTopDrawable(getContext(), tvSelectAll, mIsSelectAll ? R.drawable.ic_select_all_on : R.drawable.ic_select_all_off);
                    updateSelectAll();
                    break;
                case R.id.tv_download:
                    if (selectSet.isEmpty()) {
                        VToast.makeShort(R.string.album_msg_select_zero);
                        return;
                    }
                    VLog.i(TAG, "selectSet:" + String.valueOf(selectSet));
                    downFile();
                    break;
                }
            }
        };
        bottomMenu = View.inflate(context, R.layout.album_file_bottom_layout_2new, null);
        bottomMenu.findViewById(R.id.tv_delete).setOnClickListener(onMenuItemClickListener);
        bottomMenu.findViewById(R.id.tv_select_all).setOnClickListener(onMenuItemClickListener);
        bottomMenu.findViewById(R.id.tv_download).setOnClickListener(onMenuItemClickListener);
        bottomMenu.findViewById(R.id.tv_delete).setVisibility(isPlayBackList ? GONE : VISIBLE);
        bottomMenu.findViewById(R.id.tv_select_all).setVisibility(isPlayBackList ? GONE : VISIBLE);
        bottomMenu.findViewById(R.id.tv_download).setVisibility((isPlayBackList || isSnapshotEvent || isUrgentEvent) ? VISIBLE : GONE);
        DrawableUtils.updateTopDrawable(getContext(), (TextView) bottomMenu.findViewById(R.id.tv_select_all),
            (mIsSelectAll) ? R.drawable.ic_select_all_on : R.drawable.ic_select_all_off);
        bottomDlg = new BottomDialog((Activity) context, bottomMenu);
        int vitualBarHeight = DisplayUtils.getVirtualBarHeight(AppLib.getInstance().appContext, false);
        bottomDlg.setVirtualBarHeigh(vitualBarHeight);
        bottomDlg.setBackgroundAlphaEnable(false);
    }

    /**
     * 切换全选状态
     */
    public void updateSelectAll() {
        if (mIsSelectAll) {
            selectAll();
        } else {
            selectCancel();
        }
    }

    /**
     * 切换菜单栏状态
     */
    private void updateBottomMenuLayoutVisible() {
        // INVISIBLE keeps the placeholder's space in the layout while in select mode; GONE frees
        // that space otherwise.
        if (isSelectMode()) {
            bottomMenuLayout.setVisibility(View.INVISIBLE);
        } else {
            bottomMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 下载文件
     */
    private void downFile() {
        // 双摄模式时如果主辅设备都是非连接状态,则不允许下载!
        Device subDev = mDev.getSlaveDev();
        if (subDev != null) {
            if (!subDev.isConnected && !mDev.isConnected) {
                VToast.makeShort(R.string.comm_msg_device_connect);
                exitSelectMode();
                return;
            }
        } else {
            if (!mDev.isConnected) {
                VToast.makeShort(R.string.comm_msg_device_connect);
                exitSelectMode();
                return;
            }
        }

        // Files whose local path already exists are skipped. If every selected file is already
        // there, select mode ends without opening the dialog.
        boolean hasUndown = false;
        tempUnDownFileList = new ArrayList<VBaseFile>(selectSet.size());
        for (VBaseFile f : selectSet) {
            File file = new File(f.getLocalUrl());
            if (!file.exists()) {
                if (!hasUndown) {
                    hasUndown = true;
                }
                tempUnDownFileList.add(f);
            }
        }
        if (!hasUndown) { // 文件已下载
            VLog.v(TAG, "file has downloaded");
            exitSelectMode();
            return;
        }

        showOperateFileDialog(MessageFormat.format(getString(R.string.dialog_operate_file_des), getString(R.string.dialog_operate_file_download)), false);
        // From here on, download callbacks drive the batch dialog. The error flag starts fresh for
        // each batch.
        isManualDownload = true;
        hasDownloadError = false;
        DeviceDownloadMgr.isManualDownload = true;
        // 手动下载时关闭自动下载
        if (mDev.isAutoDown) {
            downMgr.stop(mDev);
            if (onAutoDownloadListener != null) {
                onAutoDownloadListener.getAutoDownloadState(false);
            }
        }

        if (!tempUnDownFileList.isEmpty()) {
            tempUnDownFileTotalSize = tempUnDownFileList.size();
            updateOperateFileDialog(0, 0, tempUnDownFileList.size());
            // Super download is switched on through VThreadPool before the batch is queued.
            VThreadPool.start(new SuperDownloadRunnable("super_download", mDev, true));
            downMgr.download(tempUnDownFileList);
            VLog.i(TAG, "tempUnDownFileList:" + tempUnDownFileList);
        } else {
            VLog.v(TAG, "all file is downloaded, close operate dialog");
            finishDownload(true);
        }
        // 退出多选
        exitSelectMode();
    }

    /**
     * 停止设备自动下载
     */
    private void stopDevAutoDownload() {
        downMgr.stop(mDev);
        if (onAutoDownloadListener != null) {
            onAutoDownloadListener.getAutoDownloadState(false);
        }
    }

    /**
     * 获取已下载的事件文件
     *
     * @return
     */
    private List<VBaseFile> getDownloadedEventList() {
        List<VBaseFile> eventList = new ArrayList<>();
        List<VBaseFile> snapShoImgtList = downloadedImages.get(1);
        List<VBaseFile> urgentImgtList = downloadedImages.get(0);
        List<VBaseFile> snapShotVideoList = downloadedVideos.get(1);
        List<VBaseFile> urgentVideoList = downloadedVideos.get(0);
        if (snapShoImgtList != null && !snapShoImgtList.isEmpty()) {
            eventList.addAll(snapShoImgtList);
        }
        if (urgentImgtList != null && !urgentImgtList.isEmpty()) {
            eventList.addAll(urgentImgtList);
        }
        if (snapShotVideoList != null && !snapShotVideoList.isEmpty()) {
            eventList.addAll(snapShotVideoList);
        }
        if (urgentVideoList != null && !urgentVideoList.isEmpty()) {
            eventList.addAll(urgentVideoList);
        }
        VLog.i(TAG, "downloaded list size = " + eventList.size());
        return eventList;
    }

    /**
     * 显示下载操作文件dialog
     * @param title
     * @param isDeleteOp是否是删除
     */
    private void showOperateFileDialog(String title, final boolean isDeleteOp) {
        // Builds a new dialog on every call and repoints the progress fields at its views.
        // GlobalConfig.isPopupWindowShow follows its showing state.
        isDelete = isDeleteOp;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.layout_download_bottom_dialog, null);
        tvDownloadBottomTitle = (TextView) contentView.findViewById(R.id.tv_download_bottom_title);
        tvDownloadBottomProgress = (TextView) contentView.findViewById(R.id.tv_download_bottom_progress);
        pbDownloadBottom = (ProgressBar) contentView.findViewById(R.id.pb_download_bottom);
        tvDownloadBottomCancel = (TextView) contentView.findViewById(R.id.tv_download_bottom_cancel);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);

        bottomDialogDownload = new BottomDialog((Activity) context, contentView, true) {
            @Override
            public void onDismiss() {
                GlobalConfig.isPopupWindowShow = false;
                super.onDismiss();
            }

            @Override
            public void show() {
                GlobalConfig.isPopupWindowShow = true;
                super.show();
            }

        };

        // The dialog cannot be dismissed by focus loss, outside taps or Back; only its cancel
        // button closes it while an operation runs.
        bottomDialogDownload.setFocusable(false);
        bottomDialogDownload.setOutsideTouchable(false);
        bottomDialogDownload.setOnBackActionCancel(false);

        tvDownloadBottomTitle.setText(title);
        tvDownloadBottomCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialogDownload.dismiss();
                // For a delete, cancel only closes the dialog and the deletion keeps running; for
                // a download it also cancels the queued files.
                if (!isDeleteOp) {
                    cancelDownload();
                }
            }
        });
        bottomDialogDownload.show();

    }

    /**
     * 更新下载操作文件dialog
     * @param progress 下载进度
     * @param current
     * @param total
     */
    private void updateOperateFileDialog(final int progress, final int current, final int total) {
        // Posted to the UI thread because the delete progress callback calls it from the
        // background task. Nothing happens before the first dialog has created its views.
        runOnUi(new Runnable() {

            @Override
            public void run() {
                if (pbDownloadBottom != null) {
                    pbDownloadBottom.setProgress(progress);
                    tvDownloadBottomProgress.setText(MessageFormat.format(getString(R.string.dialog_file_download_batch_title), current, total));
                }
            }
        });
    }

    /**
     * 关闭下载操作文件dialog
     * @param isDownFinish是否完成下载
     */
    private void dismissOperateFileDialog(final boolean isDownFinish) {
        // true shows the success toast for live and playback lists when no batch file failed;
        // false, which only updateAfterDelete passes, shows the deleted toast. Then the dialog
        // field is cleared.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (bottomDialogDownload != null && bottomDialogDownload.isShowing()) {
                    if (isDownFinish) {
                        if ((isFromLive || isPlayBackList) && !hasDownloadError) {
                            VToast.makeLong(getString(R.string.title_file_download_success_tips));
                        }
                    } else {
                        VToast.makeLong(getString(R.string.album_msg_all_file_deleted));
                    }
                    bottomDialogDownload.dismiss();
                    bottomDialogDownload = null;
                }
            }
        });
    }

    /**
     * Asks for confirmation with the selection count before anything is deleted; cancel only shows
     * a toast.
     */
    private void doDelete() {
        View view = View.inflate(context, R.layout.layout_content_center_bottom_dialog, null);
        final TextView confirmTV = (TextView) view.findViewById(R.id.tv_confirm);
        TextView cancleTV = (TextView) view.findViewById(R.id.tv_cancel);
        TextView contentTV = (TextView) view.findViewById(R.id.tv_content);
        final BottomDialog dialog = new BottomDialog((AbsActionbarActivity) context, view, true);
        dialog.setOutsideTouchDismiss(true);
        dialog.show();
        String contentStr = String.format(getContext().getString(R.string.is_confirm_delete_file_tip_content), selectSet.size());
        contentTV.setText(contentStr);
        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                doDeleteFiles();
            }
        });
        cancleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VToast.makeLong(getString(R.string.title_cancel_del));
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除文件
     */
    private void doDeleteFiles() {
        // Snapshot and urgent lists delete the files on the camera. The outcome arrives later as
        // message 198401 or 198402, whose handling in msgArrival closes the waiting dialog, leaves
        // select mode and reloads.
        if (isSnapshotEvent || isUrgentEvent) { // 从事件跳转进来的删除
            SystemUtils.asyncTaskExec(new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return deleteRemoteFiles(params);
                }

                protected Integer deleteRemoteFiles(Object[] params) {
                    List<VBaseFile> selectedFiles = new ArrayList<VBaseFile>(selectSet);
                    P2PManager.getInstance();
                    // Works on a copy of the selection, so later changes to selectSet do not
                    // affect the running delete.
                    AppLib.getInstance().localResMgr.downMgr.getDeviceDownloadMgr(P2PManager.device).deleteDeviceFiles(selectedFiles, true);
                    return 0;
                }

                @Override
                protected void onPreExecute() {
                    if (waitingDialog == null) {
                        waitingDialog = WaitingDialog.createGeneralDialog(context, getString(R.string.comm_waiting));
                        waitingDialog.getWindow().setDimAmount(0);
                    }
                    waitingDialog.show(800);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onDeleteResult((Integer) o);
                }

                protected void onDeleteResult(Integer result) {

                }

            });

        } else {
            // Other lists delete local files through resMgr. onPrepare shows the operation dialog
            // and copies the selection before the background work starts.
            new VTask() {
                private HashSet<VBaseFile> files;
    
                @Override
                protected void onPrepare() {
                    showOperateFileDialog(MessageFormat.format(getString(R.string.dialog_operate_file_des), getString(R.string.dialog_operate_file_delete)),
                            true);
                    files = new HashSet<VBaseFile>();
                    files.addAll(selectSet);
                }

                @Override
                protected Object doInBackground(Object args) {
                    return deleteFiles((Void) args);
                }

                protected Void deleteFiles(Void args) {
                    resMgr.deleteFiles(files, new VCallBack() {
                        @Override
                        public Object callBack(Object obj) {
                            int cur = (Integer) obj;
                            int progress = 0;
                            // The percent is computed from the count the callback reports and the
                            // copied set's size. For example, 3 of 8 gives (int)(0.375 × 100) =
                            // 37.
                            progress = (int) (1f * cur / files.size() * 100);
                            updateOperateFileDialog(progress, cur, files.size());
                            return null;
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    updateAfterDelete((Void) result);
                }

                protected void updateAfterDelete(Void result) {
                    dayListAdapter.notifyDataSetInvalidated();
                    // Each deleted file is removed from fileList and from both downloaded maps of
                    // its type by equals.
                    for (VBaseFile f : selectSet) {
                        fileList.remove(f);
                        List<VBaseFile> downedList = downloadedImages.get(f.getType());
                        if (downedList != null && !downedList.isEmpty()) {
                            for (VBaseFile file : downedList) {
                                if (file.equals(f)) {
                                    downedList.remove(file);
                                    // The loop stops right after the remove, so the list is not
                                    // iterated further after it has been changed.
                                    break;
                                }
                            }
                        }
                        downedList = downloadedVideos.get(f.getType());
                        if (downedList != null && !downedList.isEmpty()) {
                            for (VBaseFile file : downedList) {
                                if (file.equals(f)) {
                                    downedList.remove(file);
                                    break;
                                }
                            }
                        }
                    }
                    // 删除相册里的紧急事件文件后，如果没有紧急事件文件了，应该去掉时间提醒指示
                    isHaveUrgentFile = isHaveUrgentFile(fileList);
                    ivRemindPopup.setVisibility(isHaveUrgentFile ? VISIBLE : INVISIBLE);
                    dayListAdapter.notifyDataSetChanged();
                    dismissOperateFileDialog(false);
                    exitSelectMode();
                }
            };
        }
    }

    /**
     * 是否是紧急事件文件
     * @param fi
     * @return
     */
    private boolean isUrgentEventFile(FileLoadInfo fi) {
        // A download counts as urgent when its local file name starts with "G_".
        String name = FileUtils.getFileName(fi.localPath);
        if (name.startsWith("G_")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True as soon as one file has type 0, the type that urgent lists load; an empty list gives
     * false.
     */
    private boolean isHaveUrgentFile(List<VBaseFile> files) {
        for (VBaseFile file : files) {
            if (file.getType() == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return fileList.isEmpty();
    }

    /**
     * cacheViews keeps every row Holder ever created and is never pruned, so download callbacks
     * can find a row by path while its view is recycled. headerCacheViews does the same for
     * headers, for header taps.
     */
    private class ThumbListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

        private HashSet<Holder> cacheViews = new HashSet<>();
        private HashSet<HeaderViewHolder> headerCacheViews = new HashSet<>();
        private int itemHeight;

        @Override
        public long getHeaderId(int position) {
            return fileList.get(position).getSection();
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            HeaderViewHolder holder;
            if (view == null) {
                final HeaderViewHolder newHolder = new HeaderViewHolder();
                headerCacheViews.add(newHolder);
                view = View.inflate(context, R.layout.album_header_list_item, null);
                newHolder.locationLayout = view.findViewById(R.id.location_layout);
                newHolder.dateTv = (TextView) view.findViewById(R.id.date_tv);
                newHolder.timeTv = (TextView) view.findViewById(R.id.time_tv);
                newHolder.selectAllImg = (ImageView) view.findViewById(R.id.iv_head_select_all);
                view.setTag(newHolder);
                newHolder.selectAllImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the whole day at once: if every file of the section is already
                        // selected they are all removed, otherwise all are added.
                        List<VBaseFile> vs = sectionMapVBaseFile.get(newHolder.section);
                        if (isSectionVBaseFileAllSelect(newHolder.section)) {
                            //全选,点击则删除
                            selectSet.removeAll(vs);
                        } else {
                            //没有全选,点击则添加
                            selectSet.addAll(vs);
                        }
                        AppLib.getInstance().localResMgr.notifyMessage(143399, selectSet.size());
                        notifyDataSetChanged();
                        updateSelectNum();
                    }
                });
                // The grid passes a header tap on (onHeaderClick) only while the header holds
                // nothing focusable, so the checkbox is not clickable of its own
                newHolder.selectAllImg.setClickable(false);
                holder = newHolder;
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }
            VBaseFile file = getItem(i);
            if (file == null) {
                return view;
            }
            holder.section = file.getSection();
            holder.position = i;
            String date = file.getDatetime();
            String dateStr = "";
            // A createTime of 0 or below also reads as today. A file stamped exactly at midnight
            // is not strictly after todayTime, so it shows its date.
            if((file.getCreateTime() < todayTimeMax && file.getCreateTime() > todayTime) || file.getCreateTime() <= 0){
                dateStr = context.getString(R.string.date_comm_today);
            } else {
                dateStr = date;
            }
            holder.dateTv.setText(dateStr + " " + TimeUtils.getWeek(new Date(file.getCreateTime())));

            // Only playback headers show the section's time slot; other lists hide both the slot
            // and the location row.
            if (isPlayBackList) {
                holder.timeTv.setText(timeSlotMap.get(file.getSection()));
                holder.locationLayout.setVisibility(View.GONE);
            } else {
                //不显示 列表，地图 这个view
                holder.locationLayout.setVisibility(View.GONE);
                holder.timeTv.setVisibility(View.GONE);
            }
            updateFileSelectedSmallTitle(holder);
            return view;
        }

        /**
         * The checkbox shows only in select mode and never for playback lists, whose sections have
         * no entry in sectionMapVBaseFile.
         */
        private void updateFileSelectedSmallTitle(HeaderViewHolder holder) {
            if (isPlayBackList) {
                holder.selectAllImg.setVisibility(View.GONE);
                return;
            }
            if (isSelectMode) {
                holder.selectAllImg.setVisibility(View.VISIBLE);
                if (isSectionVBaseFileAllSelect(holder.section)) {
                    //已经是全选
                    holder.selectAllImg.setImageResource(R.drawable.ic_checkbox_on);
                } else {
                    //没有全选
                    holder.selectAllImg.setImageResource(R.drawable.ic_checkbox_off);
                }
            } else {
                holder.selectAllImg.setVisibility(View.GONE);
            }
        }

        /**
         * Expects the section to exist in sectionMapVBaseFile. An empty section counts as all
         * selected.
         */
        public boolean isSectionVBaseFileAllSelect(int section) {
            List<VBaseFile> vs = sectionMapVBaseFile.get(section);
            for (VBaseFile v : vs) {
                if (!selectSet.contains(v)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void notifyDataSetChanged() {
            emptyView.setVisibility(fileList.size() == 0 ? View.VISIBLE : View.GONE);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public VBaseFile getItem(int i) {
            // Positions past the end give null, and getView and getHeaderView then return the view
            // without binding it.
            return i < fileList.size() ? fileList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                holder = new Holder(itemTaskGroupName);
                cacheViews.add(holder);
                view = View.inflate(context, R.layout.album_grid_list_item, null);
                holder.roundProgressBar = (RoundProgressBar) view.findViewById(R.id.round_progress_bar);
                holder.timeTv = (TextView) view.findViewById(R.id.tv_time);
                holder.downloadImg = (ImageView) view.findViewById(R.id.iv_file_item_download);
                holder.downloadTxt = (TextView) view.findViewById(R.id.tv_file_item_download);
                holder.itemImageLayout = (RelativeLayout) view.findViewById(R.id.item_image_layout);
                holder.fileCoverImg = (ImageView) view.findViewById(R.id.file_cover_img);
                holder.fileSrCover = (ImageView) view.findViewById(R.id.file_sr_cover);
                holder.selectTagImg = (ImageView) view.findViewById(R.id.select_tag_img_new);
                holder.fileSelectMode = (ImageView) view.findViewById(R.id.file_select_mode);
                holder.srTagImg = (ImageView) view.findViewById(R.id.iv_sr_tag);
                holder.videoDurationTxt = (TextView) view.findViewById(R.id.video_durationg_txt);
                holder.isVideoImg = (ImageView) view.findViewById(R.id.iv_is_video);
                holder.isCollectImg = (ImageView) view.findViewById(R.id.iv_is_collect);
                holder.collectionsTagImg = (ImageView) view.findViewById(R.id.album_collections_tag);
                initViewHeight(view, holder);
                view.setOnLongClickListener(itemOnLongClickListener);
                view.setOnClickListener(itemOnclickListener);
                view.setTag(holder);
                view.setOnTouchListener(itemOnTouchListener);
            } else {
                holder = (Holder) view.getTag();
            }
            VBaseFile file = getItem(i);
            if (file == null) {
                return view;
            }
            holder.position = i;
            holder.file = file;
            // After a configuration change, recycled rows take the new cell size as well.
            if(isOnconfigChange) {
                initViewHeight(view, holder);
            }
            updateCover(holder, file);
            updateDownFileProgress(holder, file);
            updateDownloadedTag(holder, file);
            updateFileSelected(holder, file);
            updateDuration(holder, file);
            updateFileTag(holder, file);
            updateAlbumCollectionsTag(holder, file);
            return view;
        }

        private void updateAlbumCollectionsTag(Holder holder, VBaseFile file) {
            // The collections badge marks finished videos whose local path contains
            // "album_collections".
            if (file.isVideoFile() && file.getIsDownFinish() && file.getLocalUrl().contains("album_collections")) {
                holder.collectionsTagImg.setVisibility(View.VISIBLE);
            } else {
                holder.collectionsTagImg.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the layout, the cover and the sport cover to the square cell size.
         */
        private void initViewHeight(View view, Holder holder) {
            ViewGroup.LayoutParams layoutParams = holder.itemImageLayout.getLayoutParams();
                layoutParams.width = fileItemWidth;
                layoutParams.height = fileItemHeight;
                holder.itemImageLayout.setLayoutParams(layoutParams);

                layoutParams = holder.fileCoverImg.getLayoutParams();
                layoutParams.width = fileItemWidth;
                layoutParams.height = fileItemHeight;
                holder.fileCoverImg.setLayoutParams(layoutParams);

                layoutParams = holder.fileSrCover.getLayoutParams();
                layoutParams.width = fileItemWidth;
                layoutParams.height = fileItemHeight;
                holder.fileSrCover.setLayoutParams(layoutParams);

                // The row height is measured once with unspecified specs and then kept.
                if (itemHeight == 0) {
                    view.measure(0, 0);
                    itemHeight = view.getMeasuredHeight();
                }
        }

        private void updateCover(Holder holder, VBaseFile file) {
            // The sr3 prefix is checked first because "f_sport_sr3_" names also start with
            // "f_sport_", so the order picks the more specific cover.
            holder.fileSrCover.setVisibility((FileUtils.getFileName(file.getLocalUrl()).startsWith("f_sport_") || FileUtils.getFileName(file.getLocalUrl()).startsWith("f_sport_sr3_")) ? View.VISIBLE : View.GONE);
            if (FileUtils.getFileName(file.getLocalUrl()).startsWith("f_sport_sr3_")) {
                holder.fileSrCover.setImageResource(R.drawable.album_file_sr_cover_sr3);
            } else if (FileUtils.getFileName(file.getLocalUrl()).startsWith("f_sport_")) {
                holder.fileSrCover.setImageResource(R.drawable.album_file_sr_cover);
            }
            // Playback files keep their given thumbnail URL; other files refresh it before Glide
            // loads it into the cover.
            if (!isPlayBackList) {
                file.updateCacheImgUrl();
            }
                VLog.v(TAG, "img thumnail show,filePath:" + file.getCacheImgUrl());
                Glide.with(context).load(file.getCacheImgUrl()).into(holder.fileCoverImg);

        }

        /**
         * Finished files hide the ring. Unfinished files show it at 0 only for live lists with
         * auto download on; in other cases the ring keeps the state the recycled view had.
         */
        private void updateDownFileProgress(Holder holder, VBaseFile file) {
            if (file.getIsDownFinish()) {
                holder.roundProgressBar.setVisibility(View.GONE);
            } else {
                // 处理直播事件的进度
                if (isFromLive && mDev.isAutoDown) {
                    holder.roundProgressBar.setVisibility(View.VISIBLE);
                    holder.roundProgressBar.setProgress(0);
                }
            }
        }

        private void updateDownloadedTag(Holder holder, VBaseFile file) {
            // 下载图标提示
            if (isFromLive) {
                // Live lists show the downloaded label only when the download finished and the
                // local file still exists.
                if (holder.file.getIsDownFinish() && new File(holder.file.getLocalUrl()).exists()) {
                    holder.downloadImg.setVisibility(View.GONE);

                    holder.downloadTxt.setVisibility(View.VISIBLE);
                } else {

                    holder.downloadTxt.setVisibility(View.GONE);
                }
            }
            if (!isSelectMode) {
                if (isPlayBackList) {
                    if (holder.file.getIsDownFinish() && new File(holder.file.getLocalUrl()).exists()) {
                        holder.downloadTxt.setVisibility(View.VISIBLE);
                    } else {
                        holder.downloadTxt.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Playback lists hide both marks first, but select mode then shows and sets the checkbox
         * as for any list.
         */
        private void updateFileSelected(Holder holder, VBaseFile file) {
            if (isPlayBackList) {
                holder.selectTagImg.setVisibility(View.GONE);
                holder.fileSelectMode.setVisibility(View.GONE);
            }
            if (isSelectMode) {
                holder.selectTagImg.setVisibility(VISIBLE);
                if (selectSet.contains(file)) {
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_checkbox_on);
                    holder.fileSelectMode.setVisibility(VISIBLE);
                } else {
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_checkbox_off);
                    holder.fileSelectMode.setVisibility(GONE);
                }
            } else {
                holder.selectTagImg.setVisibility(GONE);
                holder.fileSelectMode.setVisibility(GONE);
            }
        }

        private void updateDuration(Holder holder, VBaseFile file) {
            // The video icon is hidden in the −60 list and in playback lists. The favourite icon
            // is hidden in the −40 list, which loadFiles fills with favourites.
            holder.isVideoImg.setVisibility((file.isVideoFile() && fileListKey != -60L && !isPlayBackList) ? VISIBLE : View.GONE);
            holder.isCollectImg.setVisibility((file.getIsFave() && file.getIsDownFinish() && fileListKey != -40L) ? View.VISIBLE : View.GONE);

            //文件开始时间 作为时间显示
            long timeValue = file.getCreateTime() > 0 ? file.getCreateTime() : SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(file.getName()));
            // The row time is the file's createTime, or, when that is 0 or below, the time parsed
            // from the video's name.
            holder.timeTv.setText(SportUtils.getStringTimeSlot("HH:mm:ss", timeValue));
        }

        private void updateFileTag(Holder holder, VBaseFile file) {
            // Rows of associated devices or tag files get a front or rear camera icon; all other
            // rows have the icon removed, because recycled views may still carry one.
            if (file.getIsAssociateFile() || VBaseFile.isTagFile(file.getLocalUrl())) {
                setFileTag(holder, file);
            } else {//没有其它标识的文件,不显示任何图标
                DrawableUtils.updateNonDrawable(context, holder.timeTv);
            }
        }

        private void setFileTag(Holder holder, VBaseFile file) {
            // Playback rows put the icon beside the duration text and other rows beside the time
            // text, each with its own drawable pair.
            if (VBaseFile.isRearCamFile(file.getName())) {// 后置
                DrawableUtils.updateLeftDrawable(context, isPlayBackList ? holder.videoDurationTxt : holder.timeTv, isPlayBackList ? R.drawable.ic_camera_behind_playbacklist : R.drawable.ic_camera_behind);
            } else {// 前置
                DrawableUtils.updateLeftDrawable(context, isPlayBackList ? holder.videoDurationTxt : holder.timeTv, isPlayBackList ? R.drawable.ic_camera_front_playbacklist : R.drawable.ic_camera_front);
            }
        }

        /**
         * Returns copies so callers can iterate while the adapter keeps adding holders.
         */
        private List<HeaderViewHolder> getAllHeaderCacheView() {
            List<HeaderViewHolder> allView = new ArrayList<>();
            allView.addAll(headerCacheViews);
            return allView;
        }


        private List<Holder> getAllCacheView() {
            List<Holder> allView = new ArrayList<>();
            allView.addAll(cacheViews);
            return allView;
        }
    }

    /**
     * View cache of one grid row: position and file are rebound on every getView, and the download
     * callbacks search these by local path.
     */
    public class Holder {
        int position;
        VBaseFile file;

        String groupName = null;
        RelativeLayout itemImageLayout;
        ImageView fileCoverImg;
        ImageView fileSrCover;
        ImageView srTagImg;
        ImageView isVideoImg;
        TextView videoDurationTxt;
        ImageView isCollectImg;
        ImageView selectTagImg;
        ImageView fileSelectMode;
        ImageView collectionsTagImg;
        TextView timeTv;
        ImageView downloadImg;
        TextView downloadTxt;
        RoundProgressBar roundProgressBar;

        public Holder(String groupName) {
            this.groupName = groupName;
        }
    }

    /**
     * section and position are those of the item the header was last bound to; the header click
     * handler matches on them.
     */
    private static class HeaderViewHolder {
        TextView dateTv;
        TextView timeTv;
        ImageView selectAllImg;
        View locationLayout;
        int section;
        int position;
    }

    private View.OnLongClickListener itemOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            intoSelectMode(v);
            return true;
        }
    };

    private View.OnClickListener itemOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In select mode a tap toggles the file and keeps the image and video counters in
            // step; otherwise it opens the viewer at this file.
            Holder holder = (Holder) v.getTag();

            if (isSelectMode) {
                if (selectSet.contains(holder.file)) {
                    selectSet.remove(holder.file);
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_checkbox_off);
                    holder.fileSelectMode.setVisibility(GONE);
                    if (holder.file.isVideoFile()) {
                        videoSelectNum--;
                    } else {
                        imageSelectNum--;
                    }
                } else {
                    selectSet.add(holder.file);
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_checkbox_on);
                    holder.fileSelectMode.setVisibility(VISIBLE);
                    if (holder.file.isVideoFile()) {
                        videoSelectNum++;
                    } else {
                        imageSelectNum++;
                    }
                }
                AppLib.getInstance().localResMgr.notifyMessage(143399, selectSet.size());
                updateSelectNum();
                dayListAdapter.notifyDataSetChanged();
            } else {
                // 跳往将要回放的文件
                startImagePagerActivity(holder.file);
            }
        }
    };

    /**
     * 打开图片视频详情
     * @param clickedFile
     */
    private void startImagePagerActivity(VBaseFile clickedFile) {
        VLog.i(TAG, "startImagePagerActivity:" + clickedFile);
        // Builds one URL per file in list order: the camera URL from RemoteOptor when the file is
        // not downloaded or is flagged deleted, otherwise the local path. position is the index of
        // the file equal to the clicked one; for example, clicking the second of three files gives
        // 1.
        ArrayList<String> imagePathList = new ArrayList<String>();
        int position = 0;
        for (VBaseFile file : fileList) {
            if (!file.getIsDownFinish() || file.getIsDeleted()) {
                // not on the phone: the camera's copy
                imagePathList.add(RemoteOptor.getFileUrl(mDev, file.getName()));
            } else if (file.isVideoFile()) {
                imagePathList.add(file.getLocalUrl());
            } else {
                imagePathList.add(file.getLocalUrl());
            }
            if (file.equals(clickedFile)) {
                position = imagePathList.size() - 1;
            }
        }
        String[] imageUrls = imagePathList.toArray(new String[imagePathList.size()]);
        // The URL array goes through liveMgr.imageUrls, not the intent; the intent carries only
        // the index and the list flags.
        AppLib.getInstance().liveMgr.imageUrls = imageUrls;
        Intent intent = new Intent(getContext(), ImageAndVideoActivity.class);
        intent.putExtra(PLAY_BACK_LIST, isPlayBackList);
        intent.putExtra(IS_FROM_LIVE, isFromLive);
        intent.putExtra("key_is_from_alarm", isSnapshotEvent || isUrgentEvent);
        intent.putExtra(FILE_LIST_KEY, fileListKey);
        intent.putExtra("key_download_image_position", position);
        intent.putExtra("key_is_from_local_album", isFromLocalAlbum);
        getContext().startActivity(intent);
    }

    private String getFileDate(VBaseFile file) {
        // Uses the date part of the user's full time format, the text before the first space; an
        // empty result falls back to the data_formate resource. For example, "yyyy-MM-dd HH:mm:ss"
        // becomes "yyyy-MM-dd".
        String format = VTimeFormat.getUserFull();
        String[] parts = format.split(" ");
        if (parts.length > 0) {
            format = parts[0];
        }
        return getFileDate(file, StringUtils.isEmpty(format) ? context.getString(R.string.data_formate) : format);
    }

    private String getFileDate(VBaseFile file, String pattern) {
        // A null file gives an empty string; the same pattern text is what groups files into
        // sections.
        if (file == null) {
            return "";
        }
        return TimeUtils.format(file.getCreateTime(), pattern, true);
    }

    public void selectAll() {
        // Compares counts only: when the selection is as large as the list, nothing changes.
        // Otherwise every file is added and the counters are recounted from scratch.
        if (selectSet.size() == fileList.size()) {
            return;
        }
        videoSelectNum = 0;
        imageSelectNum = 0;
        for (VBaseFile f : fileList) {
            selectSet.add(f);
            if (f.isVideoFile()) {
                videoSelectNum++;
            } else {
                imageSelectNum++;
            }
        }
        AppLib.getInstance().localResMgr.notifyMessage(143399, selectSet.size());
        VLog.v(TAG, "selectAll;selectSet.size():" + selectSet.size());
        updateSelectNum();
        dayListAdapter.notifyDataSetChanged();
    }

    public void selectCancel() {
        // An empty selection returns early; otherwise the counters are zeroed by updateSelectNum
        // once the set is empty.
        if (selectSet.size() == 0) {
            return;
        }
        selectSet.clear();
        AppLib.getInstance().localResMgr.notifyMessage(143399, selectSet.size());
        updateSelectNum();
        dayListAdapter.notifyDataSetChanged();
    }

    private View.OnTouchListener itemOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouch = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouch = false;
                if (!isSelectMode) {
                    initData(false);
                }
                break;
            default:
                break;
            }
            // Returns false so the row's click and long-click still fire.
            return false;
        }
    };

    /**
     * 刷新选择数量
     */
    private void updateSelectNum() {
        // Zeroes the counters when nothing is selected, then updates the menu placeholder, the
        // select-all state and text, and the delete icon.
        int size = selectSet.size();
        imageSelectNum = size == 0 ? 0 : imageSelectNum;
        videoSelectNum = size == 0 ? 0 : videoSelectNum;
        updateBottomMenuLayoutVisible();
        // Select-all counts as on only when the list is non-empty and every file is selected; for
        // example, 4 of 4 sets it, 0 of 0 does not.
        mIsSelectAll = (fileList.size() == 0 ? false : size == fileList.size());
        DrawableUtils.updateTopDrawable(getContext(), (TextView) bottomMenu.findViewById(R.id.tv_select_all),
            mIsSelectAll ? R.drawable.ic_select_all_on : R.drawable.ic_select_all_off);
        DrawableUtils.updateTopDrawable(getContext(), (TextView) bottomMenu.findViewById(R.id.tv_delete),
            selectSet.size() == 0 ? R.drawable.ic_delete_gray : R.drawable.ic_detele);
        ((TextView) bottomMenu.findViewById(R.id.tv_select_all)).setText(mIsSelectAll ? R.string.album_fragment_select_file_down_cacel_all
            : R.string.comm_btn_check_all);
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * 进入选择模式
     * @param v
     */
    public void intoSelectMode(View v) {
        // Ignored when already selecting or when the list is empty. Thumbnail work is stopped
        // while selecting and resumed in exitSelectMode.
        if (isSelectMode || isEmpty()) {
            return;
        }
        isSelectMode = true;
        if (resMgr != null && resMgr.thumbUtil != null) {
            resMgr.thumbUtil.stop();
        }
        bottomDlg.show();
        updateSelectNum();
        if (v != null) {
            // Clicking the pressed view routes through itemOnclickListener, which now sees select
            // mode on and selects the file.
            v.performClick();
        }
        stopDevAutoDownload();
        AppLib.getInstance().localResMgr.notifyMessage(143400, true);
        AppLib.getInstance().localResMgr.notifyMessage(143399, selectSet.size());
    }

    /**
     * 退出选择模式
     */
    public void exitSelectMode() {
        if (!isSelectMode) {
            return;
        }
        isSelectMode = false;
        selectSet.clear();
        bottomDlg.dismiss();
        if (resMgr != null && resMgr.thumbUtil != null) {
            resMgr.redothumbUtil();
        }

        // Auto download resumes only when no manual batch is running; downFile relies on this when
        // it leaves select mode right after queueing.
        if (mDev.isAutoDown && !isManualDownload) {
            downMgr.start(mDev);
        }
        updateSelectNum();
        dayListAdapter.notifyDataSetChanged();
        AppLib.getInstance().localResMgr.notifyMessage(143400, false);
    }

    @Override
    public boolean msgArrival(int msgWhat, Object data) {
        // All cases return false.
        switch (msgWhat) {
        case 197892: //下载文件列表改变
            VLog.i(TAG, "RESOURCE_WAIT_DOWNLOAD_FILE_CHANGE");
            initData(false);
            break;
        // Runs the finish handling on the UI thread when the data is a FileLoadInfo; non-matching
        // data is ignored.
        case 196611:
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if(data instanceof FileLoadInfo) {
                        onDownFinish((FileLoadInfo) data);
                    }
                }
            });
            break;
        case 143401:
            // For live and playback lists, a changed file first updates or drops its entry in the
            // downloaded maps; every list then reloads.
            if (data != null && data instanceof VBaseFile && (isFromLive || isPlayBackList)) {
                VLog.i(TAG, "DOWNLOAD_FILE_DEL" + isPlayBackList);
                VBaseFile file = (VBaseFile) data;
                delTempDownloadFile(file);
            }
            initData(false);
            break;
        case 143412: //回放文件队列改变
            if (isPlayBackList) {
                AppLib.getInstance().liveMgr.queryPlaybackList(mDev);
            }
            break;
        // 198401 carries the list of files deleted on the camera; 198402 reports failure and
        // passes no files.
        case 198401:
            VToast.makeShort(R.string.album_msg_all_file_deleted);
            deleteRemoteFileFinish((ArrayList<VBaseFile>) data);
            break;
        case 198402:
            VToast.makeShort(R.string.comm_file_del_failed);
            deleteRemoteFileFinish(null);
            break;
        // For live and playback lists this empties the grid and shows the connection-dependent
        // empty text on the UI thread.
        case 262145:
            if (isFromLive || isPlayBackList) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        clearFileList();
                        updateEmptyText();
                        dissmissProgressDlg();
                    }
                });
            }
            break;
        // Ends a running manual batch and, for live and playback lists, leaves select mode.
        case 327937:
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (tempUnDownFileList != null && tempUnDownFileList.size() > 0) {
                cancelDownload();
            }
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (isSelectMode && (isPlayBackList || isFromLive)) {
                        exitSelectMode();
                    }
                }
            });
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Drops the deleted files from the downloaded map that matches their class and type, then on
     * the UI thread closes the waiting dialog, leaves select mode and reloads. A null or empty
     * list only does the UI part.
     */
    private void deleteRemoteFileFinish(List<VBaseFile> delFiles) {
        if (delFiles != null && !delFiles.isEmpty()) {
            for (VBaseFile file : delFiles) {
                if (file instanceof VImage) {
                    List<VBaseFile> images = downloadedImages.get(file.getType());
                    if (images != null) {
                        images.remove(file);
                    }
                }
                if (file instanceof VVideo) {
                    List<VBaseFile> videos = downloadedVideos.get(file.getType());
                    if (videos != null) {
                        videos.remove(file);
                    }
                }
            }
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                }
                exitSelectMode();
                initData(false);
            }
        });
    }

    /**
     * The empty text depends on whether the current P2P device is connected.
     */
    private void updateEmptyText() {
        P2PManager.getInstance();
        if (P2PManager.device.isConnected) {
            setEmptyText(getString(R.string.title_no_notdownload_file));
        } else {
            setEmptyText(getString(R.string.no_device_connect_tips));
        }
    }

    // 删除下载的文件
    private void delTempDownloadFile(VBaseFile file) {
        // Matches by local URL within the list of the file's type, copies the favourite flag onto
        // the cached entry, and removes the entry when the file is flagged deleted.
        if(!file.isVideoFile()) {
            List<VBaseFile> list = downloadedImages.get(file.getType());
            if (list != null) {
                Iterator<VBaseFile> iterator = list.iterator();
                while(iterator.hasNext()) {
                    VBaseFile f = iterator.next();
                    if (file.getLocalUrl().equals(f.getLocalUrl())) {
                        f.setIsFave(file.getIsFave());
                        if (file.getIsDeleted()) {
                            iterator.remove();
                        }
                    }
                }
            }
            
        }else {
            List<VBaseFile> list = downloadedVideos.get(file.getType());
            if (list != null) {
                Iterator<VBaseFile> iterator = list.iterator();
                while(iterator.hasNext()) {
                    VBaseFile f = iterator.next();
                    if (file.getLocalUrl().equals(f.getLocalUrl())) {
                        f.setIsFave(file.getIsFave());
                        if (file.getIsDeleted()) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

    }

    public void setEmptyImage(int imgId) {
        if (ivAlbumListDisplayEmpty != null) {
            ivAlbumListDisplayEmpty.setImageResource(imgId);
        }
    }

    /**
     * When the text is the no-device message, the part after its last comma becomes a blue link
     * that sends 147457 through devMgr and finishes the activity. Any call also leaves select
     * mode.
     */
    public void setEmptyText(String text) {
        if (tvAlbumListDisplayEmpty != null) {
            tvAlbumListDisplayEmpty.setText(text);
            if (text.equals(getString(R.string.no_device_connect_tips))) {
                SpannableString spannableString = new SpannableString(context.getString(R.string.no_device_connect_tips));
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(context.getResources().getColor(R.color.color_007DFF));
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                        VLog.v(TAG, "ClickableSpan");
                        AppLib.getInstance().devMgr.notifyMessage(147457, null);
                        ((Activity) context).finish();
                    }
                };
                // With no comma in the message, lastIndexOf gives −1 and the link covers the whole
                // text.
                spannableString.setSpan(clickableSpan, getString(R.string.no_device_connect_tips).lastIndexOf(",") + 1,
                    getString(R.string.no_device_connect_tips).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvAlbumListDisplayEmpty.setText(spannableString);
                tvAlbumListDisplayEmpty.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        if (isSelectMode) {
            exitSelectMode();
        }
    }

    /**
     * Skipped while a finger is on a row, so the grid is not redrawn under the touch.
     */
    public void notifyUpdateThumb() {
        if (onTouch) {
            return;
        }

        if (dayListAdapter != null) {
            dayListAdapter.notifyDataSetChanged();
        }

    }
    /**
     * 清除回放列表和更新缩略图
     */
    public void clearPlaybackListAndNotifyUpdateThumb() {
        // Also clears liveMgr's cached playback list for mDev, so a reload without a fresh query
        // does not show the old files again.
        runOnUi(new Runnable() {

            @Override
            public void run() {
                fileList.clear();
                AppLib.getInstance().liveMgr.getDevPlaybackList(mDev).clear();
                notifyUpdateThumb();
            }
        });
    }
    /**
     * 清除列表
     */
    public void clearFileList() {
        // Only the list shown is cleared; the database and the downloaded maps are left as they
        // are.
        VLog.i(TAG, "clearFileList");
        fileList.clear();
        notifyUpdateThumb();
    }

    /**
     * Progress is 0 to 100, with isUrgent from the "G_" name prefix; the state is true when auto
     * download is queued and false when it is stopped.
     */
    public interface OnAutoDownloadListener {
        public void autoDownloadProgress(int progress, boolean isUrgent);

        public void getAutoDownloadState(boolean isDownloading);
    }

    /**
     * 动态改变GridView Item Size
     * @param isResize 是否是横竖屏切换
     * @param isNeedNotify 是否需要通知刷新
     */
    private void updateGrideSpace(boolean isResize, boolean isNeedNotify) {
        // The width test uses DisplayUtils.getDisplaySize, while the new cell size is computed
        // from the resources' display metrics.
        DisplayMetrics dm = DisplayUtils.getDisplaySize(context);
        // Screens wider than 1700 px with height/width below 1.3 always recompute; other screens
        // recompute only when isResize is true. For example, 2000×1200 gives 0.6 and always
        // recomputes, while 1080×2340 gives about 2.17 and recomputes only on resize.
        if ((dm.widthPixels > 1700) && ((float) dm.heightPixels / dm.widthPixels) < 1.3) {
            fileItemWidth = (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dip2px(context, 22)) / NUM_COLUMN;
            fileItemHeight = fileItemWidth;
            if (isNeedNotify) {
                isOnconfigChange = true;
                if (dayListAdapter != null) {
                    dayListAdapter.notifyDataSetChanged();
                }
            }
        } else if (isResize) {
            fileItemWidth = (getResources().getDisplayMetrics().widthPixels - DisplayUtils.dip2px(context, 22)) / NUM_COLUMN;
            fileItemHeight = fileItemWidth;
            if (isNeedNotify) {
                isOnconfigChange = true;
                if (dayListAdapter != null) {
                    dayListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
