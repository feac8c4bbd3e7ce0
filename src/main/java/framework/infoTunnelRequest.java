/*
 * Serializes a relay tunnel request in a fixed 17-byte layout: two big-endian longs, a sequence
 * number and a session, followed by one byte that packs the three boolean options. attach reads
 * the same layout back and returns null for null or shorter data.
 */
package framework;

import java.nio.ByteBuffer;

/**
 * 中继隧道请求
 */
public class infoTunnelRequest {
    private long serino = 0L;
    private long session = 0L;
    private boolean peer = false;
    private boolean hasAddress = false;
    private boolean SSL = false;

    public long getSerino() {
        return serino;
    }

    public void setSerino(long serino) {
        this.serino = serino;
    }

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }

    public boolean isPeer() {
        return peer;
    }

    public void setPeer(boolean peer) {
        this.peer = peer;
    }

    public boolean isHasAddress() {
        return hasAddress;
    }

    public void setHasAddress(boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public boolean isSSL() {
        return SSL;
    }

    public void setSSL(boolean SSL) {
        this.SSL = SSL;
    }

    public byte[] toArray() {
        return ByteBuffer.allocate(17).putLong(serino).putLong(session)
                .put((byte) ((peer ? 1 : 0) | (hasAddress ? 2 : 0) | (SSL ? 4 : 0))).array();
    }

    public static infoTunnelRequest attach(byte[] data) {
        if (null == data || data.length < 17) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        infoTunnelRequest ret = new infoTunnelRequest();
        ret.setSerino(buffer.getLong());
        ret.setSession(buffer.getLong());
        byte flags = buffer.get();
        ret.setPeer((flags & 1) != 0);
        ret.setHasAddress((flags & 2) != 0);
        ret.setSSL((flags & 4) != 0);
        return ret;
    }
}
