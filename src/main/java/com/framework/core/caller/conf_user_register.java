/*
 * Holds a user-registration request: a long accessCode and five strings for user name, auditData,
 * name, phone number and email. All start as null or zero, and the setters store values without
 * checks.
 */
package com.framework.core.caller;

/**
 * 用户注册请求
 */
public class conf_user_register {
    /**
     * The only numeric field; zero until set.
     */
    private long accessCode = 0L;
    private String userName = null;
    private String auditData = null;
    private String name = null;
    private String phoneNo = null;
    private String email = null;

    public long getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(long accessCode) {
        this.accessCode = accessCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAuditData() {
        return auditData;
    }

    public void setAuditData(String auditData) {
        this.auditData = auditData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
