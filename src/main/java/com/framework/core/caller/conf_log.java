/*
 * Log settings nested in conf_server, which creates one eagerly; callers configure logging by
 * changing the instance returned by getLogConf.
 */
package com.framework.core.caller;

/**
 * 日志配置
 */
public class conf_log {
    private String fileName = null;
    private int level = 0;
    private int wmode = 0;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getWmode() {
        return wmode;
    }

    public void setWmode(int wmode) {
        this.wmode = wmode;
    }
}
