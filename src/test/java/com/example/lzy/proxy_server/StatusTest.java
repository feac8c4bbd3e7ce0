/*
 * Checks the status page and MainActivity's background behaviour. Tests log in through AppRunner,
 * optionally with access points, and wait for status page urls by fixed text they contain. They
 * then toggle auto refresh, move the activity through lifecycle states, or feed MainControl
 * notifications directly. Icon names in the page tell which access point links are shown. tearDown
 * clears node.entries and closes the runner.
 */
package com.example.lzy.proxy_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.framework.core.caller.infoNotify;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import framework.MainControl;
import framework.ServerWrapper;

/** The status page, auto refresh, access points, background, no network. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private AppRunner app;

    @After
    public void tearDown() {
        System.clearProperty("node.entries");
        if (app != null) {
            app.close();
        }
    }

    /** Starts the app with these access points, registers and logs in user. */
    private void loginWithEntries(String user, String entries) throws Exception {
        // With null no entries file is set, and since tearDown clears the property, no access
        // points are offered.
        if (entries != null) {
            AppRunner.useEntries(entries);
        }
        app = new AppRunner();
        app.registerAndLogin(user);
    }

    /**
     * A notification with only its control code set, which is all onMessage needs here.
     */
    private static infoNotify notify(int control) {
        infoNotify in = new infoNotify();
        in.setControl(control);
        return in;
    }

    @Test
    public void statusPageShowsAccessPointsAndTheirLinks() throws Exception {
        // Each entry line holds key, name, description and a flag. The second line has flag 1 and
        // a domain, and its name is shown with the IPv6 support image.
        loginWithEntries("status", "501;office;the office;0\n502;home;at home;1;tunnel.example\n");
        String status = app.waitFor("已连接");
        assertTrue(status.contains("<tr><td>CPUs</td><td>" + Runtime.getRuntime().availableProcessors() + "</td><td>CPU%</td>"));
        assertTrue(status.contains("总内存") && status.contains("内存峰值") && status.contains("工作线程数"));
        assertTrue(status.contains("<tr><td >18013</td><td>127.0.0.1:80</td><td>TCP</td>"));

        int from = app.urls.size();
        assertTrue(app.call("autorefresh", null));
        String linked = app.waitFor(from, "images/anquan.svg");
        assertNotNull(linked);
        assertTrue(linked.contains("访问点:office") && linked.contains("描述：the office"));
        assertTrue(linked.contains("访问点<img src=\"images/v6support.png\" style=\"width:32px;height:16px;align:middle;\">:home"));
        // The count of p2pflag or IPv6 icons is the number of split pieces minus one, which must
        // be two.
        assertEquals(2, linked.split("images/p2pflag.svg|images/IPv6.svg").length - 1);
        MainControl control = MainControl.getControl();
        // Flags 3 mean both links of 502 are up, flag 1 means only the first link of 501 is up;
        // 502's tunnel link uses SSL.
        assertEquals(3, control.get_tunnel_status(502).flags);
        assertEquals(1, control.get_tunnel_status(501).flags);
        assertTrue(control.isTunnelSSL(false, 502));
    }

    @Test
    public void autoRefreshOnAndOff() throws Exception {
        loginWithEntries("refresh", null);
        // Without auto refresh the page carries the edit link.
        assertTrue(app.waitFor("已连接").contains("edit.svg"));
        int from = app.urls.size();
        assertTrue(app.call("autorefresh", null));
        assertTrue(ServerWrapper.getInstance().isStart());
        String first = app.waitFor(from, "已连接");
        // Auto refresh pages leave out the edit and password links; a second such page after the
        // first shows the timer repeating.
        assertFalse(first.contains("edit.svg") || first.contains("更改密码"));
        assertNotNull(app.waitFor(app.urls.indexOf(first) + 1, "已连接"));

        // A second call switches auto refresh off; within 1 s the page returns to the editable
        // form, and no new url arrives in the next 2 s.
        assertTrue(app.call("autorefresh", null));
        assertFalse(ServerWrapper.getInstance().isStart());
        Thread.sleep(1000);
        app.idle();
        assertTrue(app.urls.get(app.urls.size() - 1).contains("edit.svg"));
        from = app.urls.size();
        Thread.sleep(2000);
        app.idle();
        assertEquals("the timer is stopped", from, app.urls.size());
    }

    @Test
    public void backgroundAndForeground() throws Exception {
        loginWithEntries("bg", null);
        assertNotNull(app.waitFor("已连接"));
        // The back key pauses the app rather than closing it; a full restart then resumes it and
        // reloads the status page.
        assertTrue(app.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(app.get().isPause());
        int from = app.urls.size();
        app.activity.pause().stop().restart().resume();
        assertFalse(app.get().isPause());
        assertNotNull(app.waitFor(from, "已连接"));

        // userLeaving alone is enough to mark the activity paused.
        app.activity.userLeaving();
        assertTrue(app.get().isPause());
    }

    @Test
    public void backBeforeTheServiceConnects() throws Exception {
        // The activity is created but no service is built or bound, and the back key must still be
        // handled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(controller.get().isPause());
        controller.destroy();
    }

    @Test
    public void noNetworkPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the page shows the text waited for below.
        shadowOf(cm).setActiveNetworkInfo(null);
        loginWithEntries("nonet", null);
        assertNotNull(app.waitFor("网络不可用，请确认网络设置"));
    }

    @Test
    public void timerLogsInAgainAndQueriesAccessPoints() throws Exception {
        loginWithEntries("timer", null);
        assertNotNull(app.waitFor("已连接"));
        MainControl control = MainControl.getControl();
        assertEquals(0, control.getServicesEntry().size());

        AppRunner.useEntries("601;later;came later;0\n");
        // Control 8213 with 1000 returns 10000 and queries the access points again on another
        // thread, so waitUntil polls for the new entry.
        assertEquals(10000L, control.onMessage(notify(8213), 1000, 0, null, new StringBuffer()));
        waitUntil(() -> control.getServicesEntry().size() == 1);

        // Control 8211 with 10086 logs out; a later 8213 logs in again.
        control.onMessage(notify(8211), 10086, 0, null, new StringBuffer());
        assertFalse(control.isLoginStatus());
        control.onMessage(notify(8213), 1000, 0, null, new StringBuffer());
        waitUntil(control::isLoginStatus);
    }

    /**
     * Fails through assertTrue once 10 s pass without the condition holding.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
