/*
 * Checks whether the phone can reach the internet and, when it cannot, drops the current Wi-Fi
 * access point and polls until the internet answers, a timeout passes or the listener asks to
 * stop. Reachability comes from pingBaidu(), which counts only an HTTP 200 reply received within
 * about two seconds. startInternetConnectTask first consults the listener's onPreConn, then
 * isNetWorkAvailable probes on a new thread and calls back on the main thread. On failure an
 * AsyncTask runs the retry loop and reports to the listener.
 */
package com.bririrex.app.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.bririrex.app.sdk.UCode;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.p2p.P2PManager;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

/**
 * 手机网络管理类
 */
public class NetworkMgr extends AbsMgr {
     
    private static final String     TAG                    = "NetworkMgr";
    /** VVOU mstar芯片的默认ip */
    public static final String      VYOU_MSTAR_DFT_IPADDR  = "192.72.1.1";

    /** Action:WIFI已断开 **/
    public static final int         ACTION_CAMERA_WIFI_DISCONNECTED = 1;
    /** Action:WIFI已连接 **/
    public static final int         ACTION_CAMERA_WIFI_CONNECTED = 2;
    public static final int         ACTION_INTERNET_CONNECTED = 3;

    private int                     lastNetworkAction      = ACTION_CAMERA_WIFI_DISCONNECTED;

    /**
     * Limit in milliseconds for the retry loop in startInternetConnectTask; it counts only the 300
     * ms sleep steps, not the time spent inside each probe.
     */
    public static final int CONNECT_TIME_OUT = 20 * 1000;
    /**
     * 后台设备p2p连接超时
     */
    public static final int BG_DEV_CONNECT_TIME_OUT = 40 * 1000;

    public Context context;
    public WifiHandler             wifiHandler;

    public NetworkMgr(Context context) {
        this.context = context;
        // Read once here; if P2PManager has no handler at that moment, every connection check
        // reports false until this public field is reassigned.
        this.wifiHandler = P2PManager.getInstance().wifiHandler;
    }
    
    @Override
    public void init() {
     
    }
    
    @Override
    public void destroy() {
    
    }
     
