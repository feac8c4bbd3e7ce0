/*
 * Holds a connection-information request of three longs: userAudit, key and serino.
 * conf_connection_response carries the matching userAudit field in the reply.
 */
package com.framework.core.caller;

/**
 * 连接信息请求
 */
public class info_connection_request {
    private long userAudit = 0L;
    private long key = 0L;
    private long serino = 0L;

    public long getUserAudit() {
        return userAudit;
    }

    public void setUserAudit(long userAudit) {
        this.userAudit = userAudit;
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public long getSerino() {
        return serino;
    }

    public void setSerino(long serino) {
        this.serino = serino;
    }
}
