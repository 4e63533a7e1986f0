/*
 * Keeps a static map from string keys to login callbacks. onLogonDo removes the callback for a key
 * and calls it with true, while onLogonCancel and removeOnLogonCallback remove it without calling
 * it. Null keys are ignored.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;

import java.util.HashMap;

public class ServerUiUtils {
    private static final HashMap<String, OnLogonCallback> callbackHashMap = new HashMap<>();

    public static boolean checkLogonAndDoSomething(Activity activity, OnLogonCallback callback){
        if(activity == null)
            return false;

        callbackHashMap.clear();
        return false;
    }

    /**
     * 登录成功
     */
    public static void onLogonDo(String key){
        if(key == null)
            return;

        // Because the callback is removed before it is called, each entry runs at most once.
        OnLogonCallback callback = callbackHashMap.remove(key);
        if(callback!=null){
            callback.onLogon(true);
        }
    }

    /**
     * 登录取消
     */
    public static void onLogonCancel(String key){
        if(key == null)
            return;

        callbackHashMap.remove(key);
    }

    public static void removeOnLogonCallback(Activity activity){
        onLogonCancel(generateKey(activity));
    }

    private static String generateKey(Activity activity){
        // Joins the class name and the instance hash code, so activity instances of one class get
        // different keys as far as their hash codes differ.
        return activity.getClass().getName() + "_" + activity.hashCode();
    }

    public static abstract class OnLogonCallback{
        /**
         * 登录结果回调
         * @param isSuccess 是否登录成功
         */
        public abstract void onLogon(boolean isSuccess);
    }
}
