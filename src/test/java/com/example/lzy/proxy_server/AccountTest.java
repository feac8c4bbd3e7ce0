/*
 * Checks the account flows by running the app through AppRunner and watching the urls the page
 * receives and the files in the app's directory. A test restarts the app by closing one AppRunner
 * and creating another. Crash traces, kept logins and changed passwords are checked across those
 * restarts. tearDown closes the last app a test opened, even after a failed assertion.
 */
package com.example.lzy.proxy_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import framework.ServerWrapper;

/** Start, register, log in, keep and clear the login, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AppRunner app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    /** Nothing of the status page comes within a while. */
    private void assertNoStatus(int from) throws InterruptedException {
        // The pause gives a login answer time to arrive. A status url appearing afterwards would
        // mean a failed login was accepted.
        Thread.sleep(1500);
        app.idle();
        // Only urls from index from onward count, so a status page shown before the attempt is
        // ignored.
        for (String url : app.urls.subList(from, app.urls.size())) {
            assertFalse(url, url.contains("已连接"));
        }
    }

    @Test
    public void startShowsLoginFormOrSavedCrash() throws Exception {
        app = new AppRunner();
        assertNotNull(app.urls.toString(), app.waitFor("setInnerHTML('infoID','<div id=\"layer_login\""));
        // Calls the default handler the app installed, with a message that holds an apostrophe and
        // angle brackets. The next start must then show the saved trace with those characters
        // escaped.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("it's <bad>"));
        app.close();

        app = new AppRunner();
        String crash = app.waitFor("buresume");
        assertNotNull(crash);
        // The trace must appear inside a textarea, with the apostrophe, brackets, newline and tab
        // written as numeric character references. Its first frame must lie in this test class.
        assertTrue(crash, crash.contains("<textarea style=\"width:100%;height:100%;\">java.lang.IllegalStateException: it&#39;s &#60;bad&#62;&#10;&#9;at com.example.lzy.proxy_server.AccountTest."));
        assertFalse(app.urls.toString().contains("layer_login"));
        // While the crash page is shown, the login form must not appear. resume brings up the form
        // and leaves no .crash file, so the trace is shown only once.
        assertTrue(app.call("resume", null));
        assertNotNull(app.waitFor("layer_login"));
        assertFalse(AppRunner.file(".crash").exists());
    }

    @Test
    public void registerNeedsAccessCodeAndNewName() {
        app = new AppRunner();
        app.register("reg1", "pw");
        int from = app.urls.size();
        // Parameters are separated by semicolons, and the first field is the access code. Code 0
        // brings a failure message box, while a string with only three fields is refused by the
        // call itself.
        assertTrue(app.call("register", "0;reg2;pw;pw;N;1;a@b.c;1"));
        assertNotNull(app.waitFor(from, "messageBox(true,'注册失败！邀请码有误')"));
        assertFalse(app.call("register", "7;reg2;pw"));

        from = app.urls.size();
        // reg1 is already taken, so of these two registrations only reg3 may produce a registerOK
        // url, and it must carry a nonzero id.
        assertTrue(app.call("register", "7;reg1;other;other;N;1;a@b.c;1"));
        assertTrue(app.call("register", "7;reg3;pw;pw;N;1;a@b.c;1"));
        String ok = app.waitFor(from, "registerOK('");
        assertEquals(1, app.urls.subList(from, app.urls.size()).stream().filter(u -> u.contains("registerOK")).count());
        assertFalse(ok, ok.contains("registerOK('0')"));
    }

    @Test
    public void loginKeepsLoginAndLogsInAtNextStart() throws Exception {
        app = new AppRunner();
        app.register("keep", "secret");
        // A login with an empty password is refused by the call. A wrong password is accepted as a
        // call but must bring no status, no login and no .passwd file.
        assertFalse(app.call("login", "keep;;1"));
        int from = app.urls.size();
        assertTrue(app.call("login", "keep;wrong;1"));
        assertNoStatus(from);
        assertFalse(ServerWrapper.getInstance().isLogin());
        assertFalse(AppRunner.file(".passwd").exists());

        // With the right password and keep flag 1, the status offers clearing the login and
        // .passwd is written. Because of that file, the next start goes straight to the status
        // without the login form.
        assertTrue(app.call("login", "keep;secret;1"));
        String status = app.waitFor(from, "已连接");
        assertTrue(status, status.contains("清除登录"));
        assertTrue(ServerWrapper.getInstance().isLogin());
        assertTrue(AppRunner.file(".passwd").exists());
        app.close();

        app = new AppRunner();
        assertNotNull(app.waitFor("已连接"));
        assertFalse(app.urls.toString().contains("layer_login"));
    }

    @Test
    public void loginWithoutKeepingAndClearLogin() throws Exception {
        app = new AppRunner();
        app.register("plain", "pw");
        // Keep flag 0 logs in without writing .passwd and without offering to clear the login.
        assertTrue(app.call("login", "plain;pw;0"));
        String status = app.waitFor("已连接");
        assertFalse(status, status.contains("清除登录"));
        assertFalse(AppRunner.file(".passwd").exists());

        // A .passwd file is written by hand so that clearlogin has one to delete. The status shown
        // after it must still have no clear option.
        Files.write(AppRunner.file(".passwd").toPath(), "plain\r\nx".getBytes(StandardCharsets.UTF_8));
        int from = app.urls.size();
        assertTrue(app.call("clearlogin", null));
        assertFalse(AppRunner.file(".passwd").exists());
        status = app.waitFor(from, "已连接");
        assertFalse(status, status.contains("清除登录"));
    }

    @Test
    public void changePassword() throws Exception {
        app = new AppRunner();
        app.register("chg", "old");
        assertTrue(app.call("login", "chg;old;1"));
        assertNotNull(app.waitFor("已连接"));
        assertTrue(AppRunner.file(".passwd").exists());

        int from = app.urls.size();
        assertTrue(app.call("requrechgpwdUI", null));
        assertNotNull(app.waitFor(from, "setInnerHTML('idmessage','"));
        // A wrong old password fails with a message box. The right one succeeds and deletes
        // .passwd, so after the restart the old password no longer logs in and the new one does.
        assertTrue(app.call("changepasswd", "bad;new"));
        assertNotNull(app.waitFor(from, "messageBox(true,'密码修改失败，请稍后再试')"));
        assertTrue(app.call("changepasswd", "old;new"));
        assertNotNull(app.waitFor(from, "messageBox(false,'密码修改成功！请妥善保管您的密码')"));
        assertFalse(AppRunner.file(".passwd").exists());
        app.close();

        app = new AppRunner();
        assertNotNull(app.waitFor("layer_login"));
        from = app.urls.size();
        assertTrue(app.call("login", "chg;old;0"));
        assertNoStatus(from);
        assertTrue(app.call("login", "chg;new;0"));
        assertNotNull(app.waitFor(from, "已连接"));
    }
}
