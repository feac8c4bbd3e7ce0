/*
 * Keeps the saved proxies in a map keyed by local port. The map is loaded from a
 * semicolon-separated file and the whole file is rewritten after every add or removal. loadConfig
 * must run first, since it sets the file that save writes; until then, changes stay in memory
 * only. Every public method locks the instance, so the map and the file are never changed by two
 * threads at once.
 */
package framework;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 已保存的代理：每行 "编号;本地端口;访问点;远程地址;远程端口;http;描述"
 */
public class fileConfigure {
    private File m_file = null;
    /**
     * Insertion order decides the order of lines in the saved file. A second line with the same
     * local port replaces the first entry's value but keeps its position.
     */
    private Map<Integer, conf_proxy> m_proxys = new LinkedHashMap<Integer, conf_proxy>();

    /**
     * @return the saved proxies, or null when there is no saved file
     */
    public synchronized Vector<conf_proxy> loadConfig(File dir, String name) {
        m_file = new File(dir, name);
        m_proxys.clear();
        try {
            for (String line : Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8)) {
                String[] data = line.split(";", 7);
                if (data.length < 7) {
                    continue;
                }
                conf_proxy proxy = new conf_proxy();
                conf_remote remote = new conf_remote();
                proxy.setId(Integer.parseInt(data[0]));
                remote.setLocalPort(Integer.parseInt(data[1]));
                remote.setIdEntry(Long.parseLong(data[2]));
                remote.setAddress(InetAddress.getByName(data[3]));
                remote.setPort(Integer.parseInt(data[4]));
                remote.setHttp("1".equals(data[5]));
                proxy.setDescription(data[6]);
                proxy.setRemote(remote);
                m_proxys.put(remote.getLocalPort(), proxy);
            }
        } catch (IOException | NumberFormatException e) {
            // A bad number or an unresolvable address stops the loop, but the entries read before
            // it are kept. Null is returned only when the file does not exist.
            if (!m_file.exists()) {
                return null;
            }
        }
        return new Vector<conf_proxy>(m_proxys.values());
    }

    public synchronized void appendConfig(int localPort, conf_proxy proxy) {
        m_proxys.put(localPort, proxy);
        save();
    }

    public synchronized void removeConfig(int localPort) {
        if (null != m_proxys.remove(localPort)) {
            save();
        }
    }

    private void save() {
        if (null == m_file) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (conf_proxy proxy : m_proxys.values()) {
            conf_remote remote = proxy.getRemote();
            sb.append(proxy.getId()).append(';').append(remote.getLocalPort()).append(';')
                    .append(remote.getIdEntry()).append(';').append(remote.getAddress().getHostAddress())
                    .append(';').append(remote.getPort()).append(';').append(remote.isHttp() ? 1 : 0)
                    .append(';').append(proxy.getDescription()).append('\n');
        }
        try {
            Files.write(m_file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
