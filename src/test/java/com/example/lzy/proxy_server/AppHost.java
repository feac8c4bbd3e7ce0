package com.example.lzy.proxy_server;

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
 * JavaScript does; the answer is the result and the urls that followed it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("app.seconds", 0L);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
        ServerSocket page = new ServerSocket(Integer.getInteger("page.port", 9528), 5,
                InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!page.isClosed()) {
                try (Socket client = page.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
                    for (String line; (line = in.readLine()) != null; ) {
                        BlockingQueue<String> answer = new LinkedBlockingQueue<String>();
                        calls.put(new Object[] { line.trim().split(" ", 2), answer });
                        out.println(answer.take());
                    }
                } catch (Exception e) {
                    // a closed session
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        AppRunner app = new AppRunner();
        System.out.println("page calls on 127.0.0.1:" + page.getLocalPort());
        int printed = 0;
        try {
            while (System.currentTimeMillis() < end) {
                Object[] call = calls.poll(100, TimeUnit.MILLISECONDS);
                app.idle();
                if (call != null) {
                    String[] line = (String[]) call[0];
                    int from = app.urls.size();
                    boolean ret = app.call(line[0], line.length > 1 ? line[1] : null);
                    Thread.sleep(700);
                    app.idle();
                    StringBuilder sb = new StringBuilder(String.valueOf(ret));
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
}
