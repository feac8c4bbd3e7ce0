/*
 * Engine start-up settings passed to IServerControl.serverInint and IServerEvents.onServerInit:
 * domain and node IDs, a route class, localProtocol, a single-server flag, a thread limit and a
 * nested conf_log.
 */
package com.framework.core.caller;

/**
 * 服务器配置
 */
public class conf_server {
    private long domainID = 0L;
    private long nodeID = 0L;
    /**
     * Holds a Class object, not an instance; creating anything from it is left to whoever reads
     * it.
     */
    private Class<?> routeClazz = null;
    private String localProtocol = null;
    /**
     * An int flag rather than a boolean, so any int value is stored.
     */
    private int isSingleServerMode = 0;
    private int maxThreads = 0;
    /**
     * Created eagerly and exposed only through a getter, so it is never null and is always changed
     * in place.
     */
    private conf_log logConf = new conf_log();

    public long getDomainID() {
        return domainID;
    }

    public void setDomainID(long domainID) {
        this.domainID = domainID;
    }

    public long getNodeID() {
        return nodeID;
    }

    public void setNodeID(long nodeID) {
        this.nodeID = nodeID;
    }

    public Class<?> getRouteClazz() {
        return routeClazz;
    }

    public void setRouteClazz(Class<?> routeClazz) {
        this.routeClazz = routeClazz;
    }

    public String getLocalProtocol() {
        return localProtocol;
    }

    public void setLocalProtocol(String localProtocol) {
        this.localProtocol = localProtocol;
    }

    public int getIsSingleServerMode() {
        return isSingleServerMode;
    }

    public void setIsSingleServerMode(int isSingleServerMode) {
        this.isSingleServerMode = isSingleServerMode;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public conf_log getLogConf() {
        return logConf;
    }
}
