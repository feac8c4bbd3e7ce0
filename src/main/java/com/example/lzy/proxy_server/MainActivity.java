/*
 * Runs a proxy client's whole user interface inside one WebView that loads a bundled HTML page and
 * calls back into this activity through a JavaScript bridge. On creation it builds the
 * ServerWrapper instance and binds to NetService. The control layer and the WebView are set up
 * only once that bind connects, or at once when service mode is off. Page actions reach callback
 * and are handed to MainControl, whose answers come back through the INotify methods. Every screen
 * is an HTML string pushed into the page as a javascript: URL posted to the WebView. A Timer
 * running MyTimeTask keeps refreshing the status view while the server is started.
 */
package com.example.lzy.proxy_server;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.framework.core.caller.conf_netstat;
import com.framework.core.caller.conf_service_entry;
import com.framework.core.caller.conf_user_register;
import com.framework.core.caller.info_status_report;

import framework.ApplicationRef;
import framework.CrashHandler;
import framework.INotify;
import framework.MainControl;
import framework.NetService;
import framework.ServerWrapper;
import framework.conf_proxy;
import framework.conf_remote;
import framework.infoTunnelStatus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements
        ServiceConnection, INotify {

    /**
     * Created in init_control and therefore null until the control is set up; destroyed and set
     * back to null in onDestroy.
     */
    private WebView mWebView;
    /**
     * Fixed to true here. It makes onCreate bind NetService and onDestroy unbind it; when false,
     * init_control runs directly from onCreate instead.
     */
    private boolean m_bservice = true;
    /**
     * Set by a "login" call whose remember flag ends in 1. onLogin uses it once to write the
     * credential cache and then clears it.
     */
    private boolean bautologin = false;
    /**
     * Hold the user name and the MD5 of the password between the login request and its answer;
     * written to the ".passwd" cache as "name\r\nhash".
     */
    private String m_usr_name = null, m_usr_pwd = null;
    /**
     * Last non-loopback IPv4 address found by getLocalIpAddress; empty until the status view has
     * been drawn at least once.
     */
    private String m_current_ip = "";
    /**
     * A cancelled Timer cannot schedule again, so every restart of the refresh replaces this field
     * with a new Timer.
     */
    private Timer timer = new Timer();
    /**
     * m_bpause is true while the task is sent to the back. m_bstarted becomes true after the first
     * page load and enables the background and foreground handling in onUserLeaveHint and onStart.
     */
    private boolean m_bready = false, m_bpause = false, m_bstarted = false;
    private MyTimeTask tmtask = null;
    /**
     * Network state sampled in onCreate and after the no-network and crash screens; while false,
     * setStatus draws only the no-network screen.
     */
    private boolean m_isnetactivity = false;
    public static final String TAG = "MainActivity";
    /**
     * Crash report read from CrashHandler at startup; when set, the first page load shows it
     * instead of starting the engine.
     */
    private String m_crashMessage = null;

    /**
     * True between bringToBackground and backToForegroud.
     */
    public boolean isPause() {
        return m_bpause;
    }

    /**
     * Counts a missing ConnectivityManager or a missing active network as unavailable; otherwise
     * returns what the active network reports.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        return active != null && active.isAvailable();
    }

    /**
     * INotify accessor that returns whatever getLocalIpAddress stored last.
     */
    @Override
    public String getAddress() {
        return m_current_ip;
    }

    /**
     * Samples process and whole-system CPU ticks twice, 500 ms apart, and returns the process
     * share of the difference as a percentage. For example, 5 process ticks over 200 total ticks
     * gives 2.5. A failed read of /proc/stat returns -1, which setStatus prints as NV. The
     * caller's thread is blocked for half a second.
     */
    public static float getProcessCpuRate() {

        float processCpuTime1 = getAppCpuTime();
        float totalCpuTime1 = getTotalCpuTime();
        if (totalCpuTime1<0) {
            return -1.f;
        }
        try {
            // An interrupted sleep is ignored, which only shortens the sampling window.
            Thread.sleep(500);
        } catch (Exception e) {
        }

        float processCpuTime2 = getAppCpuTime();
        float totalCpuTime2 = getTotalCpuTime();
        if (totalCpuTime2 < 0) {
            return -1.f;
        }
        return 100.f * (processCpuTime2 - processCpuTime1)
                / (totalCpuTime2 - totalCpuTime1);
    }

    /**
     * Reads only the first line of /proc/stat, the aggregate "cpu" line, and splits it on single
     * spaces. That line starts with "cpu" followed by two spaces, so index 1 is an empty token and
     * the seven counters summed start at index 2: user, nice, system, idle, iowait, irq and
     * softirq.
     */
    private static long getTotalCpuTime() {
        String[] cpuInfos = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/stat")), 1000);
            // The first line is enough because it already totals all cores.
            String load = reader.readLine();
            reader.close();
            System.out.println(load);
            cpuInfos = load.split(" ");
        } catch (IOException ex) {
            return -1l;
        }
        return Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
                + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[5])
                + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7])
                + Long.parseLong(cpuInfos[8]);
    }

    /**
     * Reads /proc/<pid>/stat for this process and sums the 0-based fields 13 to 16, which in the
     * Linux format are utime, stime, cutime and cstime in clock ticks. Split indexing by spaces
     * needs a process name field without spaces.
     */
    private static long getAppCpuTime() {

        String[] cpuInfos = null;

        try {
            int pid = android.os.Process.myPid();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/stat")), 100);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
                + Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
    }

    /**
     * Request code passed to requestPermissions together with the read and write storage
     * permissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Checks only the write permission, but when it is missing asks for read and write together.
     * The request is asynchronous and nothing here waits for the answer.
     */
    public void verifyStoragePermissions(Activity activity) {

        int permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Walks every interface and collects each non-loopback IPv4 address, each followed by " \r\n",
     * for the IPs row of the status table. When it finishes, m_current_ip holds the last such
     * address found. On SocketException it returns the addresses gathered so far, possibly an
     * empty string.
     */
    public String getLocalIpAddress() {
        String got_ip = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            String host = inetAddress.getHostAddress();
                            // Each qualifying address overwrites the field, so with two interfaces
                            // only the second one remains.
                            if (!host.equalsIgnoreCase(m_current_ip)) {
                                m_current_ip = host;
                            }
                            got_ip += host;
                            got_ip += " \r\n";
                        }
                    }
                }
            }

        } catch (SocketException ex) {

        }

        return got_ip;
    }

    /**
     * Called by the control layer with the login result. It acts only on a success while
     * ServerWrapper is not yet logged in, so a repeated success is ignored. With auto-login
     * requested it stores the name and hashed password in the ".passwd" cache, then restarts the
     * status refresh.
     */
    @Override
    public void onLogin(boolean bok) {
        if (bok && !ServerWrapper.getInstance().isLogin()) {

            ServerWrapper.getInstance().setLogin(true);
            // Clearing the flag before writing means the cache is written once per login request.
            if (bautologin) {
                bautologin = false;
                ApplicationRef
                        .getInstance()
                        .setAssetsCacheFile(
                                ".passwd",
                                m_usr_name + "\r\n"
                                        + m_usr_pwd);
            }

            resumeTimer();
        }
    }

    @Override
    public void onUserRegister(long id) {
        // A zero id means registration failed and nothing is shown; any other id is passed to the
        // page's registerOK.
        if (id != 0) {
            doRegisterOK(id);
        }
    }

    /**
     * On success, drops the cached credentials so the next start shows the login form instead of
     * auto-login with the old password hash.
     */
    @Override
    public void onChangePassword(boolean bok) {
        if (bok) {
            showMessageBox(false, "密码修改成功！请妥善保管您的密码");
            ApplicationRef.getInstance().clearLoginCache(".passwd");
        }

    }

    /**
     * Uses reflection to set the static sConfigCallback field of the WebView's internal browser
     * frame to null, dropping what that static field refers to. Below API 16 the field is reached
     * through the types of WebView's mWebViewCore and mBrowserFrame fields; from API 16 on, the
     * class is looked up by name. Any reflection failure is only logged.
     */
    public void releaseWebViewCallback() {
        if (android.os.Build.VERSION.SDK_INT < 16) {
            try {
                Field field = WebView.class
                        .getDeclaredField("mWebViewCore").getType()
                        .getDeclaredField("mBrowserFrame").getType()
                        .getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            try {
                Class<?> sConfigCallback = Class
                        .forName("android.webkit.BrowserFrame");
                Field field = sConfigCallback
                        .getDeclaredField("sConfigCallback");
                if (field == null) {
                    return;
                }
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReady() {
        // Only records that the control layer reported ready.
        m_bready = true;
    }

    /**
     * Tears down in order: unbind the service when bound, clear the static WebView callback, stop
     * the refresh timer, then detach and destroy the WebView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_bservice)
            this.unbindService(this);
        releaseWebViewCallback();
        timer.cancel();
        if (mWebView != null) {
            // The WebView is removed from its parent before destroy, because destroy is meant for
            // a view that is no longer attached to a window.
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        timer = null;
    }

    // Check whether this App is Background or Foreground.
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        try {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (m_bstarted)
            this.bringToBackground();
    }

    @Override
    protected void onStart() {
        // Returning to the activity after the first page load resumes the WebView and redraws the
        // status.
        super.onStart();
        if (m_bstarted)
            backToForegroud();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // Control setup waits for this bind in service mode, so no layout or WebView exists before
        // NetService is connected.
        if (m_bservice) {
            init_control();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "onServiceDisconnected");
    }

    /**
     * Passes the native library path to NetService as the "lib-path" extra and binds with
     * BIND_AUTO_CREATE, which creates the service if needed. A false result makes onCreate skip
     * all UI setup.
     */
    public boolean bindToService() {
        Intent service = new Intent(getApplicationContext(), NetService.class);
        service.putExtra("lib-path", ServerWrapper.findLibraryPath());
        return this.bindService(service, this, BIND_AUTO_CREATE);
    }

    /**
     * Synchronized with backToForegroud so the pause flag, timer and WebView state change
     * together. A second call while paused does nothing. The timer is cancelled only while the
     * server is started, because that is the only state in which resumeTimer or setTimer schedule
     * it.
     */
    private synchronized void bringToBackground() {
        if (!m_bpause) {
            m_bpause = true;
            if (ServerWrapper.getInstance().isStart()) {
                timer.cancel();
            }
            if (mWebView != null) {
                mWebView.onPause();
                mWebView.pauseTimers();
            }
            // With false the task is moved to the back only if this activity is the root of its
            // task.
            this.moveTaskToBack(false);
        }
    }

    /**
     * Reverses bringToBackground: resumes the WebView's JavaScript timers and rendering, then
     * resumeTimer redraws and reschedules. It runs only after a pause, which follows the first
     * page load, so the WebView already exists.
     */
    private synchronized void backToForegroud() {
        if (m_bpause) {
            m_bpause = false;
            mWebView.resumeTimers();
            mWebView.onResume();
            resumeTimer();
        }
    }

    /**
     * Overridden so that finishing never destroys the activity; it is only sent to the back and
     * keeps the service binding.
     */
    public void finish() {
        this.bringToBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it never reaches the default handling that would close
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.bringToBackground();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Bridge method exposed to the page as Caller. method picks the action and params is a
     * ';'-separated string with a fixed number of fields for each action. It returns false on
     * malformed input or when the control layer refuses a request, and true otherwise. Results of
     * login, register and password change arrive later through the INotify methods.
     * JavascriptInterface methods run on a WebView background thread, which is why all page
     * updates below are posted to the view.
     */
    @JavascriptInterface
    public boolean callback(final String method, String params) {
        switch (method) {
        case "login": {
            if (params == null)
                return false;

            // Expects "name;password;flag", for example "bob;pw;1", which asks for auto-login. Any
            // flag that does not end in 1 clears the remembered credentials.
            String[] data = params.split(";");

            if (data == null || data.length != 3)
                return false;

            if (data[2].endsWith("1")) {
                m_usr_name = data[0];
                // The MD5 of the password is what gets cached, while login below receives the
                // plain password.
                m_usr_pwd = MainControl.MD5(data[1]);
                bautologin = true;
            } else {
                m_usr_name = null;
                m_usr_pwd = null;
                bautologin = false;
            }

            // the answer may come before this returns: keep-login is set first
            if (!MainControl.getControl().login(data[0], data[1])) {
                return false;
            }
        }
            break;
        case "clearlogin": {
            ApplicationRef.getInstance().clearLoginCache(".passwd");
            setStatus();
        }
            break;
        case "register": {
            if (params == null)
                return false;

            // Needs exactly eight fields. Index 0 is the access code, 1 the user name, 2 the audit
            // data, 4 the real name, 5 the phone number and 6 the email.
            String[] data = params.split(";");

            if (data == null || data.length != 8)
                return false;

            conf_user_register user = new conf_user_register();
            // A parse failure is swallowed; the zero check below is what rejects the code.
            try {
                user.setAccessCode(Long.parseLong(data[0]));
            } catch (Exception e) {
            }

            if (0 == user.getAccessCode()) {
                showMessageBox(true, "注册失败！邀请码有误");
                // Returns true even though nothing was sent; the page is told about the failure by
                // the message box instead.
                break;
            }

            user.setUserName(data[1]);
            user.setAuditData(data[2]);
            user.setName(data[4]);
            user.setPhoneNo(data[5]);
            user.setEmail(data[6]);

            // Returns whether the request was sent; the new id arrives later in onUserRegister.
            return MainControl.getControl().userRegister(user);

        }
        case "switch":
            // Switches the form between login and register; any other value changes nothing but
            // still returns true.
            if (params == null)
                return false;
            if (params.equalsIgnoreCase("login")) {
                dologin();
            } else if (params.equalsIgnoreCase("register")) {
                doRegister();
            }
            break;
        // The page's auto-refresh switch toggles the server start flag and the refresh timer
        // through setTimer.
        case "autorefresh":
            setTimer();
            break;
        case "resume":
            resumeEngine();
            break;
        case "requrechgpwdUI":
            doChangePwdUI();
            break;
        // Expects "old;new". Only a failure to send is reported here; success arrives through
        // onChangePassword.
        case "changepasswd": {
            if (params == null)
                return false;
            String[] data = params.split(";");

            if (data == null || data.length != 2)
                return false;

            if (!MainControl.getControl().changePassword(data[0], data[1])) {
                showMessageBox(true, "密码修改失败，请稍后再试");
            }

        }
            break;
        case "addproxy": {
            if (params == null)
                return false;

            String[] data = params.split(";");

            if (data == null || data.length != 5)
                return false;

            conf_proxy proxy = new conf_proxy();
            conf_remote remote = new conf_remote();

            proxy.setId(MainControl.getControl().get_next_id());

            try {
                remote.setIdEntry(Long.parseLong(data[0]));
                remote.setLocalPort(Integer.parseInt(data[1]));

                // getByName may resolve a host name. Any parse or lookup failure in this block
                // returns false without adding the proxy.
                remote.setAddress(InetAddress.getByName(data[2]));
                remote.setPort(Integer.parseInt(data[3]));
                remote.setHttp(1 == Integer.parseInt(data[4]));

                proxy.setDescription("dynamic create proxy.");

                proxy.setRemote(remote);

                if (!MainControl.getControl().addProxyPin(proxy, true))
                    return false;
                // Redraws the status view so the new row appears in the table.
                setStatus();
            } catch (Exception e) {
                return false;
            }
        }
            break;
        case "delproxy": {
            if (params == null)
                return false;
            // params is the local port of the proxy to remove; only ports from 1 to 65535 are
            // accepted.
            int port = Integer.parseInt(params);
            if (port <= 0 || port > 0xffff)
                return false;
            if (!MainControl.getControl().removeProxy(port))
                return false;
            setStatus();
        }
            break;
        default:
            return false;

        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The crash handler is set up first so its stored message can be read. Next ApplicationRef
        // gets the application context, and then ServerWrapper is created over the files directory
        // with ".conf_data". If the wrapper is not ready or the bind fails, no layout is set and
        // the WebView never appears. The network state is sampled last and is read by setStatus.
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this, getApplicationContext().getFilesDir());
        m_crashMessage = CrashHandler.getInstance().getCrashMessage();
        ApplicationRef.getInstance().setContext(getApplicationContext());
        if (ServerWrapper.createInstance(getApplicationContext().getFilesDir(),
                ".conf_data", m_bservice).isReady()
                && (!m_bservice || bindToService())) {
            // without the service the control is set up right away
            if (!m_bservice) {
                init_control();
            }
            verifyStoragePermissions(this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        m_isnetactivity = MainActivity.isNetworkAvailable(this
                .getApplicationContext());
    }

    /**
     * Registers this activity as MainControl's notify target, builds the WebView into the
     * m_webview frame and publishes it through ApplicationRef. JavaScript is enabled because the
     * whole UI runs through the Caller bridge. Caching is off so the asset page always loads
     * fresh.
     */
    private void init_control() {
        MainControl.getControl().setNotify(this);
        setContentView(R.layout.webview);
        FrameLayout layout = findViewById(R.id.m_webview);
        mWebView = new WebView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout.addView(mWebView, params);
        ApplicationRef.getInstance().setWebView(mWebView);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDisplayZoomControls(false);

        // the page calls back into this activity through "Caller"
        mWebView.addJavascriptInterface(this, "Caller");
        // The bridge is registered before loadUrl so the page's scripts can reach Caller from the
        // first load.
        mWebView.loadUrl("file:///android_asset/www/index.html");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (m_crashMessage == null) {
                    resumeEngine();
                } else {
                    showCrashMessage(escapeHtmlText(m_crashMessage));
                }
                m_bstarted = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load every navigation.
                return false;
            }
        });
    }

    /**
     * Does nothing while paused. When not logged in, an empty cache or one that does not split
     * into exactly two lines shows the login form; otherwise auto-login is tried with the cached
     * name and hash. If that request cannot be sent, the status view is drawn. When already logged
     * in, only the refresh is restarted.
     */
    private void resumeEngine() {
        if (m_bpause)
            return;
        if (!ServerWrapper.getInstance().isLogin()) {
            String cache_user = ApplicationRef.getInstance()
                    .getAssetsCacheFile(".passwd");
            if (cache_user == null || cache_user.length() == 0) {
                dologin();
            } else {
                String[] data = cache_user.split("\r\n");
                if (data == null || data.length != 2) {
                    dologin();
                } else {

                    // The credentials already come from the cache, so onLogin must not write them
                    // again.
                    bautologin = false;
                    if (!MainControl.getControl().autologin(data[0], data[1])) {
                        setStatus();
                    }

                }
            }
        } else {

            resumeTimer();
        }
    }

    /**
     * Always cancels the current timer first. It then redraws only when active and logged in, and
     * schedules a new MyTimeTask, first after 1 s and then every 1.5 s, only while the server is
     * started.
     */
    private void resumeTimer() {
        timer.cancel();
        if (!m_bpause && ServerWrapper.getInstance().isLogin()) {
            setStatus();

            if (ServerWrapper.getInstance().isStart()) {
                timer = new Timer();
                timer.schedule(tmtask = new MyTimeTask().setControl(this),
                        1000, 1500);
            }

        }
    }

    /**
     * Toggles the server start flag. Going from started to stopped cancels the timer; going from
     * stopped to started schedules a new one. setStatus runs after the flag changes so the page's
     * switch and edit buttons, which are hidden while started, match the new state.
     */
    public void setTimer() {

        if (ServerWrapper.getInstance().isStart()) {
            timer.cancel();
            ServerWrapper.getInstance().setStart(false);
            setStatus();
        } else {
            ServerWrapper.getInstance().setStart(true);
            setStatus();
            timer = new Timer();
            timer.schedule(tmtask = new MyTimeTask().setControl(this), 1000,
                    1500);

        }
    }

    /**
     * Shows the report in a textarea inside infoID, with a button that calls the page's onResume.
     * The text is placed inside a single-quoted JavaScript string, so callers pass it through
     * escapeHtmlText first.
     */
    public void showCrashMessage(String message) {
        String html = "<table data-role=\"table\" align=\"center\" width=\"100%\" height=\"100%\"><th><td><button id=\"buresume\" style=\"outline:none;background:#ffffff;border:1px solid #777777;border-radius:5px\" onclick=onResume()>返 回</button></td></th><tr><td><textarea style=\"width:100%;height:100%;\">"
                + message + "</textarea></td></tr></table>";

        html = "javascript:setInnerHTML('infoID','" + html + "')";

        // post queues the task on the view's UI thread, which is needed because callers include
        // the bridge thread and the timer.
        mWebView.post(new runTask().setHTML(mWebView, html));
        // Network state is sampled again so the next setStatus can show the normal view once
        // connectivity returns.
        m_isnetactivity = MainActivity.isNetworkAvailable(this
                .getApplicationContext());
    }

    public void doNoNetUI() {
        // Replaces infoID with a notice that the network is unavailable.
        String html = "<div id=\"layer_register\" style=\"background-color:#ffffff;margin:0px auto;width:90%;border-radius:10px;box-shadow: 5px 5px 3px #999999\" data-theme=\"b\" data-overlay-theme=\"b\" data-dismissible=\"false\" ><table data-role=\"table\" align=\"center\" width=\"95%\" data-mode=\"columntoggle\"><p><tr><th><img src=\"images/nonet.svg\" style=\"width:48px;height:48px;\"></th><th>网络不可用，请确认网络设置</th></tr></p></table></div>";

        html = "javascript:setInnerHTML('infoID','" + html + "')";

        mWebView.post(new runTask().setHTML(mWebView, html));
        m_isnetactivity = MainActivity.isNetworkAvailable(this
                .getApplicationContext());
    }

    public void doChangePwdUI() {

        // Puts the change-password form into idmessage and passes, as a third argument, a script
        // that makes that element visible.
        String html = "javascript:setInnerHTML('idmessage','"
                + getChangePasswdUI()
                + "','document.getElementById(\"idmessage\").style.display =\"block\"')";
        mWebView.post(new runTask().setHTML(mWebView, html));

    }

    public void doRegister() {
        String html = "javascript:setInnerHTML('infoID','" + getRegisterUI()
                + "')";
        mWebView.post(new runTask().setHTML(mWebView, html));
    }

    public void doRegisterOK(long key) {
        // The id is passed to the page's registerOK as a quoted string.
        String html = "javascript:registerOK('" + key + "')";
        mWebView.post(new runTask().setHTML(mWebView, html));
    }

    /**
     * The message is placed inside single quotes without escaping, so it must not contain a single
     * quote or backslash.
     */
    public void showMessageBox(boolean exclusive, String Message) {
        String html = "javascript:messageBox(" + (exclusive ? "true" : "false")
                + ",'" + Message + "')";
        mWebView.post(new runTask().setHTML(mWebView, html));
    }

    public void dologin() {
        String html = "javascript:setInnerHTML('infoID','" + getLoginUI()
                + "')";
        mWebView.post(new runTask().setHTML(mWebView, html));
    }

    /**
     * Builds the add-proxy row for entry id. Its inputs get the suffix _id (lport_, rip_, rport_,
     * proto_) so that formSubmit("id") can read the fields of the right entry. The protocol option
     * values are "false" for tcp and "true" for http, and the add button is empty while the server
     * is started.
     */
    private String getProxyPopup(long id) {
        String html = "<div id=\""
                + ("pop_" + id)
                + "\" data-theme=\"b\" data-overlay-theme=\"b\" data-dismissible=\"false\" ><table data-role=\"table\" data-mode=\"columntoggle\">";

        html += "<tr><td>本地端口</td><td>远程IP</td><td>远程端口</td><td colspan=\"2\">协议</td></tr>";

        html += "<tr><td><input id=\"lport_"
                + id
                + "\" type=\"number\" style=\"width:100%\" data-mini=\"true\" required></td>";
        html += "<td width=\"30%\"><input id=\"rip_"
                + id
                + "\" type=\"text\" style=\"width:100%\" data-mini=\"true\" required></td>";
        html += "<td><input id=\"rport_"
                + id
                + "\" type=\"number\" style=\"width:100%\" data-mini=\"true\" placeholder=\"端口..\" required></td>";

        html += "<td><select id=\"proto_"
                + id
                + "\" style=\"outline:none;background:#ffffff;border:1px solid #777777;border-radius:5px\" >";

        html += "<option value=\"false\">tcp</option>";

        html += "<option value=\"true\">http</option>";

        html += "</select></td>";

        html += "<td>"
                + this.getServiceAddUI(id, 22, 26, "+", "formSubmit(\"" + id
                        + "\")") + "</td>";

        html += "</tr>";

        html += "</table></div>";
        return html;
    }

    /**
     * Returns an empty string while the server is started, which hides every add control during a
     * run. Without an onevent, the button toggles the row proxy_add_<key>.
     */
    private String getServiceAddUI(long key, int size, int font_size,
            String display, String onevent) {
        String html = "";
        if (ServerWrapper.getInstance().isStart())
            return html;
        html += ("<div class=\"icon-new\" style=\"width:" + size
                + "px;height:" + size + "px;line-height:" + size
                + "px;font-size:" + font_size + "px;\"");

        if (onevent == null) {
            onevent = "switchEdit(\"proxy_add_" + key + "\")";
        }
        html += (" onclick=" + onevent + ">" + display + "</div>");
        return html;
    }

    /**
     * Same rule as getServiceAddUI, but draws an image from images/ as the clickable control.
     */
    private String getServiceSwitchUI(long key, int size, String pic_file,
            String onevent) {
        String html = "";
        if (ServerWrapper.getInstance().isStart())
            return html;
        html += ("<img src=\"images/" + pic_file + "\" style=\"width:" + size
                + "px;height:" + size + "px;align:right;\"");
        if (onevent == null) {
            onevent = "switchEdit(\"proxy_add_" + key + "\")";
        }
        html += (" onclick=" + onevent + ">");
        return html;
    }

    /**
     * Redraws the whole status view. While paused it forces the server flag off, stops the timer
     * and draws nothing. Without a network it shows only the no-network screen. Otherwise it
     * builds one javascript: URL with three setInnerHTML calls: infoID for basic information,
     * serverID for engine statistics and local services, and entryID for access points. A null
     * status or status vector draws nothing.
     */
    public void setStatus() {
        if (m_bpause) {
            ServerWrapper.getInstance().setStart(false);
            timer.cancel();
            return;
        }
        if (!m_isnetactivity) {
            doNoNetUI();
            return;
        }
        int ipv6 = MainControl.getControl().getLocalIPv6Address() != null ? 1
                : 0;
        boolean baccess = MainControl.getControl().isLoginStatus();
        long[] mem_stat_buffer = MainControl.getControl().vm_memory();
        info_status_report status = MainControl.getControl().getStatus();
        String html = "";
        if (status != null) {

            Map<Long, conf_remote> remote = MainControl.getControl()
                    .getServices();
            // This call blocks the current thread for 500 ms.
            float cpurat = MainActivity.getProcessCpuRate();
            // Only the body of the first call is built here; its opening
            // "javascript:setInnerHTML('infoID','" is added just before posting.
            html += ""
                    + "<table class=\"usertable\" align=\"center\" cellpadding=\"5px\" width=\"100%\">"
                    + ("<tr style=\"background:" + "#fff" + ";\"><th>基础信息</th>")
                    + "<th ><div class=\"onoffswitch\">"  
                    + "    <input type=\"checkbox\" name=\"onoffswitch\" class=\"onoffswitch-checkbox\" id=\"myonoffswitch\" onclick=\"onAutoRefresh();\" checked>"  
                    + "    <label class=\"onoffswitch-label\" for=\"myonoffswitch\">"   
                    + "        <span class=\"onoffswitch-inner\" off-text=\"自动刷新\" on-text=\"自动刷新\"></span>"   
                    + "        <span class=\"onoffswitch-switch\" ></span>"   
                    + "    </label>"  
                    + "</div></th><th>" 
                    + (ServerWrapper.getInstance().isStart() ? "" : (ApplicationRef.getInstance().isExistLoginCache(".passwd")?getClearLoginUI():"")) + "</th>"
                    + "<th>" + (ServerWrapper.getInstance().isStart() ? "" : getChangePwdBT()) + "</th></tr>";
            html += ("<tr><td>IPs</td><td colspan=\"3\">"
                    + this.getLocalIpAddress() + "</td></tr>");
            html += ("<tr><td>CPUs</td><td>" + status.getCpuCores()
                    + "</td><td>CPU%</td><td>"
                    + (cpurat < 0.0f ? "NV" : Math.round(cpurat * 10000) / 10000.f) + "%</td></tr>");
            // Indexes 0, 2 and 3 of the memory array are shown as total, used and peak memory in
            // MB.
            html += ("<tr><td>总内存</td><td>" + mem_stat_buffer[0]
                    + "MB</td><td>已用内存</td><td>" + mem_stat_buffer[2] + "MB</td></tr>");
            html += ("<tr><td>内存峰值</td><td>" + mem_stat_buffer[3] + "MB</td><td>状态</td><td>"
                    + (baccess ? "已连接" : "已断开") + "</td></tr>");
            html += "</table>";
            // Closes the first call's HTML argument and passes a script that sets the
            // myonoffswitch checkbox to match the start flag.
            html += ("','"
                    + "document.getElementById(\"myonoffswitch\").checked = "
                    + (ServerWrapper.getInstance().isStart() ? "true"
                            : "false") + ";" + "');");
            if (status.getStatusVecotr() != null) {
                html += "setInnerHTML('serverID','<table class=\"usertable\" align=\"center\" cellpadding=\"5px\" width=\"100%\">";
                for (conf_netstat stat : status.getStatusVecotr()) {
                    html += ("<tr  style=\"background:"
                            + "#fff"
                            + ";\"><th colspan=\"4\" >系统状态信息 "
                            + (ipv6 != 0 ? "<img src=\"images/v6support.png\" style=\"width:32px;height:16px;align:middle;\">" : "")
                            + "</th></tr>");
                    html += ("<tr><td>工作线程数</td><td>"
                            + stat.getCurrentWorkers() + "</td><td>空闲线程数</td><td>"
                            + stat.getFreeWorkers() + "</td></tr>");
                    html += ("<tr><td>最大连接数</td><td>" + stat.getMaxQueue()
                            + "</td><td>当前连接数</td><td>" + stat.getTotolCount()
                            + "</td></tr>");
                    html += ("<tr><td>待处理事件</td><td>" + stat.getDelayTasks()
                            + "</td><td>检测线程数</td><td>" + stat.getCheckers()
                            + "</td></tr>");
                }

                // Remotes whose entry id is 0 are listed in this section; all others are listed
                // under their access point below.
                if (remote != null) {

                    html += "<tr><th colspan=\"3\" >"
                            + "服务集合"
                            + "</th><th>"
                            + this.getServiceSwitchUI(0, 24, "edit.svg", null)
                            + "</th></tr>";
                    html += "<tr id=\"proxy_add_0\" style=\"display:none\">";
                    html += ("<td colspan=\"4\">" + this.getProxyPopup(0) + "</td>");
                    html += "</tr>";
                    html += "<tr><td colspan=\"4\">"
                            + "<table data-role=\"table\" data-mode=\"columntoggle\" width=\"100%\" id=\"tbservices_0\" >";
                    html += ("<tr><th align=\"left\">本地端口</th><th align=\"left\">路由指向</th><th align=\"left\" colspan=\"2\">协议</th></tr>");
                    int n = 0;
                    for (Map.Entry<Long, conf_remote> ent : remote.entrySet()) {
                        conf_remote re = ent.getValue();
                        if (re == null)
                            continue;
                        if (0 == re.getIdEntry()) {
                            // n counts the rows listed so far; removeProxy gets n+1 because row 0
                            // of the table is the header.
                            html += ("<tr><td >" + re.getLocalPort() + "</td><td>"
                                    + re.getAddress().getHostAddress() + ":"
                                    + re.getPort() + "</td><td>TCP</td><td>"
                                    + this.getServiceSwitchUI(0, 20, "del.svg", "removeProxy(\"tbservices_0\"," + (n+1) + ")")
                                    + "</td></tr>");
                            n++;
                        }
                    }
                    html += "</table>" + "</td></tr>";
                }

                html += "</table>');";

                html += "setInnerHTML('entryID','<table class=\"usertable\" align=\"center\" cellpadding=\"5px\" width=\"100%\">";

                int mc = 0;
                for (conf_service_entry entry : MainControl.getControl()
                        .getServicesEntry()) {
                    if (entry == null)
                        continue;

                    long key = entry.getEntryKey();

                    // Tunnel status flags decide the entry's look: an active P2P link, an active
                    // tunnel, and for a tunnel only, whether it uses SSL.
                    int flags = MainControl.getControl()
                            .get_tunnel_status(key).flags;

                    boolean bhole_p = (flags & infoTunnelStatus.STATUS_ACTIVE_P2P) != 0;
                    boolean bproxy = (flags & infoTunnelStatus.STATUS_ACTIVE_TUNNEL) != 0;
                    boolean bsslproxy = bproxy ? MainControl.getControl()
                            .isTunnelSSL(false, key) : false;
                    boolean bavailable = entry.isAvalabe();
                    // bping shows a connection-check message in place of the entry name. It is
                    // true when logged in, the entry is available, neither P2P nor tunnel is
                    // active, and the control says a P2P link is needed.
                    boolean bping = baccess && bavailable
                            && !bhole_p
                            && !bproxy
                            && MainControl.getControl().isNeedLinkP2p(key,true);

                    // A separator row goes before every entry except the first. The background is
                    // yellow for unavailable entries, green for P2P, blue for a tunnel and white
                    // otherwise.
                    html += ((mc > 0 ? ("<tr style=\"background:#fff;height:4px;\"><td colspan=\"4\" style=\"height:4px;\"><hr color=\"#999999\" /></td></tr>")
                            : "") + "<tr style=\"background:"
                            + (bavailable ? ( bhole_p ? "#b3eeb3" : (bproxy ? "#def"
                                    : "#fff")) : 
                                        "#fffdc1") + ";\">");

                    html += ("<th colspan=\"3\" align=\"left\">访问点"
                            + (entry.isIpv6Support() ? "<img src=\"images/v6support.png\" style=\"width:32px;height:16px;align:middle;\">" : "")
                            + ":"
                            + (bping ? " 连接检测中..." : escapeHtmlText(entry.getEntryName())) + "</th>");
                    // Icon precedence: P2P first, shown as the IPv6 icon when both this device and
                    // the entry support IPv6, then tunnel, then offline.
                    html += ("<th>" + (bhole_p ? ((ipv6 != 0 && entry.isIpv6Support()) ? ("<img src=\"images/IPv6.svg\" style=\"width:20px;height:20px;align:right;\">")
                            : "<img src=\"images/p2pflag.svg\" style=\"width:20px;height:20px;align:right;\">")
                            : (bproxy ? ("<img src=\"images/proxyflag.svg\" style=\"width:20px;height:20px;align:right;\">")
                                    : (bavailable ? "" : "<img src=\"images/offline.svg\" style=\"width:20px;height:20px;align:right;\">"))) + "</th>");
                    html += ("</tr>");

                    html += ("<tr><td colspan=\"4\" align=\"left\">描述："
                            + escapeHtmlText(entry.getDescript()) + "</td></tr>");
                    if (remote != null) {

                        // With an SSL tunnel, the lock icon takes one column and the heading spans
                        // 2 instead of 3, so the row keeps four columns.
                        html += "<tr>"
                                + (bsslproxy ? "<th style=\"width:24px;\" ><img src=\"images/anquan.svg\" style=\"width:20px;height:20px;align:left;\"></th>"
                                        : "")
                                + "<th colspan=\""
                                + (bsslproxy ? "2" : "3")
                                + "\" >"
                                + "服务集合"
                                + "</th><th> "
                                + this.getServiceSwitchUI(key, 24, "edit.svg",
                                        null) + "</th></tr>";
                        html += ("<tr id=\"proxy_add_" + key
                                + "\" style=\"display:none\">");
                        html += ("<td colspan=\"4\">" + this.getProxyPopup(key) + "</td>");
                        html += "</tr>";
                        html += "<tr><td colspan=\"4\">"
                                + "<table data-role=\"table\" data-mode=\"columntoggle\" width=\"100%\" id=\"tbservices_"
                                + key + "\" >";
                        html += ("<tr><th align=\"left\">本地端口</th><th align=\"left\">路由指向</th><th align=\"left\" colspan=\"2\">协议</th></tr>");
                        int n = 0;
                        for (Map.Entry<Long, conf_remote> ent : remote.entrySet()) {
                            conf_remote re = ent.getValue();
                            if (re == null)
                                continue;
                            // Only remotes bound to this entry's key are listed under it.
                            if (key == re.getIdEntry()) {
                                html += ("<tr><td>" + re.getLocalPort() + "</td><td>"
                                        + re.getAddress().getHostAddress()
                                        + ":" + re.getPort() + "</td><td>"
                                        + (re.isHttp() ? "HTTP" : "TCP")
                                        + "</td><td>"
                                        + this.getServiceSwitchUI(
                                                key,
                                                20,
                                                "del.svg",
                                                "removeProxy(\"tbservices_"
                                                        + key
                                                        + "\","
                                                        + (n+1)
                                                        + ")") + "</td></tr>");
                                n++;
                            }
                        }
                        html += "</table>" + "</td></tr>";
                    }
                    mc++;
                }
                html += "</table>');";
            } else {
                return;
            }

            html = ("javascript:setInnerHTML('infoID','" + html);
            mWebView.post(new runTask().setHTML(mWebView, html));
        }
    }

    /**
     * Replaces angle brackets, ampersand, quotes, backslash, percent, control characters and
     * U+2028/U+2029 with numeric character references; for example "a'b" becomes "a&#39;b". The
     * result cannot end the single-quoted JavaScript string, and cannot start a percent escape in
     * a javascript: URL. A null input becomes the text "null" through String.valueOf.
     */
    private static String escapeHtmlText(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\''
                    || c == '\\' || c == '%' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The dialog's inputs currentpwd, newpwd and confirmnewpwd are read by the page's dochangepwd;
     * chgpwdmsg is the label for errors.
     */
    private String getChangePasswdUI() {
        String html = "";
        html += "<table style=\"vertical-align:middle;\" width=\"100%\" height=\"100%\"><tr><td><div style=\"background-color:"
                + "#ffffff"
                + ";margin:0px auto;width:95%;border-radius:10px;box-shadow: 5px 5px 3px "
                + "#999999"
                + "\" >"
                + "<table align=\"center\" width=\"95%\"><p>";
        html += ("<tr><th colspan=\"3\">更改密码</th></tr></p>");
        html += ("<p><tr><td>旧密码</td><td colspan=\"2\"><input id=\"currentpwd\" type=\"password\" style=\"width:100%\" required></td></tr></p>");
        html += ("<p><tr><td>新密码</td><td colspan=\"2\"><input id=\"newpwd\" type=\"password\" style=\"width:100%\" required></td></tr></p>");
        html += ("<p><tr><td>确认密码</td><td colspan=\"2\"><input id=\"confirmnewpwd\" type=\"password\" style=\"width:100%\" required></td></tr></p>");

        html += ("<p><tr><td></td><td align=\"right\"><button style=\"outline:none;background:"
                + "#ffffff"
                + ";border:1px solid "
                + "#777777"
                + ";border-radius:5px\" "
                + "onclick=cancelDialog()>取 消</button></td>");
        html += ("<td align=\"right\"><button id=\"bchangepwd\" style=\"outline:none;background:"
                + "#ffffff"
                + ";border:1px solid "
                + "#777777"
                + ";border-radius:5px\" "
                + "onclick=dochangepwd()>确 定</button></td></tr>");
        html += ("<p><tr><td colspan=\"3\"><label id=\"chgpwdmsg\" style=\"color:"
                + "#ff0000" + "\"></label></td></tr></p>");

        html += ("<p><tr><td colspan=\"3\"></td></tr></p></table></div></td></tr>");

        html += "</table>";
        return html;
    }

    /**
     * The button's method name matches the requrechgpwdUI case in callback, which opens the
     * dialog.
     */
    private String getChangePwdBT() {
        String html = "";
        html += (
                "<button style=\"outline:none;background:"
                        + "#ffffff"
                        + ";border:1px solid "
                        + "#777777"
                        + ";border-radius:5px;align:right\" "
				+ "onclick=callMethod(\"requrechgpwdUI\",null)>更改密码</button>");

        return html;
    }
    
    /**
     * Shown only while the server is stopped and a ".passwd" cache exists; it calls the page's
     * cancelAutoLogin.
     */
    private String getClearLoginUI() {
        String html = "";
        html += (
                "<button data-icon=\"validate\" style=\"outline:none;background:"
                        + "#ffffff"
                        + ";border:1px solid "
                        + "#777777"
                        + ";border-radius:5px;align:right\" "
                + "onclick=cancelAutoLogin()>清除登录</button>");

        return html;
    }

    /**
     * The form's loginname, loginpwd and ckautologin fields supply the three parts of the "login"
     * call's "name;password;flag".
     */
    private String getLoginUI() {
        String html = "";
        html += (
                "<div id=\"layer_login\" style=\"background-color:"
                        + "#ffffff" + ";margin:0px auto;width:99%;border-radius:10px;box-shadow: 5px 5px 3px "
                        + "#999999"
                        + "\" data-theme=\"b\" data-overlay-theme=\"b\" data-dismissible=\"false\" >"
                + "<table data-role=\"table\" align=\"center\" width=\"95%\" data-mode=\"columntoggle\">"
                + "<p>");
        html += ("<tr><th colspan=\"3\">用户登录</th></tr></p>");
        html += ("<p><tr><td>用户名</td><td colspan=\"2\"><input id=\"loginname\" type=\"text\" style=\"width:100%\" data-mini=\"true\" required></td></tr></p>");
        html += ("<p><tr><td>密码</td><td colspan=\"2\"><input id=\"loginpwd\" type=\"password\" style=\"width:100%\" data-mini=\"true\" required></td></tr></p>");

        html += ("<p><tr><td><input id=\"ckautologin\" type=\"checkbox\" data-icon=\"validate\" style=\"align:right\">自动登录</input></td>");
        html += ("<td align=\"right\"><button id=\"bloginserv\" style=\"outline:none;background:"
                + "#ffffff"
                + ";border:1px solid "
                + "#777777"
                + ";border-radius:5px\" "
                + "onclick=onlogin()>登 录</button></td>");
        html += ("<td align=\"right\"><button id=\"bswitchreg\" data-icon=\"validate\" style=\"outline:none;background:"
                + "#ffffff"
                + ";border:1px solid "
                + "#777777"
                + ";border-radius:5px\" "
                + "onclick=switchTo(\"register\")>注 册</button></td></tr>"
                + "</p>");

        html += ("<p><tr><td colspan=\"3\"></td></tr></p></table></div>");
        return html;
    }

    /**
     * The form's inputs supply the fields of the eight-part "register" call, and the regresult
     * label shows errors.
     */
    public String getRegisterUI() {
        String html = "";

        html += "<div id=\"layer_register\" style=\"background-color:"
                + "#ffffff"
                + ";margin:0px auto;width:99%;border-radius:10px;box-shadow: 5px 5px 3px "
                + "#999999"
                + "\" data-theme=\"b\" data-overlay-theme=\"b\" data-dismissible=\"false\" >"
                + "<table data-role=\"table\" align=\"center\" width=\"95%\" data-mode=\"columntoggle\">"
                + "<p>";
        html += ("<tr><th colspan=\"3\">用户注册</th></tr></p>");
        html += ("<p><tr><td>邀请码</td><td colspan=\"2\"><input id=\"audit_serino\" type=\"text\" style=\"width:100%\" data-mini=\"true\" required></td></tr></p>");
        html += ("<p><tr><td>用户名</td><td colspan=\"2\"><input id=\"registername\" type=\"text\" style=\"width:100%\" data-mini=\"true\" required></td></tr></p>");
        html += ("<p><tr><td>密码</td><td colspan=\"2\"><input id=\"usrpasswd\" type=\"password\" style=\"width:100%\" data-mini=\"true\" required></td></tr></p>");
        html += ("<p><tr><td>确认密码</td><td colspan=\"2\"><input id=\"confirmpasswd\" type=\"password\" style=\"width:100%\" data-mini=\"true\" required></td></tr></p>");
        html += ("<p><tr><td>姓名</td><td colspan=\"2\"><input id=\"registeruname\" type=\"text\" style=\"width:100%\" data-mini=\"true\"></td></tr></p>");
        html += ("<p><tr><td>联系电话</td><td colspan=\"2\"><input id=\"phonenumber\" type=\"number\" style=\"width:100%\" data-mini=\"true\"></td></tr></p>");
        html += ("<p><tr><td>邮箱</td><td colspan=\"2\"><input id=\"emailaddr\" type=\"text\" style=\"width:100%\" data-mini=\"true\"></td></tr></p>");

        html += ("<p><tr><td><input id=\"ckregprotocaol\" type=\"checkbox\" data-icon=\"validate\" style=\"align:right\" checked>同意协议</input></td>");
        html += ("<td align=\"right\"><button id=\"busrregister\" data-icon=\"validate\" style=\"outline:none;background:"
                + "#ffffff"
                + ";border:1px solid #777777;border-radius:5px\" "
                + "onclick=userRegister()>注 册</button></td>");
        html += ("<td align=\"right\"><button id=\"breturnlogin\" data-icon=\"validate\" style=\"outline:none;background:"
                + "#ffffff"
                + ";border:1px solid #777777;border-radius:5px\" "
                + "onclick=switchTo(\"login\")>返回登录</button></td></tr></p>");
        html += ("<p><tr><td colspan=\"3\"><label id=\"regresult\" style=\"color:#ff0000\"></label></td></tr></p>");
        html += ("<p><tr><td colspan=\"3\"></td></tr></p></table></div>");

        return html;
    }
}
