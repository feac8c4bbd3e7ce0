/*
 * Notification passed to IServerEvents.onMessage; the handler records its decision on it with
 * setResultControl.
 */
package com.framework.core.caller;

/**
 * 引擎通知
 */
public class infoNotify {
    private int control = 0;
    private short resultType = 0;
    private long resultKey = 0L;

    public int getControl() {
        return control;
    }

    public void setControl(int control) {
        this.control = control;
    }

    public short getResultType() {
        return resultType;
    }

    public long getResultKey() {
        return resultKey;
    }

    /**
     * 通知引擎对本消息所做的处理
     */
    public void setResultControl(short resultType, long resultKey) {
        // resultType and resultKey have no separate setters, so they always change together; both
        // stay zero until this method is called.
        this.resultType = resultType;
        this.resultKey = resultKey;
    }

}
