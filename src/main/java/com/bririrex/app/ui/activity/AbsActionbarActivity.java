/*
 * Base for screens that use the custom action bar. onCreate and onResume both call
 * checkInitStatus, which throws unless VApplication and AppLib are initialized. onCreate then
 * installs the custom title view, adds the activity to VApplication's list and registers with
 * phoneMgr for message 143410, which msgArrival answers by finishing. onDestroy undoes these
 * registrations. onStop sets isBgStopped only when OSUtils reports the app running in the
 * background and disconnects the P2P access point; the next onStart clears the flag, notifies
 * devMgr and closes album and playback screens. UI work posted through runOnUi goes to a
 * WeakHandler and is dropped once the activity is destroyed.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.OSUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.UiMsgId;
import com.bririrex.app.ui.common.ApplicationBootException;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.p2p.P2PManager;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.util.widget.IWeakMgr;
import com.bririrex.app.ui.util.widget.IWeakTool;
import com.bririrex.app.ui.util.widget.VWeakMgr;
import com.bririrex.app.ui.widget.dialog.VDialog;

/**
 * 有actionbar的界面基类 <br> <br>
 */
public abstract class AbsActionbarActivity extends AppCompatActivity implements IMsgObserver, UiMsgId, IWeakMgr{
    private VWeakMgr weakMgr;
    private String TAG = AbsActionbarActivity.class.getSimpleName();
    /**
     * Set only in onStop when the app really runs in the background, and cleared by the next
     * onStart.
     */
    protected boolean isBgStopped;	//是否后台状态
    /**
     * True from onResume until onStop; onPause does not clear it.
     */
    private boolean isActivityShow = false;
    protected PhoneMgr phoneMgr;
    private boolean isDestroy = false;
    /**
     * Set in onCreate; before that getContext falls back to the application context.
     */
    private Context mContext;
    /**
     * 是否跟随系统屏幕方向
     */
    protected boolean isAutoOrientation = false;

    private WeakHandler<AbsActionbarActivity> uiHandler = new WeakHandler<AbsActionbarActivity>(this) {
    };

    public AbsActionbarActivity() {
        super();
    }

    private TextView tvTitleContent;
    protected View flCustomActionbar;
    protected View rlCustomActionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isDestroy = false;
        // Replaced with the runtime subclass name, so log lines name the actual screen.
        TAG = getClass().getSimpleName();
        mContext = this;
        VLog.i(TAG, "onCreate");

        // Runs before super.onCreate, so an uninitialized launch throws before any view or
        // fragment is restored.
        checkInitStatus();
        super.onCreate(savedInstanceState);
        phoneMgr = AppLib.getInstance().phoneMgr;