    public boolean isInternetWifiConnected() {
        if (wifiHandler == null)
            return false;

        return wifiHandler.isConnectedWifi2Intenet();
    }
    /**
     * 尝试连接内网，如果网络不可用，将断开当前wifi热点并等待网络恢复
     * @param listener 连接结果监听器
     */
    public void startInternetConnectTask(final NetworkConnectListener listener){
        // With no listener and an existing connection, nobody needs a result, so probing is
        // skipped; with no listener and no connection the task still runs and may drop the access
        // point.
        if(listener==null && isInternetConnected()) {
            return;
        }
        if(listener!=null) {
            VLog.i(TAG, "[startInternetConnectTask] onPreConn " + " ipv4:"
                    + getLocalIp(false));

            //预先检测连接
            if(listener.onPreConn(isInternetConnected(), isInternetWifiConnected())){
                VLog.v(TAG, "pre conn, internet ok, return.");
                return;
            }
        }
        //检测连接
        isNetWorkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean isAvailable) {
                VLog.i(TAG, "[startInternetConnectTask] isNetWorkAvailable "
                        + " ipv4:" + getLocalIp(false)
                        + " available: " + isAvailable);
                if(isAvailable){
                    if(listener!=null) {
                        // The second flag also needs wifiHandler to report Wi-Fi internet, so
                        // reachability it does not attribute to Wi-Fi is reported as true, false.
                        listener.onConnectResult(isAvailable, isAvailable && isInternetWifiConnected());
                    }
                } else {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Integer>() {

                        @SuppressLint("StaticFieldLeak")
                        @Override
                        protected Integer doInBackground(Object... params) {
                            try {
                                if(pingBaidu()) {
                                    return UCode.OK;
                                }
                                if(listener!=null && listener.onConnecting()) {
                                    //主动判断是否取消了连接
                                    return UCode.CANCEL;
                                }
                                // After the access point is dropped, 300 ms is added before each
                                // probe and the loop stops once the total reaches 20100 ms, so it
                                // probes at most 66 times; since each probe may wait 2 s, wall
                                // time can reach about 150 s. A true from onConnecting() ends it
                                // with CANCEL; with no listener only OK or TIMEOUT end it.
                                wifiHandler.disconnectAp();
                                long totalTime = 0;
                                do {
                                    totalTime += 300;
                                    if (totalTime >= CONNECT_TIME_OUT) {
                                        return UCode.TIMEOUT;
                                    }
                                    if(pingBaidu()){
                                        return UCode.OK;
                                    }
                                    Thread.sleep(300);
                                    //主动判断是否取消了连接
                                } while (listener == null || !listener.onConnecting());
                                return UCode.CANCEL;
                            } catch (Exception e) {
                                VLog.e(TAG, "connect wifi exception.", e);
                            }
                            return UCode.EXCEPTION;
                        }

                        @Override
                        protected void onPostExecute(Integer errCode) {
                            onConnectFinished(errCode);
                        }

                        protected void onConnectFinished(Integer errCode) {
                            VLog.i(TAG, "[startInternetConnectTask] onConnectResult"
                                    + " ipv4:" + getLocalIp(false)
                                    + " errCode: " + errCode);
                            if(listener==null)  return;
                            // The code is stored before the callbacks so getUCode() is current
                            // inside them. A failure calls onException and still calls
                            // onConnectResult afterwards, with a fresh reading of the link state.
                            listener.setUCode(errCode);
                            if(errCode != UCode.OK){
                                listener.onException(errCode);
                            }
                            boolean availableNet = isInternetConnected();
                            listener.onConnectResult(availableNet, availableNet && isInternetWifiConnected());
                        }
                    });
                }
                return 0;
            }
        });
    }
    
    /**
     * 获取是否已经正常连接到内网
     */
    public boolean isInternetConnected(){
        if(wifiHandler == null)
            return false;

        // A mobile data connection counts as connected without any Wi-Fi check.
        if(wifiHandler.isConnectedMobile())
            return true;

        return wifiHandler.isConnectedWifi2Intenet();
    }

    /**
     * 获取本机IP地址
     *
     * @param useIPv6 true返回IPv6地址，false返回IPv4地址
     * @return 内网IP地址; 有多个IP地址时返回的是第一个获得的IP
     */
    public String getLocalIp(boolean useIPv6) {
        try {
            // Returns the first non-loopback address of the requested family in interface
            // enumeration order, or null when there is none or an error is thrown and logged.
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                final NetworkInterface ni = en.nextElement();
                final Enumeration<InetAddress> ips = ni.getInetAddresses();
                while (ips.hasMoreElements()) {
                    final InetAddress ia = ips.nextElement();
                    if (ia.isLoopbackAddress())
                        continue;

                    if (useIPv6 && ia instanceof Inet6Address) {
                        return ia.getHostAddress();
                    }
                    if (!useIPv6 && ia instanceof Inet4Address) {
                        return ia.getHostAddress();
                    }
                }
            }
        }catch (Throwable e){
            VLog.e(TAG, e);
        }
        return null;
    }

    /**
     * 判断当前网络是否可用
     * 
     * @param callBack
     *            检测结果回调, 在主线程中回调
     */
    public void isNetWorkAvailable(final Comparable<Boolean> callBack) {
        // A new Handler on the main looper is made for each call, so the callback runs on the main
        // thread whichever thread called this.
        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(callBack != null) {
                    callBack.compareTo(msg.arg1 == 0);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {

                Message msg = new Message();
                try {
                    boolean ok = pingBaidu();
                    // arg1 is 0 for reachable and -1 otherwise. The finally block sends the
                    // message in every case, so the callback fires exactly once.
                    msg.arg1 = ok ? 0 : -1;
                } catch (Exception e) {
                    msg.arg1 = -1;
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private boolean pingBaidu() throws InterruptedException {
        // The probe URL is the setting dashcam.probe.url (runs point it at the cloud stand-in).
        Connection conn = new Connection(System.getProperty("dashcam.probe.url", "https://www.baidu.com"));

        // The request runs on its own thread and the caller waits at most 2000 ms; if it has not
        // finished by then, responseCode is still 0 and the result is false.
        Thread thread = new Thread(conn);
        thread.start();
        thread.join(2000);

        return conn.get() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Holds one response code. set and get are synchronized so the value written by the worker
     * thread is seen by the waiting caller, and the code stays 0 on any failure.
     */
    private class Connection implements Runnable {
        private String urlStr;
        private int responseCode;
        public Connection(String urlStr) {
            this.urlStr = urlStr;
        }
        @Override
        public void run() {
            VLog.v(TAG, "Connection start");
            try {
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(500);
                urlConnection.setReadTimeout(500);
                set(urlConnection.getResponseCode());
                urlConnection.disconnect();

            }catch (Exception e){
                e.printStackTrace();
            }
            VLog.v(TAG, "Connection end");
        }
        public synchronized void set(int responseCode) {
            VLog.v(TAG, "responseCode = " + responseCode);
            this.responseCode = responseCode;
        }

        public synchronized int get() {

            return this.responseCode;
        }
    }

}
