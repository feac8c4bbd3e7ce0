/*
 * Routing record for one connection, handed to IServerEvents.onRouter: protocol types and a server
 * key or ID, plus three nested objects, option, result and switcher. The nested objects are
 * created with the route and exposed only by getters, so callers fill them in place and they are
 * never null.
 */
package com.framework.core.caller;

/**
 * 连接的路由信息：引擎给出选项，onRouter 填写结果与转接
 */
public class info_point_route {
    private int transfer_protocol_type = 0;
    private int app_protocol_type = 0;
    private long server_key_or_ID = 0L;
    /**
     * The nested classes are static, so each can be built on its own; these fields reuse the type
     * names, which Java allows because types and variables have separate namespaces.
     */
    private option option = new option();
    private result result = new result();
    private switcher switcher = new switcher();

    public int getTransfer_protocol_type() {
        return transfer_protocol_type;
    }

    public void setTransfer_protocol_type(int transfer_protocol_type) {
        this.transfer_protocol_type = transfer_protocol_type;
    }

    public int getApp_protocol_type() {
        return app_protocol_type;
    }

    public void setApp_protocol_type(int app_protocol_type) {
        this.app_protocol_type = app_protocol_type;
    }

    public long getServer_key_or_ID() {
        return server_key_or_ID;
    }

    public void setServer_key_or_ID(long server_key_or_ID) {
        this.server_key_or_ID = server_key_or_ID;
    }

    public option getOption() {
        return option;
    }

    public result getResult() {
        return result;
    }

    public switcher getSwitcher() {
        return switcher;
    }

    /**
     * 路由请求类型
     */
    public static class option {
        private int type_route = 0;

        public int getType_route() {
            return type_route;
        }

        public void setType_route(int type_route) {
            this.type_route = type_route;
        }
    }

    /**
     * 路由结果：type 0 直连，3 经其他节点；endpoint_type 2 为本地服务
     */
    public static class result {
        /**
         * Both codes default to 0, so a result that is never set reads as type 0.
         */
        private int type = 0;
        private int endpoint_type = 0;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getEndpoint_type() {
            return endpoint_type;
        }

        public void setEndpoint_type(int endpoint_type) {
            this.endpoint_type = endpoint_type;
        }
    }

    /**
     * 转接信息
     */
    public static class switcher {
        private long switchKey = 0L;
        private short status = 0;

        public long getSwitchKey() {
            return switchKey;
        }

        /**
         * @return 转接键是否有效 (非 0)
         */
        public boolean setSwitchKey(long switchKey) {
            // The key is stored even when it is zero, so passing 0 clears it and the call returns
            // false.
            this.switchKey = switchKey;
            return 0L != switchKey;
        }

        public short getStatus() {
            return status;
        }

        public void setStatus(short status) {
            this.status = status;
        }
    }
}
