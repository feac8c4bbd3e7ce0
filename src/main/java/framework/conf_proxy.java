/*
 * One proxy entry: its number, a description, and the conf_remote that holds the local port,
 * entry, remote address, port and HTTP flag, filled in by fileConfigure and socketProxy.
 */
package framework;

/**
 * 端口代理：本地端口 -> 远程主机
 */
public class conf_proxy {
    private int id = 0;
    private String description = null;
    private conf_remote remote = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public conf_remote getRemote() {
        return remote;
    }

    public void setRemote(conf_remote remote) {
        this.remote = remote;
    }
}
