/*
 * Callbacks the network engine makes into application code; onSetControler hands over the
 * IServerControl used to drive the engine in return. Most callbacks return a boolean, and the
 * StringBuffer parameters are mutable, so a handler can append text that the caller then sees.
 */
package com.framework.core.callback.base;

import com.framework.core.caller.conf_server;
import com.framework.core.caller.infoNotify;
import com.framework.core.caller.info_endpoint;
import com.framework.core.caller.info_point_route;

/**
 * 网络引擎事件回调
 */
public interface IServerEvents {
    void onSetControler(IServerControl control);

    boolean onBeforeServerStart();

    boolean onServerInit(conf_server sc);

    long onMessage(infoNotify in, long serialNO, long arg, Object param, StringBuffer buffer);

    boolean onService(long serviceId, Object singleReceive, byte[] strResult, StringBuffer buffer);

    boolean onRouter(byte[] data, info_point_route ifpr);

    boolean onGetEndpointInfo(long serialNO, info_endpoint endpoint);

    boolean onCommand(int command, String[] params, StringBuffer buffer);

    boolean onServerStop();
}
