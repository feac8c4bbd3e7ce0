/*
 * Describes one endpoint to register with the engine through IServerControl.addPin. It holds a
 * description and key, protocol types, a listener port, several one-byte options, connection and
 * worker limits, and an infoCommonRouter reference. It is a plain holder: the setters store values
 * without checks, and every field starts at zero or null.
 */
package com.framework.core.caller;

import framework.infoCommonRouter;

/**
 * 端点配置
 */
public class conf_pin {
    private String description = null;
    private String key = null;
    /**
     * Protocol types are plain ints, and this class lists no allowed values.
     */
    private int appProtocolType = 0;
    private int transferProtocolType = 0;
    /**
     * Stored as an int without a 0 to 65535 check, so an out-of-range port is kept as given.
     */
    private int listenerPort = 0;
    /**
     * These five options are bytes rather than booleans, so any value from -128 to 127 can be
     * stored, not only 0 and 1.
     */
    private byte isInput = 0;
    private byte isBind = 0;
    private byte isResPrivated = 0;
    private byte linkType = 0;
    private byte optionalType = 0;
    private long oneShortKey = 0L;
    private int sizeofRouteInfo = 0;
    /**
     * The limits default to zero; this class does not decide whether zero means no limit or no
     * capacity.
     */
    private int maxConnections = 0;
    private int maxWorks = 0;
    /**
     * Held by reference: getRouter returns the same object that was set, so changes made through
     * it are visible to everything that reads this pin.
     */
    private infoCommonRouter router = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getAppProtocolType() {
        return appProtocolType;
    }

    public void setAppProtocolType(int appProtocolType) {
        this.appProtocolType = appProtocolType;
    }

    public int getTransferProtocolType() {
        return transferProtocolType;
    }

    public void setTransferProtocolType(int transferProtocolType) {
        this.transferProtocolType = transferProtocolType;
    }

    public int getListenerPort() {
        return listenerPort;
    }

    public void setListenerPort(int listenerPort) {
        this.listenerPort = listenerPort;
    }

    public byte getIsInput() {
        return isInput;
    }

    public void setIsInput(byte isInput) {
        this.isInput = isInput;
    }

    public byte getIsBind() {
        return isBind;
    }

    public void setIsBind(byte isBind) {
        this.isBind = isBind;
    }

    public byte getIsResPrivated() {
        return isResPrivated;
    }

    public void setIsResPrivated(byte isResPrivated) {
        this.isResPrivated = isResPrivated;
    }

    public byte getLinkType() {
        return linkType;
    }

    public void setLinkType(byte linkType) {
        this.linkType = linkType;
    }

    public byte getOptionalType() {
        return optionalType;
    }

    public void setOptionalType(byte optionalType) {
        this.optionalType = optionalType;
    }

    public long getOneShortKey() {
        return oneShortKey;
    }

    public void setOneShortKey(long oneShortKey) {
        this.oneShortKey = oneShortKey;
    }

    public int getSizeofRouteInfo() {
        return sizeofRouteInfo;
    }

    public void setSizeofRouteInfo(int sizeofRouteInfo) {
        this.sizeofRouteInfo = sizeofRouteInfo;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxWorks() {
        return maxWorks;
    }

    public void setMaxWorks(int maxWorks) {
        this.maxWorks = maxWorks;
    }

    public infoCommonRouter getRouter() {
        return router;
    }

    public void setRouter(infoCommonRouter router) {
        this.router = router;
    }
}
