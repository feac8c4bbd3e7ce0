/*
 * Tests proxies end to end. Each test starts a fresh AppRunner and adds or removes proxies through
 * the page callbacks or the engine console. It checks relaying by sending text through the local
 * port to a loopback echo server. Saved proxies are read back from .conf_data in the app's files
 * folder, and routing is checked through MainControl.onRouter. tearDown clears node.entries and
 * closes both the runner and the echo server, so no listener is carried into the next test.
 */
package com.example.lzy.proxy_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import framework.MainControl;
import framework.infoRouter;

import com.framework.core.caller.info_point_route;

/** Proxies, their relaying, the console and the local services. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private AppRunner app;
    /**
     * The single echo server of a test; closing it in tearDown also ends its accept thread.
     */
    private ServerSocket echo;

    @After
    public void tearDown() throws IOException {
        System.clearProperty("node.entries");
        if (app != null) {
            app.close();
        }
        if (echo != null) {
            echo.close();
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 and closing the socket again yields a port that was free a moment ago,
        // which the app then binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A loopback server that answers each connection with "echo:" and what it read first. */
    private int startEcho() throws IOException {
        echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // The loop ends after tearDown closes the socket: accept throws, the exception is
            // caught, and isClosed is then true.
            while (!echo.isClosed()) {
                try (Socket client = echo.accept()) {
                    byte[] buffer = new byte[256];
                    // Only the first read is answered, so sending "ping" returns "echo:ping" and
                    // the connection is then closed.
                    int n = client.getInputStream().read(buffer);
                    client.getOutputStream().write(("echo:" + new String(buffer, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return echo.getLocalPort();
    }

    /** Sends text to a local port and returns all that comes back until the peer closes or 1 s passes. */
    private static String send(int port, String text) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Peers that keep the connection open are cut off by the 1 s timeout, and whatever
            // arrived before it is returned.
            socket.setSoTimeout(1000);
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[4096];
            try {
                // Reading stops at end of stream, when read returns -1, or at the timeout caught
                // below.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (java.net.SocketTimeoutException e) {
                // all that came
            }
            return sb.toString();
        }
    }

    private static String saved() throws IOException {
        // Each saved proxy is one semicolon-separated line in this file, as the contains checks
        // below show.
        return new String(Files.readAllBytes(AppRunner.file(".conf_data").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void addProxyRelaysAndRemoveProxyCloses() throws Exception {
        int remote = startEcho();
        int local = freePort();
        app = new AppRunner();
        int from = app.urls.size();
        // The fields are entry id, local port, remote host, remote port and a last flag; entry 0
        // relays directly, without an access point.
        assertTrue(app.call("addproxy", "0;" + local + ";127.0.0.1;" + remote + ";0"));
        // The refreshed status page lists the new proxy in a row that starts with its local port.
        assertTrue(app.waitFor(from, "127.0.0.1:" + remote).contains("<tr><td >" + local + "</td>"));
        // The saved line keeps local port, entry 0, host, remote port and flag in that order.
        assertTrue(saved().contains(";" + local + ";0;127.0.0.1;" + remote + ";0;"));
        assertEquals("echo:ping", send(local, "ping"));

        // Refused because the local port is the echo server's port, which is already bound.
        assertFalse(app.call("addproxy", "0;" + remote + ";127.0.0.1;" + remote + ";0"));
        // Refused because the .invalid top-level domain never resolves.
        assertFalse(app.call("addproxy", "0;" + freePort() + ";no-such-host.invalid;80;0"));

        assertTrue(app.call("delproxy", "" + local));
        // Deleting the same port twice fails the second time.
        assertFalse(app.call("delproxy", "" + local));
        assertFalse(saved().contains(";" + local + ";"));
        try {
            send(local, "ping");
            fail("the listener is still open");
        } catch (IOException e) {
            // closed
        }
        app.close();

        app = new AppRunner();
        // After a restart the removed proxy is not loaded again, and only the starting two
        // services are listed.
        assertFalse(app.call("delproxy", "" + local));
        assertEquals(2, MainControl.getControl().getServices().size());
    }

    @Test
    public void accessPointProxyRelays() throws Exception {
        // One access point with key 5102 is offered; once logged in, a proxy on entry 5102 relays
        // through it.
        AppRunner.useEntries("5102;office;the office;0\n");
        int remote = startEcho();
        int local = freePort();
        app = new AppRunner();
        app.registerAndLogin("point");
        assertNotNull(app.waitFor("已连接"));
        assertTrue(app.call("addproxy", "5102;" + local + ";127.0.0.1;" + remote + ";0"));
        assertEquals("echo:through", send(local, "through"));
    }

    @Test
    public void startLoadsConfProxyThenSavedProxies() throws Exception {
        app = new AppRunner();
        // The proxy with id 13 on port 18013 is listed at start, and the one with id 23 on 18023
        // is written to the saved file.
        assertTrue(MainControl.getControl().getProxys().contains("13  18013 => 127.0.0.1:80"));
        assertTrue(saved().contains("23;18023;0;127.0.0.1;11211;0;"));
        // The delete is saved, so after the restart below 18023 stays absent and the new proxy
        // comes back from the file.
        assertTrue(app.call("delproxy", "18023"));
        int remote = startEcho();
        int local = freePort();
        assertTrue(app.call("addproxy", "0;" + local + ";127.0.0.1;" + remote + ";1"));
        app.close();

        app = new AppRunner();
        String proxys = MainControl.getControl().getProxys();
        assertTrue(proxys, proxys.contains(local + " => 127.0.0.1:" + remote));
        assertFalse(proxys, proxys.contains("18023"));
        assertEquals("echo:again", send(local, "again"));
    }

    @Test
    public void localServices() throws Exception {
        app = new AppRunner();
        // Port 18013 answers HTTP requests.
        assertTrue(send(18013, "GET / HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("STORED\r\n", send(18023, "set k 0 0 1\r\nv\r\n"));
        // get returns a fixed test_data value of length 9, not the stored v.
        assertEquals("VALUE k 0 9 \r\ntest_data\r\nEND\r\n", send(18023, "get k\r\n"));
        assertEquals("STORED\r\n", send(18023, "add k 0 0 1\r\nv\r\n"));
        assertEquals("STORED\r\n", send(18023, "replace k 0 0 1\r\nv\r\n"));
        assertEquals("DELETED\r\n", send(18023, "delete k\r\n"));
        // incr gets no reply, so send returns empty after its timeout.
        assertEquals("", send(18023, "incr k 1\r\n"));
    }

    @Test
    public void consoleCommands() throws Exception {
        int port = freePort();
        // The console port is read when the engine starts; the finally block clears it so other
        // tests keep the default.
        System.setProperty("engine.console.port", "" + port);
        int remote = startEcho();
        int local = freePort();
        try {
            app = new AppRunner();
        } finally {
            System.clearProperty("engine.console.port");
        }
        // All commands go in one session. The status after quit is never run, which the single
        // cpu-cores block checked below proves.
        String out = send(port, "help\r\nvminfo\r\ntsinfo\r\nstatus\r\nproxy\r\nproxy -l x\r\n"
                + "proxy -c 80 127.0.0.1 80\r\nproxy -c 2000\r\nproxy -d\r\nproxy -d 99999\r\nnosuch\r\n"
                + "proxy -c " + local + " 127.0.0.1 " + remote + "\r\nproxy -l\r\nquit\r\nstatus\r\n");
        assertTrue(out.contains("command support:"));
        assertTrue(out.contains("VMTotal-Memory: "));
        // tsinfo dumps every thread's stack, including the console session thread that is running
        // onCommand.
        assertTrue(out.contains("Thread: engine-console-session [RUNNABLE]\r\n"));
        assertTrue(out.contains("\tat framework.MainControl.onCommand("));
        assertTrue(out.contains("|    cpu-cores:   \t" + Runtime.getRuntime().availableProcessors()));
        assertTrue(out.contains("13  18013 => 127.0.0.1:80"));
        // Bad proxy commands answer either a plain parameter error or the port range message, for
        // example for local port 80.
        assertTrue(out.contains("Invalidate command parameters.\r\n"));
        assertTrue(out.contains("Invalidate command parameters:port[1024-65536]."));
        assertTrue(out.contains("remove proxy error."));
        assertTrue(out.contains("nosuch"));
        assertTrue(out.contains("create proxy OK."));
        assertEquals(out.indexOf("|    cpu-cores:"), out.lastIndexOf("|    cpu-cores:"));
        assertEquals("echo:console", send(local, "console"));

        // The proxy made by the console took the last id given out, so the next id minus one is
        // its id.
        int id = MainControl.getControl().get_next_id() - 1;
        out = send(port, "proxy -d " + id + "\r\nproxy -l\r\nbye\r\n");
        assertTrue(out, out.contains("remove proxy OK."));
        assertFalse(out, out.contains(local + " =>"));
        assertFalse(saved().contains(";" + local + ";"));
    }

    @Test
    public void routeChoice() throws Exception {
        app = new AppRunner();
        MainControl control = MainControl.getControl();
        // The conf proxies 13 and 23 route with endpoint type 2 to server keys 1024 and 1025;
        // route types 2, 3 and 9 are refused, and type 1 yields all zeros.
        assertArrayEquals(new long[] { 2, 0, 1024 }, route(control, 0, 13));
        assertArrayEquals(new long[] { 2, 0, 1025 }, route(control, 0, 23));
        assertNull(route(control, 2, 13));
        assertNull(route(control, 3, 13));
        assertNull(route(control, 9, 13));
        assertArrayEquals(new long[] { 0, 0, 0 }, route(control, 1, 13));

        int local = freePort();
        assertTrue(app.call("addproxy", "0;" + local + ";127.0.0.1;80;0"));
        int id = control.get_next_id() - 1;
        // A direct user proxy routes with endpoint type 0 to its own id as key.
        assertArrayEquals(new long[] { 0, 0, id }, route(control, 0, id));
        assertTrue(app.call("addproxy", "777;" + freePort() + ";127.0.0.1;80;0"));
        // A proxy on entry 777, which was never offered, is added but its route is refused.
        assertNull(route(control, 0, control.get_next_id() - 1));
    }

    /** {endpoint type, result type, server key} of a route, or null when refused. */
    private static long[] route(MainControl control, int type, long code) {
        // Builds a router buffer holding only the code and a route holding only the option type,
        // then reads the result onRouter fills in.
        infoRouter router = new infoRouter();
        router.setCode(code);
        info_point_route route = new info_point_route();
        route.getOption().setType_route(type);
        if (!control.onRouter(router.toArray(), route)) {
            return null;
        }
        return new long[] { route.getResult().getEndpoint_type(), route.getResult().getType(), route.getServer_key_or_ID() };
    }
}
