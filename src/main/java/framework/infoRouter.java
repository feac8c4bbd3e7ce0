/*
 * Adds a remote IPv4 address held as an int, a port and an HTTP flag. toArray writes them after
 * the inherited code.
 */
package framework;

import java.nio.ByteBuffer;

/**
 * 代理端点的路由信息：编号、远程 IPv4 地址、端口、是否 HTTP
 */
public class infoRouter extends infoCommonRouter {
    private int ip = 0;
    private int port = 0;
    private boolean http = false;

    public int getIp() {
        return ip;
    }

    public void setIp(int ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isHttp() {
        return http;
    }

    public void setHttp(boolean http) {
        this.http = http;
    }

    @Override
    public int maxSerializeLength() {
        // 8 bytes of code, plus 4 for the address, 4 for the port and 1 flag byte, make 17 in all.
        return super.maxSerializeLength() + 9;
    }

    @Override
    public byte[] toArray() {
        ByteBuffer buffer = ByteBuffer.allocate(maxSerializeLength());
        buffer.putLong(getCode()).putInt(ip).putInt(port).put((byte) (http ? 1 : 0));
        return buffer.array();
    }
}
