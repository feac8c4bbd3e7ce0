/*
 * Carries the int result of a change-password request, which is zero until set.
 */
package com.framework.core.caller;

/**
 * 修改密码结果
 */
public class conf_changepwd_result {
    private int result = 0;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
