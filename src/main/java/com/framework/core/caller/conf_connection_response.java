/*
 * Holds a connection-information reply: userAudit and nextSerino as longs, plus a local and a
 * remote address-port pair, all zero or null until set. Setters store values without checks, so a
 * port outside 0 to 65535 is kept as given.
 */
package com.framework.core.caller;

import java.net.InetAddress;

/**
 * 连接信息应答
 */
public class conf_connection_response {
    /**
     * Has the same name and type as userAudit in info_connection_request.
     */
    private long userAudit = 0L;
    private long nextSerino = 0L;
    private InetAddress addrLocal = null;
    private int localPort = 0;
    private InetAddress addrRemote = null;
    private int remotePort = 0;

    public long getUserAudit() {
        return userAudit;
    }

    public void setUserAudit(long userAudit) {
        this.userAudit = userAudit;
    }

    public long getNextSerino() {
        return nextSerino;
    }

    public void setNextSerino(long nextSerino) {
        this.nextSerino = nextSerino;
    }

    public InetAddress getAddrLocal() {
        return addrLocal;
    }

    public void setAddrLocal(InetAddress addrLocal) {
        this.addrLocal = addrLocal;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public InetAddress getAddrRemote() {
        return addrRemote;
    }

    public void setAddrRemote(InetAddress addrRemote) {
        this.addrRemote = addrRemote;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
}
