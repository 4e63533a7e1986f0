package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.utils.OSUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NetworkConnectListener;
import com.bririrex.app.ui.util.NetworkMgr;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.widget.VWebChromeViewClient;
import com.bririrex.app.ui.widget.VWebViewClient;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.util.HashMap;

public class WebActivity extends AppCompatActivity implements View.OnClickListener,VWebViewClient.WebViewPageListener{
    private static final String TAG = "WebActivity";
    /**是否加载本地页面*/
    public static final String IS_LOCAL = "is_local";
    /**从Splash界面进入的*/
    public static final String IS_FROM_SPLASHACTIVTTY_AD = "is_from_splashactivity_ad";
    private static final String HTTP_HEAD = "http";
    /** 网页容器 */
    private WebView webView;
    private VWebChromeViewClient webViewChromeClient;
    /** web页面切换是的处理类 */
    public static OnWebviewPageListener pageListener;
    private FrameLayout frameLayout;
    private RelativeLayout rootView;
    private ProgressBar waitView;
    private RelativeLayout dlgLayout;
    /**
     * Holds the page to load. onPageStarted and onPageFinished overwrite it with the URL currently
     * shown, so a refresh or a later resume reloads the current page rather than the first one.
     */
    private String curUrl = "";
    private boolean hasRefeshBtn = false;
    /**
     * When false, the system back key closes the screen instead of stepping back through WebView
     * history. The exit button ignores this flag.
     */
    private boolean isCanGoBack = true;
    private boolean isJumpMainActivity;
    /**
     * Set on the first onResume. Together with hasRefeshBtn, it decides whether later resumes
     * reload.
     */
    private boolean isOnceLoad = false;
    private boolean isLocal = false;
    private boolean isFromSurvey;
    private boolean isFromSplashActivityAd = false;

