/*
 * Holds the user name and password strings of a login request, both null until set;
 * conf_login_response carries the reply.
 */
package com.framework.core.caller;

/**
 * 登录请求
 */
public class info_login_request {
    private String userName = null;
    private String passWord = null;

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
}
