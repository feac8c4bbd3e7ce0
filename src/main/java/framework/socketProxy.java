/*
 * Reads the default proxies from an XML file in the application's assets, reached through
 * ApplicationRef's context. It builds one conf_proxy and its conf_remote from the attributes of
 * each proxy element. Every element needs numeric id, localPort, port and entry attributes and a
 * resolvable host. A missing description or http attribute reads as empty, which makes http false.
 */
package framework;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 应用资源中的默认代理配置 (conf-proxy.xml)
 */
public class socketProxy {
    private String m_fileName;

    public socketProxy(String fileName) {
        m_fileName = fileName;
    }

    /**
     * @return the proxies of the file; none when it can't be read
     */
    public Vector<conf_proxy> getConfigure() {
        Vector<conf_proxy> proxys = new Vector<conf_proxy>();
        try (InputStream in = ApplicationRef.getInstance().getContext().getAssets().open(m_fileName)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("proxy");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                conf_proxy proxy = new conf_proxy();
                conf_remote remote = new conf_remote();
                proxy.setId(Integer.parseInt(item.getAttribute("id")));
                proxy.setDescription(item.getAttribute("description"));
                remote.setLocalPort(Integer.parseInt(item.getAttribute("localPort")));
                remote.setAddress(InetAddress.getByName(item.getAttribute("host")));
                remote.setPort(Integer.parseInt(item.getAttribute("port")));
                remote.setIdEntry(Long.parseLong(item.getAttribute("entry")));
                remote.setHttp("1".equals(item.getAttribute("http")));
                proxy.setRemote(remote);
                proxys.add(proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proxys;
    }
}
