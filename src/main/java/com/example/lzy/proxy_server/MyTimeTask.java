/*
 * Timer task that refreshes the activity's status on each tick and skips ticks while the activity
 * is paused; setControl must be called before scheduling, because run uses activity directly.
 */
package com.example.lzy.proxy_server;

import java.util.TimerTask;

/**
 * 自动刷新：界面未暂停时刷新状态页
 */
public class MyTimeTask extends TimerTask {
    private MainActivity activity = null;

    public MyTimeTask setControl(MainActivity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public void run() {
        if (!activity.isPause()) {
            activity.setStatus();
        }
    }
}
