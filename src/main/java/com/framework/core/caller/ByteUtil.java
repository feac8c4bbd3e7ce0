/*
 * Converts the first four bytes of an array, in big-endian order, into one int.
 */
package com.framework.core.caller;

public class ByteUtil {
    /**
     * 大端序的四个字节转为 int (IPv4 地址)
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The 0xff mask stops sign extension, so a byte of 0x80 adds 128 rather than -128.
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
