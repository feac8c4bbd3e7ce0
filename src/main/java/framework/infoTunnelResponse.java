/*
 * Serializes the relay's answer in this order: a sequence number, a response number, the tunnel
 * address in infoPtoP's length-prefixed form, its port, and a flag byte with ipv4 as bit 1 and SSL
 * as bit 2. toArray trims its buffer to the bytes written, and attach reads the fields back in the
 * same order.
 */
package framework;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 中继隧道应答：隧道地址与端口
 */
public class infoTunnelResponse {
    private long serino = 0L;
    private long responseSerino = 0L;
    private InetAddress address = null;
    private int port = 0;
    private boolean ipv4 = false;
    private boolean SSL = false;

    public long getSerino() {
        return serino;
    }

    public void setSerino(long serino) {
        this.serino = serino;
    }

    public long getResponseSerino() {
        return responseSerino;
    }

    public void setResponseSerino(long responseSerino) {
        this.responseSerino = responseSerino;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isIpv4() {
        return ipv4;
    }

    public void setIpv4(boolean ipv4) {
        this.ipv4 = ipv4;
    }

    public boolean isSSL() {
        return SSL;
    }

    public void setSSL(boolean SSL) {
        this.SSL = SSL;
    }

    public byte[] toArray() {
        // 64 bytes is more than the largest message, which is 8 + 8 + 17 + 4 + 1 = 38 bytes with
        // an IPv6 address.
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.putLong(serino).putLong(responseSerino);
        infoPtoP.putAddress(buffer, address).putInt(port);
        buffer.put((byte) ((ipv4 ? 1 : 0) | (SSL ? 2 : 0)));
        // With an IPv4 address, for example, the result is 8 + 8 + 5 + 4 + 1 = 26 bytes.
        byte[] ret = new byte[buffer.position()];
        buffer.flip();
        buffer.get(ret);
        return ret;
    }

    /**
     * @return null when the data is short or holds no address
     */
    public static infoTunnelResponse attach(byte[] data) {
        if (null == data) {
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            infoTunnelResponse ret = new infoTunnelResponse();
            ret.setSerino(buffer.getLong());
            ret.setResponseSerino(buffer.getLong());
            ret.setAddress(infoPtoP.getAddress(buffer));
            ret.setPort(buffer.getInt());
            byte flags = buffer.get();
            ret.setIpv4((flags & 1) != 0);
            ret.setSSL((flags & 2) != 0);
            // A response whose address length is zero is rejected the same way as short data. A
            // non-null result therefore always has its address set.
            return null == ret.getAddress() ? null : ret;
        } catch (BufferUnderflowException | UnknownHostException e) {
            return null;
        }
    }
}
