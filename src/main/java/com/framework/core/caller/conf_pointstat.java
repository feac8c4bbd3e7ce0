/*
 * Run-time state of one endpoint, identified by key: three current/max pairs for connections,
 * waiting items and delay size, plus six boolean flags. Instances fill the statusPoint list of
 * info_status_report. Nothing ties a current value to its maximum or a flag to a count; each
 * setter stores what it is given.
 */
package com.framework.core.caller;

/**
 * 端点运行状态
 */
public class conf_pointstat {
    private String key = null;
    /**
     * Current and max values are set separately, so a reader can see current above max if the
     * values were reported that way.
     */
    private int currentConnections = 0;
    private int maxConnections = 0;
    private int currentWaittings = 0;
    private int maxWaittings = 0;
    private int currentDelaySize = 0;
    private int maxDelaySize = 0;
    /**
     * The flags here are real booleans, whereas info_endpoint and conf_pin keep comparable options
     * as ints or bytes.
     */
    private boolean shortConnection = false;
    private boolean bindRequire = false;
    private boolean ansyncOperation = false;
    private boolean dynamicAddress = false;
    private boolean connectable = false;
    private boolean activity = false;

    /**
     * key is the only identifying field, so a list of these entries can be searched by it.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCurrentConnections() {
        return currentConnections;
    }

    public void setCurrentConnections(int currentConnections) {
        this.currentConnections = currentConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getCurrentWaittings() {
        return currentWaittings;
    }

    public void setCurrentWaittings(int currentWaittings) {
        this.currentWaittings = currentWaittings;
    }

    public int getMaxWaittings() {
        return maxWaittings;
    }

    public void setMaxWaittings(int maxWaittings) {
        this.maxWaittings = maxWaittings;
    }

    public int getCurrentDelaySize() {
        return currentDelaySize;
    }

    public void setCurrentDelaySize(int currentDelaySize) {
        this.currentDelaySize = currentDelaySize;
    }

    public int getMaxDelaySize() {
        return maxDelaySize;
    }

    public void setMaxDelaySize(int maxDelaySize) {
        this.maxDelaySize = maxDelaySize;
    }

    public boolean isShortConnection() {
        return shortConnection;
    }

    public void setShortConnection(boolean shortConnection) {
        this.shortConnection = shortConnection;
    }

    public boolean isBindRequire() {
        return bindRequire;
    }

    public void setBindRequire(boolean bindRequire) {
        this.bindRequire = bindRequire;
    }

    public boolean isAnsyncOperation() {
        return ansyncOperation;
    }

    public void setAnsyncOperation(boolean ansyncOperation) {
        this.ansyncOperation = ansyncOperation;
    }

    public boolean isDynamicAddress() {
        return dynamicAddress;
    }

    public void setDynamicAddress(boolean dynamicAddress) {
        this.dynamicAddress = dynamicAddress;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    /**
     * The boolean getters use the is prefix, so bean tools name this property activity.
     */
    public boolean isActivity() {
        return activity;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }
}
