/*
 * Holds a login reply: sid, uid and resultKey as longs, plus two address-port pairs, address/port
 * and addressLocal/portLocal. Every field starts at zero or null, and the setters store values
 * without checks.
 */
package com.framework.core.caller;

import java.net.InetAddress;

/**
 * 登录应答
 */
public class conf_login_response {
    private long sid = 0L;
    private long uid = 0L;
    private long resultKey = 0L;
    /**
     * Each address and port is its own field; nothing requires a port to be set only when its
     * address is set.
     */
    private InetAddress address = null;
    private int port = 0;
    private InetAddress addressLocal = null;
    private int portLocal = 0;

    public long getSid() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getResultKey() {
        return resultKey;
    }

    public void setResultKey(long resultKey) {
        this.resultKey = resultKey;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public InetAddress getAddressLocal() {
        return addressLocal;
    }

    public void setAddressLocal(InetAddress addressLocal) {
        this.addressLocal = addressLocal;
    }

    public int getPortLocal() {
        return portLocal;
    }

    public void setPortLocal(int portLocal) {
        this.portLocal = portLocal;
    }
}
