/*
 * Serializes a sequence number and an entry key as two big-endian longs in a fixed 16-byte layout.
 * attach reads them back in the same order, returns null for null or shorter data, and ignores any
 * bytes past the sixteenth.
 */
package framework;

import java.nio.ByteBuffer;

/**
 * 链接确认：序号与访问点键
 */
public class infoConnectionConfirm {
    private long serino = 0L;
    private long key = 0L;

    public long getSerino() {
        return serino;
    }

    public void setSerino(long serino) {
        this.serino = serino;
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public byte[] toArray() {
        return ByteBuffer.allocate(16).putLong(serino).putLong(key).array();
    }

    public static infoConnectionConfirm attach(byte[] data) {
        if (null == data || data.length < 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        infoConnectionConfirm ret = new infoConnectionConfirm();
        ret.setSerino(buffer.getLong());
        ret.setKey(buffer.getLong());
        return ret;
    }
}