    /** 对URl里的参数进行缓存，方便调用 */
    private HashMap<String, String> urlValues = new HashMap<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.second_activity_bg), true, 0.5f);
        if (getSupportActionBar() != null){
            getSupportActionBar().setElevation(0);
        }
        setContentView(R.layout.web_activity_layout);

        // The raw extra is parsed into urlValues before any prefix is added, so query values come
        // from the URL exactly as supplied.
        curUrl = getIntent().getStringExtra("web_url");
        isLocal = getIntent().getBooleanExtra(IS_LOCAL, false);
        parseUrl(curUrl);
        VLog.v(TAG, "curUrl=" + curUrl);
        if (curUrl!=null&&!curUrl.startsWith(HTTP_HEAD)&&!isLocal){
            curUrl = curUrl.trim();
            curUrl = "http://"+curUrl;
        }
        String title = getIntent().getStringExtra("title");
        // Missing extras fall back to the field initialisers: no refresh button, and back steps
        // through history.
        hasRefeshBtn = getIntent().getBooleanExtra("hasRefeshBtn", hasRefeshBtn);
        isCanGoBack = getIntent().getBooleanExtra("isCanGoBack", isCanGoBack);
        isJumpMainActivity = getIntent().getBooleanExtra("extra_jumpInto_main", false);
        isFromSplashActivityAd = getIntent().getBooleanExtra(IS_FROM_SPLASHACTIVTTY_AD, false);
        View view = View.inflate(this, R.layout.web_browser_custom_layout, null);
        view.findViewById(R.id.exit_btn).setOnClickListener(this);
        view.findViewById(R.id.refresh_btn).setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the refresh button's space in the custom bar.
        view.findViewById(R.id.refresh_btn).setVisibility(hasRefeshBtn ? View.VISIBLE : View.INVISIBLE);
        ((TextView) view.findViewById(R.id.title_text)).setText(title == null ? "" : title);
        // The action bar is used without a null check here, so the activity's theme must supply
        // one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Zeroing the Toolbar padding and content insets lets the custom view span the whole bar
        // width instead of being indented.
        ViewParent parent = view.getParent();
        if (parent instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) parent;
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        // The WebView is built from the application context and added to parentLayout in code.
        // onDestroy removes it from that frame before calling destroy().
        webView = new WebView(getApplicationContext());
        frameLayout = (FrameLayout) findViewById(R.id.parentLayout);
        frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootView = (RelativeLayout) findViewById(R.id.rlyt_root);
        waitView = (ProgressBar) findViewById(R.id.wait_progress);
        webView.setWebViewClient(new VWebViewClient(this));
        webViewChromeClient = new VWebChromeViewClient(this);
        webView.setWebChromeClient(webViewChromeClient);
        WebSettings webSettings = webView.getSettings();
        if (curUrl != null && !curUrl.startsWith("file://")) {
            webSettings.setJavaScriptEnabled(true);
        }else{
            webSettings.setJavaScriptEnabled(false);
        }
        //禁止文件访问
        webSettings.setAllowFileAccess(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //禁止使用地理
        webSettings.setGeolocationEnabled(false);
        //禁止使用远程执行
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setDatabaseEnabled(true);
        // 使得图片适应WEB VIEW
        webSettings.setUseWideViewPort(true);
        // 设置可以支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, http sub-resources inside https pages are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        dlgLayout = (RelativeLayout) findViewById(R.id.dlg_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page loads on the first resume only, unless a refresh button was requested, in which
        // case every resume reloads curUrl. For example, with hasRefeshBtn false, returning from
        // another app does not reload.
        if (!hasRefeshBtn && isOnceLoad) {
            return;
        } else {
            isOnceLoad = true;
        }
        loadUrl(curUrl);
    }
    
    protected void doRefresh() {
        VLog.d(TAG, "doRefresh() curUrl:" + curUrl);
        loadUrl(curUrl);
    }

    /**
     * Local pages load any non-null URL. Other pages must pass checkDomain, and a rejected URL is
     * skipped without any message. An exception during loading closes the activity through
     * finish(), which also runs its return-to logic.
     */
    private void loadUrl(String url){
        if (isLocal){
            if (null != webView && url != null) {
                try {
                    webView.loadUrl(url);
                } catch (Exception e) {
                    VLog.i(TAG, "loading url:" + url);
                    finish();
                    VLog.e(TAG, e);
                }
            }
        } else{
            if (null != webView && url != null && checkDomain(url)) {
                if (null != webView && url != null) {
                    try {
                        webView.loadUrl(url);
                    } catch (Exception e) {
                        VLog.i(TAG, "loading url:" + url);
                        finish();
                        VLog.e(TAG, e);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // isCanGoBack only governs the system back key.
        if (isCanGoBack && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onDestroy() {
        // pageListener is static and shared by every instance. It is notified and cleared here, so
        // a later WebActivity has no listener unless one is set again.
        super.onDestroy();
        if (pageListener != null) {
            pageListener.onPageDestroy();
            pageListener = null;
        }
        webView.clearCache(true);
        webView.clearHistory();
        // The WebView is detached from its frame before destroy() is called.
        frameLayout.removeAllViews();
        try {
            webView.destroy();
        } catch (Exception e){
            VLog.e(TAG, e);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        VLog.d(TAG, "onPageFinished" + " curUrl:" + curUrl);
        // A null URL becomes an empty string, which keeps curUrl non-null. An empty string then
        // fails checkDomain, so a non-local refresh loads nothing.
        curUrl = url == null ? "" : url;
        // The progress bar is only hidden here and nothing in this class shows it again, so it
        // covers only the first load.
        waitView.setVisibility(View.GONE);
        if (pageListener != null) {
            pageListener.onPageFinished(this, view, dlgLayout, curUrl);
        }
    }

    /**
     * Takes everything after the last '?' (the whole string if there is none) and keeps each piece
     * split on '&' that has exactly one '='. For example, "a/p?id=5&x&t=a=b&k=" yields {id=5},
     * because "x", "t=a=b" and "k=" are dropped. Values are not URL-decoded, and a repeated key
     * keeps its last value.
     */
    private void parseUrl(String url){
        if (TextUtils.isEmpty(url)){
            return;
        }
        String values = url.substring(url.lastIndexOf("?") + 1);
        try {
            for (String v : values.split("&")) {
                String[] vs = v.split("=");
                if (vs.length == 2) {
                    urlValues.put(vs[0], vs[1]);
                }
            }
        } catch (Exception e){
            VLog.v(TAG, e.getMessage());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        VLog.i(TAG, "onPageStarted"  + " curUrl:" + OSUtils.getAnonymityLog(curUrl, 15));
        // curUrl takes each new URL as it starts, including links followed inside the page.
        curUrl = url == null ? "" : url;
        if (pageListener != null) {
            pageListener.onPageStarted(this , view, dlgLayout, curUrl);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The exit button steps back through history regardless of isCanGoBack and closes the
        // activity only at the first page.
        if (id == R.id.exit_btn) {
            if (webView.canGoBack()) {
                webView.goBack();// 返回前一个页面
            } else {
                finish();
            }
        } else if (id == R.id.refresh_btn) {
            doRefresh();
        }
    }

    @Override
    public void finish() {
        // finish() is overridden so that every close path (exit button, back key, failed load)
        // first honours the return flags. With extra_jumpInto_main set, MainActivity is started
        // with CLEAR_TOP, which brings an existing instance forward and removes the activities
        // above it. The splash flag is checked only when that extra is false.
        if (isJumpMainActivity) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }else if(isFromSplashActivityAd){
            gotoSplashActivityStep();
        }
        super.finish();
    }

    private boolean checkDomain(String url) {
        boolean valid = false;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        String[] allowedDomains = {"cdn.static.ddpai.com", "tips-res-drcn.dbankcdn.com", "tips-res-drcn.dbankcdn.com"};
        Uri uri=Uri.parse(url);
        String host=uri.getHost();
        if (host == null) {
            return false;
        }
        for (String domain : allowedDomains) {
            if (host.endsWith("." + domain) || host.equals(domain)) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    /**
     * Implemented outside this class and installed through the static pageListener. The start and
     * finish callbacks receive the activity, the WebView, the dlg_layout container and the URL
     * with null mapped to an empty string.
     */
    public interface OnWebviewPageListener {
        /**Web界面消亡调用*/
        public void onPageDestroy();
        public void onPageFinished(WebActivity activity, WebView view, RelativeLayout dlgLayout, String url);
        public void onPageStarted(WebActivity activity, WebView view, RelativeLayout dlgLayout, String url);
    }

    /**
     * 跳转前先判断是否有网络
     * @param context
     * @param url
     * @param title
     */
    public static void startWebActivity(Activity context, String url, String title){
        // A non-dimmed waiting dialog is shown before the check and dismissed on a result or an
        // exception. Only a connected result starts WebActivity, passing web_url and title, so
        // every other extra keeps its default.
        new NetworkMgr(context).startInternetConnectTask(new NetworkConnectListener() {
            WaitingDialog dialog;

            @Override
            public boolean onPreConn(boolean isConnected, boolean isNeedConn) {

                // The dialog is created once per listener and reused if onPreConn runs again.
                if (dialog == null) {
                    dialog = WaitingDialog.createGeneralDialog(context, context.getString(R.string.comm_waiting));
                    dialog.getWindow()
                            .setDimAmount(0);
                }
                dialog.show(60);
                return false;
            }

            @Override
            public void onException(int result) {
                dialog.dismiss();
            }

            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public void onConnectResult(boolean isConnected, boolean isTimeout) {
                dialog.dismiss();
                if (isConnected) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("web_url", url);
                    intent.putExtra("title", title);
                    context.startActivity(intent);

                } else {
                    VToast.makeShort(context.getString(R.string.network_fial));
                }
            }
        });
    }

    private void gotoSplashActivityStep(){
    }

}
