/*
 * Operations a handler can call on the network engine: initialise it with a conf_server, register
 * transfer protocols and named commands, add or remove endpoints, send commands, switch the timer,
 * and read an info_status_report. The handler receives this interface through
 * IServerEvents.onSetControler.
 */
package com.framework.core.callback.base;

import com.framework.core.caller.conf_pin;
import com.framework.core.caller.conf_server;
import com.framework.core.caller.info_endpoint;
import com.framework.core.caller.info_status_report;

/**
 * 网络引擎控制接口
 */
public interface IServerControl {
    boolean serverInint(conf_server conf);

    boolean registerTransferProtocol(char protocol, String className);

    boolean registerCommand(String name, int command);

    /**
     * @return 端点序号，0 为失败
     */
    int addPin(conf_pin pin, boolean bfix);

    boolean removePin(String localPort);

    boolean sendCommand(long serialNO, short command, Object param);

    boolean sendCommand(long serialNO, short command, byte[] data, info_endpoint endpoint, boolean bsync);

    boolean setTimer(boolean enable);

    info_status_report netStatus();
}
