/*
 * Answers commands sent to two fixed serial numbers, and to access-point keys, within the process,
 * and posts each reply through the Outbox with the control set to the command plus one. The
 * exceptions are access points, which echo 0x7101 and 0x7103 and answer a tunnel request with
 * 8233. Registered users live in a static map shared by every instance. A password change needs a
 * prior login, which sets the session id, and a key made from the MD5 of the stored password and
 * that id. Service entries are read again from the file named by the "node.entries" property on
 * every lookup, and each carries the uid of the last login.
 */
package com.framework.core.engine;
// Stands in for the node server (proxy-server.example:39001) and the access points behind it, in-process.

import com.framework.core.caller.conf_changepwd;
import com.framework.core.caller.conf_changepwd_result;
import com.framework.core.caller.conf_connection_response;
import com.framework.core.caller.conf_login_response;
import com.framework.core.caller.conf_service_entry;
import com.framework.core.caller.conf_user_register;
import com.framework.core.caller.conf_user_register_response;
import com.framework.core.caller.info_connection_request;
import com.framework.core.caller.info_login_request;
import com.framework.core.caller.info_services_entry;

import framework.MainControl;
import framework.infoTunnelRequest;
import framework.infoTunnelResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NodeServer {
    static final long NODE_SERVERID = 10086;
    static final long CONN_SERVERID = 20048;

    /** Delivers an answer to the app on the engine's worker thread. */
    interface Outbox {
        void post(int control, long serialNO, long arg, Object param);
    }

    private static class User {
        long id, sid;
        String password;
    }

    private final Outbox outbox;
    /** The node server outlives the app's engine: its users stay while the process runs. */
    private static final Map<String, User> users = new HashMap<String, User>();
    private static long nextUserId = 10001;
    private final Random random = new SecureRandom();
    private long currentUid = 0;

    public NodeServer(Outbox outbox) {
        this.outbox = outbox;
    }

    /** @return false when refused (unknown target, command or parameter): then nothing is answered */
    public synchronized boolean handle(long serialNO, short command, Object param) {
        int cmd = command & 0xffff;
        Object answer;
        if (NODE_SERVERID == serialNO && 8228 == cmd && param instanceof conf_user_register) {
            answer = register((conf_user_register) param);
        } else if (NODE_SERVERID == serialNO && 8197 == cmd && param instanceof info_login_request) {
            answer = login((info_login_request) param);
        } else if (NODE_SERVERID == serialNO && 8230 == cmd && param instanceof conf_changepwd) {
            answer = changePassword((conf_changepwd) param);
        } else if (NODE_SERVERID == serialNO && 8215 == cmd) {
            answer = loadEntries().toArray(new conf_service_entry[0]);
        } else if (CONN_SERVERID == serialNO && 8226 == cmd && param instanceof info_connection_request) {
            answer = connectionInfo((info_connection_request) param);
        } else if (NODE_SERVERID == serialNO || CONN_SERVERID == serialNO) {
            return false;
        } else {
            return accessPoint(serialNO, cmd, param);
        }
        outbox.post(cmd + 1, serialNO, 0, answer);
        return true;
    }

    private conf_user_register_response register(conf_user_register request) {
        conf_user_register_response response = new conf_user_register_response();
        String name = request.getUserName();
        if (0 != request.getAccessCode() && null != name && !name.isEmpty()
                && null != request.getAuditData() && !users.containsKey(name)) {
            User user = new User();
            user.id = nextUserId++;
            user.password = request.getAuditData();
            users.put(name, user);
            response.setResultKey(user.id);
        }
        return response;
    }

    private conf_login_response login(info_login_request request) {
        User user = null == request.getUserName() ? null : users.get(request.getUserName());
        if (null == user || !user.password.equals(request.getPassWord())) {
            return null;
        }
        user.sid = nonZero();
        currentUid = user.id;
        conf_login_response response = new conf_login_response();
        response.setSid(user.sid);
        response.setUid(user.id);
        response.setResultKey(nonZero());
        response.setAddress(InetAddress.getLoopbackAddress());
        response.setPort(39001);
        response.setAddressLocal(InetAddress.getLoopbackAddress());
        response.setPortLocal(freePort());
        return response;
    }

    private conf_changepwd_result changePassword(conf_changepwd request) {
        User user = null == request.getUserName() ? null : users.get(request.getUserName());
        conf_changepwd_result result = new conf_changepwd_result();
        if (null != user && 0 != user.sid && null != request.getPassWord()
                && MainControl.MD5(user.password + user.sid).equals(request.getSeriKey())) {
            user.password = request.getPassWord();
            result.setResult(1);
        }
        return result;
    }

    private conf_connection_response connectionInfo(info_connection_request request) {
        conf_connection_response response = new conf_connection_response();
        response.setUserAudit(request.getUserAudit());
        if (isEntry(request.getUserAudit(), false)) {
            response.setNextSerino(nonZero());
            response.setAddrLocal(InetAddress.getLoopbackAddress());
            response.setLocalPort(freePort());
            response.setAddrRemote(InetAddress.getLoopbackAddress());
            response.setRemotePort(freePort());
        }
        return response;
    }

    /** A command to an access point, sent to its key or to the complement of its key. */
    private boolean accessPoint(long key, int cmd, Object param) {
        if (!(param instanceof byte[]) || !isEntry(key, true)) {
            return false;
        }
        byte[] data = ((byte[]) param).clone();
        infoTunnelRequest request = 8232 == cmd ? infoTunnelRequest.attach(data) : null;
        if (8224 == cmd || 0x7001 == cmd) {
            outbox.post(cmd + 1, key, key, data);
        } else if (0x7101 == cmd || 0x7103 == cmd) {
            outbox.post(cmd, key, key, data);
        } else if (null != request) {
            infoTunnelResponse response = new infoTunnelResponse();
            response.setSerino(request.getSerino());
            response.setResponseSerino(request.getSerino());
            response.setAddress(InetAddress.getLoopbackAddress());
            response.setIpv4(true);
            response.setPort(freePort());
            response.setSSL(request.isSSL());
            outbox.post(8233, key, key, response.toArray());
        } else {
            return false;
        }
        return true;
    }

    synchronized boolean isEntry(long key, boolean complement) {
        for (conf_service_entry entry : loadEntries()) {
            if (entry.getEntryKey() == key || (complement && entry.getEntryKey() == ~key)) {
                return true;
            }
        }
        return false;
    }

    /** The file named by "node.entries", a line each: key;name;description;ipv6 0|1[;domain url]. */
    private List<conf_service_entry> loadEntries() {
        List<conf_service_entry> list = new ArrayList<conf_service_entry>();
        String name = System.getProperty("node.entries");
        List<String> lines;
        try {
            lines = null == name ? new ArrayList<String>() : Files.readAllLines(Paths.get(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return list;
        }
        for (String line : lines) {
            String[] fields = line.trim().split("\\s*;\\s*");
            if (line.trim().startsWith("#") || fields.length < 4) {
                continue;
            }
            long[] longs = new long[1 + fields.length];
            String[] strs = new String[fields.length - 2];
            try {
                longs[0] = currentUid;
                longs[1] = Long.parseLong(fields[0]);
                longs[4] = "1".equals(fields[3]) ? 1 : 0;
            } catch (NumberFormatException e) {
                continue;
            }
            strs[0] = fields[1];
            strs[1] = fields[2];
            for (int i = 4; i < fields.length; i++) {
                longs[1 + i] = 1;
                strs[i - 2] = fields[i];
            }
            conf_service_entry entry = info_services_entry.attach(longs, strs, null);
            if (null != entry) {
                list.add(entry);
            }
        }
        return list;
    }

    private long nonZero() {
        return (random.nextLong() >>> 2) + 1;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }
}
