/*
 * A daemon thread accepts one client at a time and hands each line, together with a queue for its
 * answer, to the test thread; only the test thread touches the app. The test thread polls for
 * calls every 100 ms and runs each one. It then waits 700 ms and answers with the result and the
 * new urls. On every pass it prints the urls it has not printed yet. Closing the socket in finally
 * ends the accept loop.
 */
package com.example.lzy.proxy_server;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app under Robolectric, its host, for app.seconds seconds (0: until
 * stopped). Every url the page is given is printed. The page's calls can be made from outside:
 * a line "method params" sent to 127.0.0.1:page.port calls MainActivity.callback as the page's
 * JavaScript does; the answer is the result (or the exception) and the urls that followed it.
 * Three host lines do what Android does: restart (close the app and start it again in this
 * process), back (the back key) and open (the launcher brings the app back to the front).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private AppRunner app;
    private boolean background = false;

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("app.seconds", 0L);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
        // The socket listens on the loopback address only, on page.port or 9528 by default, with a
        // backlog of 5.
        ServerSocket page = new ServerSocket(Integer.getInteger("page.port", 9528), 5,
                InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!page.isClosed()) {
                try (Socket client = page.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
                    for (String line; (line = in.readLine()) != null; ) {
                        BlockingQueue<String> answer = new LinkedBlockingQueue<String>();
                        // The line is split only at the first space. "login keep;secret;1", for
                        // example, gives method login and params "keep;secret;1".
                        calls.put(new Object[] { line.trim().split(" ", 2), answer });
                        // take blocks until the test thread answers, so one client's calls run
                        // strictly one after another.
                        out.println(answer.take());
                    }
                } catch (Exception e) {
                    // a closed session
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        app = new AppRunner();
        System.out.println("page calls on 127.0.0.1:" + page.getLocalPort());
        int printed = 0;
        try {
            while (System.currentTimeMillis() < end) {
                Object[] call = calls.poll(100, TimeUnit.MILLISECONDS);
                app.idle();
                if (call != null) {
                    String[] line = (String[]) call[0];
                    AppRunner before = app;
                    int from = app.urls.size();
                    String ret;
                    try {
                        // Any exception goes back to the client as text instead of ending the
                        // host.
                        ret = String.valueOf(call(line[0], line.length > 1 ? line[1] : null));
                    } catch (Exception e) {
                        ret = "error: " + e;
                    }
                    // A restart replaces app with a new AppRunner whose url list starts empty, so
                    // the answer's start index and the print counter both go back to 0.
                    if (app != before) {
                        from = printed = 0;
                    }
                    Thread.sleep(700);
                    app.idle();
                    StringBuilder sb = new StringBuilder(ret);
                    for (String url : app.urls.subList(from, app.urls.size())) {
                        sb.append(" | ").append(url);
                    }
                    ((BlockingQueue<String>) call[1]).put(sb.toString());
                }
                for (; printed < app.urls.size(); printed++) {
                    System.out.println("PAGE: " + app.urls.get(printed));
                }
            }
        } finally {
            page.close();
            app.close();
        }
    }

    private boolean call(String method, String params) {
        switch (method) {
        case "restart":
            app.close();
            app = new AppRunner();
            background = false;
            return true;
        case "back":
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            boolean ret = app.get().dispatchKeyEvent(down);
            app.get().dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
            // The background flag makes the pause and stop run only once, until open resumes the
            // activity.
            if (!background && shadowOf(app.get()).isTaskMovedToBack()) {
                // the task went to the back: Android pauses and stops the activity
                app.activity.pause().stop();
                background = true;
            }
            return ret;
        case "open":
            if (background) {
                // open acts only when back has sent the activity to the background; otherwise it
                // just returns true.
                app.activity.restart().resume();
                background = false;
            }
            return true;
        default:
            // Every other method goes to the page callback through AppRunner, with params null
            // when the line had none.
            return app.call(method, params);
        }
    }
}
