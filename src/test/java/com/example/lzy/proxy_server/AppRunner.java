/*
 * Drives the app under Robolectric for tests. The constructor creates MainActivity, builds and
 * binds the service the activity asked for, makes the activity visible and fires onPageFinished.
 * idle then drains the main looper and appends each new url the WebView loads to urls. call,
 * waitFor, register and registerAndLogin all go through idle, so urls is the shared record that
 * tests search by index. close stops the activity, waits for timer threads and destroys the
 * service.
 */
package com.example.lzy.proxy_server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import framework.ApplicationRef;
import framework.NetService;

/**
 * Starts MainActivity as Android would under Robolectric: the activity binds NetService, the
 * service is created and bound (which starts the engine), the page load is finished, and every
 * url the page is given is recorded.
 */
public class AppRunner {
    /**
     * Public so tests can drive more lifecycle steps on it, such as pause, stop, restart or
     * userLeaving.
     */
    public final ActivityController<MainActivity> activity;
    /**
     * Stays null when the created activity started no service; close then skips onDestroy.
     */
    public NetService service;
    /**
     * Every new url in the order it was seen. Tests take urls.size() before an action and search
     * from that index, so pages from earlier steps cannot match.
     */
    public final List<String> urls = new ArrayList<String>();
    /**
     * The url appended last, so a url that stays loaded across many looper tasks is recorded once.
     */
    private String lastUrl = null;

    public AppRunner() {
        // Makes the shadow process report the JVM's own pid to code that reads the process id.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        activity = Robolectric.buildActivity(MainActivity.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // The activity's request to bind the service shows up here as the next started-service
        // intent; this is null when none was made.
        Intent bind = shadowOf(app).getNextStartedService();
        if (bind != null) {
            // created and bound before the looper runs, so onServiceConnected comes after onBind
            service = Robolectric.buildService(NetService.class, bind).get();
            service.onCreate();
            service.onBind(bind);
        }
        activity.start().resume().visible();
        // Runs the tasks queued by resume, such as the service connection, before the page load is
        // finished by hand.
        idle();
        WebView webView = webView();
        if (webView != null) {
            // Robolectric never finishes a page load by itself, so the client's onPageFinished is
            // called with the last loaded url; the idle after it runs whatever that callback
            // schedules.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        idle();
    }

    public MainActivity get() {
        return activity.get();
    }

    public WebView webView() {
        return ApplicationRef.getInstance().getWebView();
    }

    /** Runs the main looper's tasks one by one, recording each url the WebView loads. */
    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            WebView webView = webView();
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            // The url is sampled before each task and once more when the looper is idle, so a url
            // set by the last task is still caught.
            if (url != null && url != lastUrl) {
                lastUrl = url;
                urls.add(url);
            }
            if (looper.isIdle()) {
                return;
            }
            // Tasks run one at a time rather than all at once, so a page that a later task
            // replaces in the same drain is still recorded.
            looper.runOneTask();
        }
    }

    /** Calls the page's method on the main thread, as the page's JavaScript does. */
    public boolean call(String method, String params) {
        // Calls the page's callback directly on the test thread, which Robolectric treats as the
        // main thread.
        boolean ret = get().callback(method, params);
        idle();
        return ret;
    }

    /** Waits up to 10 s for a url that holds text, from index from on; null when none came. */
    public String waitFor(int from, String text) {
        // Background threads post their page loads through the looper, so each pass idles, scans
        // urls from index from, and sleeps 20 ms. For example, waitFor(5, "x") ignores urls 0 to
        // 4.
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            for (int i = from; i < urls.size(); i++) {
                if (urls.get(i).contains(text)) {
                    return urls.get(i);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with null, the same result as a timeout.
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public String waitFor(String text) {
        return waitFor(0, text);
    }

    /** A file in the app's files folder. */
    public static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** Points the node stand-in at these access points, written to a file in the files folder. */
    public static void useEntries(String entries) throws IOException {
        File file = file("entries.txt");
        Files.write(file.toPath(), entries.getBytes(StandardCharsets.UTF_8));
        System.setProperty("node.entries", file.getPath());
    }

    /** Registers user name with password pw and waits for its id. */
    public void register(String name, String pw) {
        int from = urls.size();
        // The params are semicolon-separated, with the password given twice; the callback's
        // boolean result must be true before the test waits for the registerOK page.
        assertTrue(call("register", "7;" + name + ";" + pw + ";" + pw + ";N;1;a@b.c;1"));
        assertNotNull(waitFor(from, "registerOK('"));
    }

    /** Registers user with the password pw and logs in without keeping the login. */
    public void registerAndLogin(String user) {
        register(user, "pw");
        assertTrue(call("login", user + ";pw;0"));
    }

    /**
     * Closes the app as Android does when the user leaves it and the system destroys it: the
     * activity is stopped, a status refresh still running on its timer ends, then the activity
     * is destroyed and the service too, which stops the engine.
     */
    public void close() {
        activity.userLeaving().pause().stop();
        // A status refresh thread is found by any stack frame in MyTimeTask. Each such thread gets
        // up to 2 s to end, so destroy does not race with a refresh that is still running.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(MyTimeTask.class.getName()))) {
                try {
                    thread.getKey().join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        activity.destroy();
        if (service != null) {
            service.onDestroy();
        }
        // Runs the tasks posted by destroy so they do not leak into the next runner.
        idle();
    }
}
