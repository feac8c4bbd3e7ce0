/*
 * Holds the three strings of a change-password request: user name, password and seriKey. Each is
 * null until set, and the setters store values without checks.
 */
package com.framework.core.caller;

/**
 * 修改密码请求
 */
public class conf_changepwd {
    private String userName = null;
    private String passWord = null;
    private String seriKey = null;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getSeriKey() {
        return seriKey;
    }

    public void setSeriKey(String seriKey) {
        this.seriKey = seriKey;
    }
}
