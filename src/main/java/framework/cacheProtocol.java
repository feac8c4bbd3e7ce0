/*
 * Turns the first CRLF-terminated line of client data into an infoCacheServer. The first word must
 * be a command listed in COMMANDS, and the second word is the key.
 */
package framework;

import java.nio.charset.StandardCharsets;

/**
 * 缓存传输协议：文本命令行 "命令 键 ..." 转为 infoCacheServer
 */
public class cacheProtocol {
    private static final String[] COMMANDS = { "set", "get", "add", "replace", "delete" };

    /**
     * @return the request, or null when the first line is no cache command
     */
    public static Object attach(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n");
        if (end < 0) {
            return null;
        }
        String[] line = text.substring(0, end).split(" ");
        for (int i = 0; i < COMMANDS.length; i++) {
            if (line.length >= 2 && COMMANDS[i].equals(line[0])) {
                infoCacheServer ret = new infoCacheServer();
                // The command number is its index plus one: "get user1\r\n" matches index 1 and
                // gives command 2 with key user1. "get\r\n" has no key, so it gives null.
                ret.setCommand(i + 1);
                ret.setKey(line[1]);
                return ret;
            }
        }
        return null;
    }
}
