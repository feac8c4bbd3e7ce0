/*
 * Decodes the data as ISO-8859-1, so every byte maps to one character. The first CRLF-terminated
 * line counts as a request line only when it has exactly three space-separated parts and the last
 * starts with "HTTP/", as in "GET / HTTP/1.1".
 */
package framework;

import java.nio.charset.StandardCharsets;

/**
 * HTTP 传输协议：客户端数据以请求行开头时给出请求行
 */
public class httpProtocol {
    /**
     * @return the request line, or null when the data is no HTTP request
     */
    public static Object attach(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n");
        if (end < 0) {
            return null;
        }
        String[] line = text.substring(0, end).split(" ");
        return line.length == 3 && line[2].startsWith("HTTP/") ? text.substring(0, end) : null;
    }
}
