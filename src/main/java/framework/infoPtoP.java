/*
 * Packs the addresses exchanged for a peer-to-peer connection into a variable-length byte layout
 * and reads them back. toArray writes a sequence number, three address-and-port pairs, four flag
 * bytes and an int, in that order. Each address is written as a length byte followed by its raw
 * bytes. attach must read the fields in exactly the same order. infoTunnelResponse also uses the
 * static putAddress and getAddress helpers, so changing the address encoding changes both formats.
 */
package framework;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * P2P 打洞信息：双方的本地、外网与预留地址
 */
public class infoPtoP {
    private long serino = 0L;
    private InetAddress addrLocal = null;
    private int localPort = 0;
    private InetAddress addrRemote = null;
    private int remotePort = 0;
    private InetAddress addrReserved = null;
    private int reservedPort = 0;
    private byte guestCount = 0;
    private byte localBindType = 0;
    private byte reservedType = 0;
    private byte isLocalnet = 0;
    private int peerNatType = 0;

    public long getSerino() {
        return serino;
    }

    public void setSerino(long serino) {
        this.serino = serino;
    }

    public InetAddress getAddrLocal() {
        return addrLocal;
    }

    public void setAddrLocal(InetAddress addrLocal) {
        this.addrLocal = addrLocal;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public InetAddress getAddrRemote() {
        return addrRemote;
    }

    public void setAddrRemote(InetAddress addrRemote) {
        this.addrRemote = addrRemote;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public InetAddress getAddrReserved() {
        return addrReserved;
    }

    public void setAddrReserved(InetAddress addrReserved) {
        this.addrReserved = addrReserved;
    }

    public int getReservedPort() {
        return reservedPort;
    }

    public void setReservedPort(int reservedPort) {
        this.reservedPort = reservedPort;
    }

    public byte getGuestCount() {
        return guestCount;
    }

    public void setGuestCount(byte guestCount) {
        this.guestCount = guestCount;
    }

    public byte getLocalBindType() {
        return localBindType;
    }

    public void setLocalBindType(byte localBindType) {
        this.localBindType = localBindType;
    }

    public byte getReservedType() {
        return reservedType;
    }

    public void setReservedType(byte reservedType) {
        this.reservedType = reservedType;
    }

    public byte getIsLocalnet() {
        return isLocalnet;
    }

    public void setIsLocalnet(byte isLocalnet) {
        this.isLocalnet = isLocalnet;
    }

    public int getPeerNatType() {
        return peerNatType;
    }

    public void setPeerNatType(int peerNatType) {
        this.peerNatType = peerNatType;
    }

    public byte[] toArray() {
        // 128 bytes covers the largest message. With three IPv6 addresses that is 8 + 3 × (1 + 16
        // + 4) + 4 + 4 = 79 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(128);
        buffer.putLong(serino);
        putAddress(buffer, addrLocal).putInt(localPort);
        putAddress(buffer, addrRemote).putInt(remotePort);
        putAddress(buffer, addrReserved).putInt(reservedPort);
        buffer.put(guestCount).put(localBindType).put(reservedType).put(isLocalnet).putInt(peerNatType);
        // Only the bytes written are returned. With two IPv4 addresses and one null address, for
        // example, the result is 8 + 9 + 9 + 5 + 8 = 39 bytes.
        byte[] ret = new byte[buffer.position()];
        buffer.flip();
        buffer.get(ret);
        return ret;
    }

    /**
     * @return null when the data is short or holds a bad address
     */
    public static infoPtoP attach(byte[] data) {
        // Null is checked here because ByteBuffer.wrap would throw on it, and that exception is
        // not caught below.
        if (null == data) {
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            infoPtoP ret = new infoPtoP();
            ret.setSerino(buffer.getLong());
            ret.setAddrLocal(getAddress(buffer));
            ret.setLocalPort(buffer.getInt());
            ret.setAddrRemote(getAddress(buffer));
            ret.setRemotePort(buffer.getInt());
            ret.setAddrReserved(getAddress(buffer));
            ret.setReservedPort(buffer.getInt());
            ret.setGuestCount(buffer.get());
            ret.setLocalBindType(buffer.get());
            ret.setReservedType(buffer.get());
            ret.setIsLocalnet(buffer.get());
            ret.setPeerNatType(buffer.getInt());
            return ret;
        } catch (BufferUnderflowException | UnknownHostException e) {
            return null;
        }
    }

    /**
     * 地址长度 (0 为空) 后接地址字节
     */
    static ByteBuffer putAddress(ByteBuffer buffer, InetAddress address) {
        // A null address is written as a single zero length byte; getAddress turns that back into
        // null.
        byte[] raw = null == address ? new byte[0] : address.getAddress();
        return buffer.put((byte) raw.length).put(raw);
    }

    static InetAddress getAddress(ByteBuffer buffer) throws UnknownHostException {
        // The length byte decides how many of the following bytes form the address. A zero length
        // reads nothing and yields null.
        byte[] raw = new byte[buffer.get()];
        buffer.get(raw);
        return 0 == raw.length ? null : InetAddress.getByAddress(raw);
    }
}
