/*
 * Carries a proxy code, serialized as 8 big-endian bytes. Subclasses append their own fields after
 * the code and raise maxSerializeLength to match. attach reads only the leading code, so it also
 * accepts a subclass's longer array.
 */
package framework;

import java.nio.ByteBuffer;

/**
 * 端点携带的路由信息：代理编号
 */
public class infoCommonRouter {
    private long code = 0L;

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public int maxSerializeLength() {
        return 8;
    }

    public byte[] toArray() {
        ByteBuffer buffer = ByteBuffer.allocate(maxSerializeLength());
        buffer.putLong(code);
        return buffer.array();
    }

    /**
     * 读回代理编号，数据不足时返回 false
     */
    public boolean attach(byte[] data) {
        if (null == data || data.length < 8) {
            return false;
        }
        code = ByteBuffer.wrap(data).getLong();
        return true;
    }
}
