/*
 * Carries the long resultKey of a registration reply, which is zero until set.
 */
package com.framework.core.caller;

/**
 * 用户注册应答
 */
public class conf_user_register_response {
    private long resultKey = 0L;

    public long getResultKey() {
        return resultKey;
    }

    public void setResultKey(long resultKey) {
        this.resultKey = resultKey;
    }
}
