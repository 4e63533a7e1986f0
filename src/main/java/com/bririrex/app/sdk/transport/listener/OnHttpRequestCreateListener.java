package com.bririrex.app.sdk.transport.listener;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Watches the cloud requests (HttpRequest) whose URL starts with one of the prefixes: told when a
 * request is created, when its response code and when its body arrive.
 */
public abstract class OnHttpRequestCreateListener {
    private final ArrayList<String> urlPrefixes;

    public OnHttpRequestCreateListener(ArrayList<String> urlPrefixes) {
        this.urlPrefixes = urlPrefixes;
    }

    public boolean isMatch(String url) {
        for (String prefix : urlPrefixes) {
            if (prefix != null && url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public abstract void onRequestCreate(int requestId, String url, String params);

    public abstract void onResponseCode(int requestId, String url, String params, int code, HttpURLConnection conn);

    public abstract void onResponseBody(int requestId, String url, String params, String body);
}
