/*
 * One cache request as cacheProtocol.attach builds it: a command number, which stays 0 until set,
 * and the key from the command line.
 */
package framework;

/**
 * 缓存服务请求：命令 (1 set, 2 get, 3 add, 4 replace, 5 delete) 与键
 */
public class infoCacheServer {
    private int command = 0;
    private String key = null;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
