package com.bririrex.app.ui.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that tells its page listener when a page starts and finishes loading; links
 * open in the same WebView.
 */
public class VWebViewClient extends WebViewClient {

    private final WebViewPageListener pageListener;

    public VWebViewClient(WebViewPageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageListener.onPageFinished(view, url);
    }

    public interface WebViewPageListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }
}