        // 初始化statusbar颜色
        StatusBarCompat.setStatusBarColor(AbsActionbarActivity.this, getResources().getColor(R.color.second_activity_bg), true, 1);
        // 启用actionbar
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            // Only the custom view is shown, so the default title and home button are hidden and
            // the custom back arrow takes their place.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            View customView = View.inflate(this, R.layout.actionbar_custom, null);
            tvTitleContent = (TextView) customView.findViewById(R.id.tv_title_content);
            rlCustomActionbar = customView.findViewById(R.id.rl_custom_actionbar);
            flCustomActionbar = customView.findViewById(R.id.fl_custom_actionbar);
            // The back arrow goes through onBackPressed, so the guarded back handling below also
            // applies to it.
            customView.findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            ab.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // 两边留边框去掉
            ViewParent parent = customView.getParent();
            // Clearing the Toolbar padding and insets lets the custom view span the full width.
            if(parent instanceof Toolbar){
                Toolbar toolBar= (Toolbar)parent;
                toolBar.setPadding(0,0,0,0);
                toolBar.setContentInsetsAbsolute(0,0);
            }
        }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0.0f);
            }

        VApplication.addActivity(this);
        // 143410 is the id that msgArrival finishes on; onDestroy unregisters.
        AppLib.getInstance().phoneMgr.register(143410, this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // tvTitleContent is only set when the support action bar existed in onCreate, so setTitle
        // needs an action bar. Activity.setTitle(int) also ends up here.
        tvTitleContent.setText(title);
    }


    public void backAction(){
    }

    @Override
    protected void onStart() {
        VLog.i(TAG, "onStart");
        super.onStart();
        // A plain onStart, such as returning from another screen of the app, skips this because
        // the flag was not set.
        if (isBgStopped)
        {
            isBgStopped = false;
            AppLib.getInstance().devMgr.notifyMessage(147457, null);
            // These two screens do not survive a return from the background; they close right
            // away.
            if (this instanceof LocalAlbumActivity || this instanceof PlaybackActivity) {
                finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        VLog.i(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        VLog.i(TAG, "onResume");
        isActivityShow = true;
        super.onResume();
        // Checked again on every resume. For example, a process restored straight into this screen
        // without the startup flow throws here.
        checkInitStatus();
        VApplication.getApplication().curActivity=this;
    }

    @Override
    protected void onPause() {
        VLog.i(TAG, "onPause");

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 27 turns system auto-rotate on and 28 turns it off. Both apply only on API
        // 23+ and only if write-settings permission was granted on the returning screen.
        switch (requestCode) {
            case 27:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    }
                }
                break;
            case 28:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        VLog.i(TAG, "onStop");

        isActivityShow = false;
        //真正在后台运行才算
        if(OSUtils.isBgRun(this)){
            isBgStopped = true;
            P2PManager.getInstance().isConnecting=false;
            P2PManager.getInstance().wifiHandler.disconnectAp();
        }
        super.onStop();
    }

    /**
     * 屏蔽系统字体大小影响
     * @return
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        //如果字体大小不是标准
        if (configuration.fontScale != 1.0f) {
            //恢复为标准
            configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void onDestroy() {
        VLog.i(TAG, "onDestroy");
        isDestroy = true;
        // Destroying the handler first drops runnables that are still pending.
        uiHandler.destroy();
        //删除所有主要界面使用的弹出框
        VDialog.dismissAll(this);
        ServerUiUtils.removeOnLogonCallback(this);
        // weakMgr is created only by addWeakTool, so it can still be null here.
        if(weakMgr != null) {
            weakMgr.destroy(true);
        }
        VApplication.removeActivity(this);
        AppLib.getInstance().phoneMgr.unRegister(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        VLog.i(TAG, "finish");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        VLog.i(TAG, "onBackPressed");    
        try {
            super.onBackPressed();
        } catch (Exception e) {
            VLog.e(TAG,e);
        }
       
    }

    public boolean isActivityShow() {
        return isActivityShow;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    public final Context getContext() {
        return mContext == null ? VApplication.getContext() : mContext;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // While the popup flag is set, the back key is not consumed and the superclass
                // never sees it.
                if(GlobalConfig.isPopupWindowShow){
                    return false;
                }
                return super.onKeyDown(keyCode, event);
           
            case  KeyEvent.KEYCODE_MENU:
            	
            	// The menu key is always consumed and does nothing.
            	return true; 
            default:
                return super.onKeyDown(keyCode, event);

        }
    }


    /**
     * 是否开启/停用自动横竖屏切换
     * @param autoGravite 是否跟随系统屏幕变化方向
     * @param currentOritention 如果不跟随，当前屏幕方向为true-横屏；false-竖屏
     */
    public void enableAutoGrivate(boolean autoGravite, boolean currentOritention) {
        int screenSwitch = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        VLog.v(TAG, "enableAutoGrivate;screenSwitch：" + screenSwitch);
        // Follows the sensor only if the caller asks for it and system auto-rotate is on. For
        // example, autoGravite true with the setting at 0 locks the screen to the orientation
        // given by currentOritention.
        if (autoGravite && Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            VLog.v(TAG, "切换自动横竖屏变化");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            isAutoOrientation = true;
        } else {
            if (currentOritention) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            isAutoOrientation = false;
        }

    }

    public void runOnUi(Runnable r) {
        // Null runnables and posts after onDestroy are dropped without error; post and postDelayed
        // below go through the same guards.
        if(isDestroy() || r == null) {
            return;
        }

        uiHandler.post(r);
    }

    public void runOnUiDelayed(Runnable r, long delayMillis) {
        if(isDestroy() || r == null) {
            return;
        }

        uiHandler.postDelayed(r, delayMillis);
    }

    public void post(Runnable r) {
        runOnUi(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        runOnUiDelayed(r, delayMillis);
    }

    public void checkInitStatus() {
        // Both flags must be true; either one false throws ApplicationBootException with the
        // VApplication flag in the message.
        if (!VApplication.getApplication().isInited || !AppLib.getInstance().isInit()) {
            // 未经启动流程初始化时抛出运行时异常
            throw new ApplicationBootException("******** VApplication reinit out of SplashActivity. ******** " + VApplication.getApplication().isInited);
        }
    }

    @Override
    public void addWeakTool(IWeakTool tool) {
        // Created on the first tool, so onDestroy only has work to do if a tool was ever added.
        if(weakMgr == null) {
            weakMgr = new VWeakMgr();
        }

        weakMgr.addWeakTool(tool);
    }

    @Override
    public void removeWeakTool(IWeakTool tool) {
        if(weakMgr != null) {
            weakMgr.removeWeakTool(tool);
        }
    }

    public void updateActionBarMenu(){

    };

    @Override
    public void onMsg(int what, Object data) {};

    /**
     * 收到指定消息时直接finish
     * @param what
     * @param data
     * @return
     */
    @Override
    public boolean msgArrival(int what, Object data) {
        // Any activity registered for 143410 finishes when it arrives; other ids are ignored, and
        // false is returned either way.
        if(what == 143410) {
            finish();
        }
        return false;
    }
}
