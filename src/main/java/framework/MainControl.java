/*
 * Acts as the application's event handler for a server framework, reached through IServerControl
 * and called back through IServerEvents. onServerInit configures the server, registers transfer
 * protocols and console commands, loads proxy configurations and adds one listener pin per proxy.
 * onTimer then logs in to the control server, asks for service entries and keeps trying to open
 * P2P and tunnel links to them, while onMessage feeds the replies back into the link-status map
 * m_services_tunnel. onRouter reads that status to route each incoming connection to a local
 * service, the control server, a P2P link or a tunnel. onSetControler must be called before
 * onServerInit, and the maps are mostly read and written inside synchronized methods.
 */
package framework;

import android.util.Log;

import com.framework.core.callback.base.IServerControl;
import com.framework.core.callback.base.IServerEvents;
import com.framework.core.caller.ByteUtil;
import com.framework.core.caller.conf_changepwd;
import com.framework.core.caller.conf_changepwd_result;
import com.framework.core.caller.conf_connection_response;
import com.framework.core.caller.conf_login_response;
import com.framework.core.caller.conf_netstat;
import com.framework.core.caller.conf_pin;
import com.framework.core.caller.conf_pointstat;
import com.framework.core.caller.conf_server;
import com.framework.core.caller.conf_service_entry;
import com.framework.core.caller.conf_user_register;
import com.framework.core.caller.conf_user_register_response;
import com.framework.core.caller.infoNotify;
import com.framework.core.caller.info_connection_request;
import com.framework.core.caller.info_endpoint;
import com.framework.core.caller.info_login_request;
import com.framework.core.caller.info_point_route;
import com.framework.core.caller.info_status_report;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to manage the server app.
 */
public class MainControl implements IServerEvents {

	/**
	 * Protocol type that onRouter writes into the route for connections bound to the local HTTP
	 * service.
	 */
	final int PROTO_TYPE_HTTP = 0x402;// HTTP-server
	final int PROXY_HTTP = 12;// HTTP-proxy
	/**
	 * Router codes compared with infoCommonRouter.getCode() in onRouter; a match sends the
	 * connection to a local service instead of a proxy or tunnel.
	 */
	final int PROXY_HTTP_LOCAL = 13; // if proxy is server's local-service pin.
	
	final int PROTO_TYPE_CACHE = 0x7EA;// CACHE-server
	final int PROXY_CACHE = 22;// CACHE-proxy
	final int CACHE_LOCAL = 23; // if proxy is server's local-service pin.

	/**
	 * Service ids set as the server key by onRouter and matched again by onService when it builds
	 * the reply.
	 */
	final int SERVICE_HTTP = 1024;
	final int SERVICE_CACHE = 1025;

	/**
	 * Serial numbers of the two control-server connections; onGetEndpointInfo resolves both to
	 * m_proxy_server, and isServiceEntryKey excludes them from entry keys.
	 */
	final int NODE_SERVERID = 10086;
	final int CONN_SERVERID = 20048;
	
	final int PROXY_SERVICE = 98123;

	/**
	 * Command ids that registerCommands binds to console command names and that onCommand
	 * dispatches on.
	 */
	final int MN_COMMAND_VMINFO = 3001;
	final int MN_COMMAND_VMTHREADS = 3002;
	final int MN_COMMAND_HELP = 3003;
	final int MN_COMMAND_PROXY = 3004;
	final int MN_COMMAND_DEBUG = 3005;
	final int MN_COMMAND_STATUS = 3006; // server's status

	/**
	 * Login command code that login_service sends to NODE_SERVERID; the reply arrives as control
	 * 8198 in onMessage.
	 */
	final int NC_LOGININ = 8197;

	/**
	 * Floor for proxy ids handed out by get_next_id.
	 */
	final int MIN_IDVALUE = 2000;

	/**
	 * Sent by p2p_connect to start a P2P link; onMessage handles both this code from the peer and
	 * its response code.
	 */
	final int CMD_P2PLINK = 0x7001;
	final int CMD_P2PLINK_RSP = 0x7002;

	/**
	 * doLinkTunnel picks the SSL or plain link code from the tunnel response, and onMessage
	 * handles both codes the same way apart from the SSL flag.
	 */
	final int CMD_TUNNEL_LINK = 0x7101;
	final int CMD_TUNNEL_LINK_RSP = 0x7102;
	final int CMD_TUNNEL_SSLLINK = 0x7103;
	final int CMD_TUNNEL_SSLLINK_RSP = 0x7104;
	
	/**
	 * Transfer protocol ids that onServerInit registers together with their protocol class names.
	 */
	public static final char HTTP_PROTO = 0x0a;
	public static final char CACHE_PROTO = 0x15;

	/**
	 * Every pin, command, timer and message goes through this object, so it must be set by
	 * onSetControler or setServer before onServerInit runs.
	 */
	private IServerControl server;
	
	/**
	 * If either the path or the file name is still null when onServerInit runs, proxies are loaded
	 * through socketProxy from config_file instead.
	 */
	private File m_path_file = null;
	private String m_conf_filename;
	
	/**
	 * Local IPv6 address, read from m_proxy_server at init and again on each login response; when
	 * non-null it enables IPv6 P2P requests and an IPv6 connection to the node server.
	 */
	private InetAddress m_localIPV6 = null;

	/**
	 * In console mode onServerInit prompts on stdin for credentials when no user name has been set
	 * yet.
	 */
	private boolean IS_CONSOLE_MODE = false;
	/**
	 * Set once credentials exist; until then timer messages skip onTimer and just hand serialNO
	 * back.
	 */
	private boolean m_login_ready = false;

	private String config_file = "conf-proxy.xml";
	/**
	 * Highest proxy id seen so far; addProxyPin raises it and get_next_id increments it.
	 */
	private int max_proxy_id = MIN_IDVALUE;

	/**
	 * Proxy id to remote endpoint, filled only after a pin is added; onGetEndpointInfo,
	 * get_tunnel_key, removeProxy and getProxys read it.
	 */
	private Map<Long, conf_remote> mpRemote = new HashMap<Long, conf_remote>();
	private Vector<conf_proxy> m_vproxy = null;

	/**
	 * Entry keys whose proxies were already initialized; only the presence of a key is checked in
	 * this class.
	 */
	private Map<Long, AtomicInteger> m_exists_entry = new HashMap<Long, AtomicInteger>();
	/**
	 * Local ports reserved for proxies: 0 when recorded from the loaded configuration, 1 once
	 * addProxyPin fixes them.
	 */
	private Map<Integer, AtomicInteger> m_exists_proxy = new HashMap<Integer, AtomicInteger>();

	/**
	 * Address and port of the control server used for both NODE_SERVERID and CONN_SERVERID.
	 */
	private conf_remote m_proxy_server = new conf_remote();

	private boolean m_isDefaultOutputPinExists = false;
	/**
	 * Stays true until a login response carries a nonzero result key, and becomes true again when
	 * the NODE_SERVERID connection breaks.
	 */
	private boolean m_bneed_conn_login = true;
	/**
	 * Flipped on every timer tick while logged out, so the login request goes out on every other
	 * tick, about every 20 s with the 10 s timer.
	 */
	private boolean m_reconn_login  = true;

	private INotify m_notify = null;

	/**
	 * Volatile because waitReady polls it from another thread; onAfterServerStart sets it.
	 */
	private volatile boolean m_bready = false;
	/**
	 * Peak used memory in MB, kept across vm_memory calls.
	 */
	private long m_maxmem_used = 0L;
	/**
	 * Session id from the last successful login; changePassword mixes it into the seri key.
	 */
	private long m_token_id = 0L;
	private boolean m_bcheckAddress = true;
	/**
	 * New password hash held by changePassword until the change-password result (8231) arrives and
	 * commits it.
	 */
	private String m_newPasswd = null;
	
	private fileConfigure m_fileConfig = new fileConfigure();

	/**
	 * Last nonempty local address reported; a change from one nonempty value to another resets
	 * every tunnel status.
	 */
	private String m_current_ip = "";

	/**
	 * Connection request reused for every P2P query: key and serino come from the login response,
	 * and userAudit is overwritten per call.
	 */
	private info_connection_request m_login_conn = new info_connection_request();

	/**
	 * Singleton assigned in onServerInit; getControl spins until it is set.
	 */
	public static MainControl mself;

	public void setNotify(INotify notify) {
		m_notify = notify;
	}

	public void setConsoleMode(boolean bconsole) {
		IS_CONSOLE_MODE = bconsole;
	}
	
	/**
	 * An empty addr only sets m_bcheckAddress to true. A new nonempty addr replaces m_current_ip
	 * and calls resetStatus on every link, unless the previous value was empty: "" to A records A
	 * without a reset, and A to B resets all links.
	 */
	public void localAddressChanged(String addr){
		if(!(m_bcheckAddress = ("".equalsIgnoreCase(addr)))){
			if(!m_current_ip.equalsIgnoreCase(addr)){
				if(!"".equalsIgnoreCase(m_current_ip)){
					resetTunnelStatus();
				}
				m_current_ip = addr;
			}
		}
	}
	
	public InetAddress getLocalIPv6Address(){
		return m_localIPV6;
	}

	private synchronized void resetTunnelStatus() {
		for(Map.Entry<Long, infoTunnelStatus> item : m_services_tunnel.entrySet()){
			item.getValue().resetStatus();
		}
	}

	/**
	 * Seed mixes wall-clock and nanosecond time; getRequestSerino draws session numbers from it.
	 */
	private Random m_random = new Random(System.currentTimeMillis() << 32 | System.nanoTime());

	/**
	 * flags holds the active bits of the status found; bKeyExists turns false when the status was
	 * found only under the complemented tunnel key.
	 */
	public class flagResult {
		public int flags = 0;
		public boolean bKeyExists = true;
	}

	/**
	 * Looks up userAudit first and then getTunnelKey(userAudit); flags is 0 when neither key has a
	 * status.
	 */
	public synchronized flagResult get_tunnel_status(long userAudit) {
		flagResult result = new flagResult();

		infoTunnelStatus status = m_services_tunnel.get(userAudit);
		if(null == status){
			status = m_services_tunnel.get(getTunnelKey(userAudit));
			result.bKeyExists = false;
		}

		result.flags = (null != status ? status.getActiveStatus() : 0);
		return result;
	}

	public conf_service_entry getServicesEntry(long key) {
		return m_proxy_services.get(key);
	}

	/**
	 * Builds a snapshot copy under the lock, so callers can iterate it while entries are being
	 * added.
	 */
	public synchronized Vector<conf_service_entry> getServicesEntry() {
		Vector<conf_service_entry> vlist = new Vector<conf_service_entry>();

		Iterator<Map.Entry<Long, conf_service_entry>> iter = m_proxy_services
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, conf_service_entry> entry = iter.next();
			vlist.add(entry.getValue());
		}

		return vlist;
	}
	
	/**
	 * Marks an entry available the first time a P2P message names it; unknown keys are ignored.
	 */
	public synchronized void setEntryAvalabled(long entryKey){
		conf_service_entry service = m_proxy_services.get(entryKey); 
		if(null != service && !service.isAvalabe()){
			service.setAvalabe(true);
		}		
	}
	
	public void setConfigFile(File path, String filename) {
		m_path_file = path;
		m_conf_filename = filename;
	}
	
	/**
	 * When no status exists under userAudit but a service entry exists under the complemented key,
	 * the status under that complemented key is created or updated with setActiveStatus(false,
	 * flag) and the SSL flag, and the method returns true. Otherwise it needs a status under
	 * userAudit and calls setActiveStatus(true, flag). It returns false when that status is
	 * missing, or when flag is true and the status is already active, which refuses a second link
	 * report for the same key.
	 */
	public synchronized boolean set_tunnel_connection(long userAudit,
			boolean flag, boolean bssl) {

		infoTunnelStatus status = m_services_tunnel.get(userAudit);
		if (null == status
				&& m_proxy_services.get(getTunnelKey(userAudit)) != null) {
			status = m_services_tunnel.get(getTunnelKey(userAudit));
			if (null == status) {
				m_services_tunnel.put(getTunnelKey(userAudit), ((new infoTunnelStatus()).setActiveStatus(false, flag))
				.setSSL(false, bssl));
			} else {
				(status.setActiveStatus(false, flag)).setSSL(false, bssl);
			}
			return true;
		}

		if(null == status || (flag && status.isActiveStatus(true))){
			return false;
		}
		status.setActiveStatus(true, flag);
		
		return true;
	}

	/**
	 * Logged in once a login response carried a nonzero result key.
	 */
	public boolean isLoginStatus() {
		return !m_bneed_conn_login;
	}

	/**
	 * Link status per key: isNeedLinkP2p stores entries under the plain key, while tunnel statuses
	 * sit under getTunnelKey of the entry key.
	 */
	HashMap<Long, infoTunnelStatus> m_services_tunnel = new HashMap<Long, infoTunnelStatus>();

	/**
	 * Service entries by entry key from the query-services result; the first entry seen for a key
	 * is kept.
	 */
	HashMap<Long, conf_service_entry> m_proxy_services = new HashMap<Long, conf_service_entry>();

	private info_login_request m_current_login = new info_login_request();

	public synchronized boolean isProxyExist(int localPort) {
		return m_exists_proxy.containsKey(localPort);
	}

	/**
	 * Returns true only on the first call for an idEntry and records it, so addEntryProxy adds
	 * each entry's proxies once.
	 */
	public synchronized boolean isNeedInitialize(long idEntry) {
		if (m_exists_entry.containsKey(idEntry)) {
			return false;
		}

		m_exists_entry.put(idEntry, new AtomicInteger(1));
		return true;
	}

	/**
	 * Reserves every loaded proxy's local port; a port that is already reserved by an earlier
	 * configuration makes removeConfig run for that port.
	 */
	public synchronized void addProxyRecords() {
		conf_proxy proxy;
		if (null != m_vproxy) {
			conf_remote remote;
			Iterator<conf_proxy> iter = m_vproxy.iterator();
			while (iter.hasNext()) {
				proxy = iter.next();
				remote = proxy.getRemote();
				if(!addProxyRecords(remote.getLocalPort(), false)){
					m_fileConfig.removeConfig(remote.getLocalPort());
				}
			}
		}
	}

	/**
	 * A new port is stored with 0 and accepted. An existing port is accepted only when bfix is
	 * true, which also marks it 1. So a repeated port from the configuration file is rejected,
	 * while addProxyPin can always claim it.
	 */
	public synchronized boolean addProxyRecords(int localPort, boolean bfix) {

		AtomicInteger value = m_exists_proxy.get(localPort);
		if (null != value) {
			if(bfix){
				value.set(1);
			}else {
				return false;
			}
		} else {
			m_exists_proxy.put(localPort, new AtomicInteger(0));
		}

		return true;
	}

	/**
	 * With no status, a forced call returns true without storing anything. An unforced call stores
	 * a new status only if tryLink(true, false) succeeds, yet still returns true. An existing
	 * status decides through tryLink(true, bforce).
	 */
	public synchronized boolean isNeedLinkP2p(long userAudit, boolean bforce) {

		infoTunnelStatus status = m_services_tunnel.get(userAudit);
		if(null == status) {
			if(!bforce) {
				status = new infoTunnelStatus();
				if (status.tryLink(true, false)) {
					m_services_tunnel.put(userAudit, status);
				}
			}
			return true;
		}

		return status.tryLink(true, bforce);
	}

	/**
	 * A link is needed when neither the plain key nor the complemented key has a status; otherwise
	 * tryLink(false, false) decides.
	 */
	private synchronized boolean isNeedLinkTunnel(long userAudit) {

		infoTunnelStatus status = m_services_tunnel.get(userAudit);
		if(null == status){
			status = m_services_tunnel.get(getTunnelKey(userAudit));
		}
		return null == status || status.tryLink(false, false);
	}

	/**
	 * On the first call for entry_key, adds a pin for every loaded proxy bound to that entry; bfix
	 * is true only for nonzero entry keys, so entry 0, added at startup, does not force its ports.
	 */
	void addEntryProxy(long entry_key) {
		conf_proxy proxy;
		if (null != m_vproxy && isNeedInitialize(entry_key)) {
			Iterator<conf_proxy> iter = m_vproxy.iterator();
			while (iter.hasNext()) {
				proxy = iter.next();
				if (entry_key == proxy.getRemote().getIdEntry()) {
					addProxyPin(proxy, 0 != entry_key);
				}
			}
		}
	}

	public void onSetControler(IServerControl control) {
		server = control;
	}

	/**
	 * Polls every 100 ms and never returns if onServerInit is never called.
	 */
	public static MainControl getControl() {
		while (null == mself) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}
		return mself;
	}

	/**
	 * mself is set first so threads blocked in getControl can proceed. If serverInint fails, the
	 * method returns before any protocol, command or pin is registered. Ports are reserved by
	 * addProxyRecords before addEntryProxy(0L) adds the local proxies.
	 */
	public boolean onServerInit(conf_server sc) {

		mself = this;

		sc.setDomainID(1);
		// Random node id in the range 0 to 999999.
		sc.setNodeID(new Random().nextInt(1000000));
		sc.setRouteClazz(infoRouter.class);		
		sc.setLocalProtocol("Http");
		sc.setIsSingleServerMode(1);
		sc.setMaxThreads(8);
		
		m_localIPV6 = m_proxy_server.getLocalIPV6Address();
		
		m_proxy_server.setPort(39001);
		m_proxy_server.setAddress("proxy-server.example");
		
		sc.getLogConf().setFileName("server");
		sc.getLogConf().setLevel(3);
		sc.getLogConf().setWmode(0);

		if (!server.serverInint(sc)) {
			return false;
		}

		server.registerTransferProtocol(HTTP_PROTO,
				"framework.httpProtocol");
		server.registerTransferProtocol(CACHE_PROTO,
				"framework.cacheProtocol");

		// Prompts only when login or autologin has not already set a user name.
		if (IS_CONSOLE_MODE && null == m_current_login.getUserName()) {
			if (!inputAudit()) {
				return false;
			}
		}

		registerCommands();

		if (null != m_path_file && null != m_conf_filename) {
			m_vproxy = m_fileConfig.loadConfig(m_path_file, m_conf_filename);
		}
		// Used when no file path was set or when loading from the file yielded null.
		if (null == m_vproxy) {
			m_vproxy = new socketProxy(config_file).getConfigure();
		}

		addDefaultOutputPin();

		addProxyRecords();

		addEntryProxy(0L);

		return true;
	}
	
	/**
	 * Adds an input pin on port, keyed to serino; the optional type is 4 plus 2 for IPv6 or 1 for
	 * IPv4, so bv6 true gives 6 and false gives 5. Callers treat a return value of 0 from addPin
	 * as failure.
	 */
	private int create_dynamic_listener(boolean bv6, long serino, int port){
	
		conf_pin pin =  new conf_pin();
		
		pin.setDescription("Dynamic-Server");
		pin.setKey("dynamic_x");
		pin.setAppProtocolType(0);
		pin.setTransferProtocolType(0);
		
		pin.setListenerPort(port);
		pin.setIsInput((byte)1);
		pin.setIsBind((byte)0);
		pin.setLinkType((byte)0);
		pin.setOptionalType((byte)(4 | (bv6 ? 2 : 1)));
		pin.setOneShortKey(serino);
		pin.setSizeofRouteInfo(0);
		
		return server.addPin(pin, true);
	}

	/**
	 * Needs user name and password already stored in m_current_login.
	 */
	private boolean login_service() {
		return server.sendCommand(NODE_SERVERID, (short) NC_LOGININ, m_current_login);
	}

	/**
	 * The stored hash must equal MD5(currentPassword), and the new hash must differ from it. The
	 * seri key is MD5 of the stored hash followed by m_token_id, so a login response must have
	 * arrived first. The new hash is committed only when the 8231 result comes back.
	 */
	public boolean changePassword(String currentPassword, String newPassword) {
		if (!m_current_login.getPassWord().equals(MD5(currentPassword))) {
			return false;
		}

		conf_changepwd arg = new conf_changepwd();
		m_newPasswd = MD5(newPassword);
		if (m_current_login.getPassWord().equals(m_newPasswd)) {
			return false;
		}

		arg.setPassWord(m_newPasswd);
		arg.setUserName(m_current_login.getUserName());
		arg.setSeriKey(MD5(m_current_login.getPassWord() + m_token_id));

		return server.sendCommand(NODE_SERVERID, (short) 8230, arg);
	}
	
	/**
	 * Hashes the audit data in place before sending; the reply arrives as 8229.
	 */
	public boolean userRegister(conf_user_register arg) {
		arg.setAuditData(MD5(arg.getAuditData()));
		return server.sendCommand(NODE_SERVERID, (short) 8228, arg);
	}

	/**
	 * Stores auditword as given, without hashing, unlike login, then sends the request right away.
	 */
	public boolean autologin(String username, String auditword) {

		if (null == username || 0 == username.length() || null == auditword
				|| 0 == auditword.length()) {
			return false;
		}

		m_current_login.setUserName(username);
		m_current_login.setPassWord(auditword);
		m_login_ready = true;

		if (!login_service()) {
			System.out.println("send login request ERROR ["
					+ m_current_login.getUserName() + "]");
			return false;
		}

		return true;
	}

	/**
	 * Stores the MD5 of auditword and sends the login request; the result arrives later as 8198.
	 */
	public boolean login(String username, String auditword) {

		if (null == username || 0 == username.length() || null == auditword
				|| 0 == auditword.length()) {
			return false;
		}

		m_current_login.setUserName(username);
		m_current_login.setPassWord(MD5(auditword));
		m_login_ready = true;

		if (!login_service()) {
			System.out.println("send login request ERROR ["
					+ m_current_login.getUserName() + "]");
			return false;
		}

		return true;
	}

	/**
	 * Fills the reserved fields with the local IPv6 address and port, sends command 8224 to
	 * serino, then opens an IPv6 dynamic listener on localPort; returns true only if both steps
	 * succeed.
	 */
	private boolean send_v6_p2plink(long serino, InetAddress localAddr, infoPtoP pto, int localPort) {
		pto.setAddrReserved(localAddr);
		pto.setSerino(serino);
		pto.setGuestCount((byte)1);
		pto.setLocalBindType((byte)1);
		pto.setReservedType((byte)2);
		pto.setReservedPort(localPort);

		byte adata [] = pto.toArray();
		boolean result =  server.sendCommand(serino, (short) 8224, adata, null, true);
		return result && create_dynamic_listener(true, serino, localPort) != 0;
	}
	
	/**
	 * An IPv4 remote is still answered over IPv6 when a local IPv6 address is known and the entry
	 * reports IPv6 support. Otherwise a plain request is sent, and the listener's address family
	 * follows the remote's.
	 */
	private boolean send_p2plink(long serino, InetAddress localAddr, int localPort, InetAddress remoteAddr, int remotePort) {	
		boolean bv6 = null != remoteAddr && remoteAddr instanceof Inet6Address;

		infoPtoP pto = new infoPtoP();
		pto.setAddrLocal(localAddr);
		pto.setLocalPort(localPort);
		pto.setAddrRemote(remoteAddr);
		pto.setRemotePort(remotePort);

		conf_service_entry entry = getServicesEntry(serino);
		InetAddress localv6 = m_localIPV6;
		if (!bv6 && localv6 != null && null != entry && entry.isIpv6Support()) {
			return send_v6_p2plink(serino, localv6, pto, localPort);
		}
		
		pto.setSerino(serino);
		pto.setGuestCount((byte) 1);
		pto.setLocalBindType((byte) 1);

		byte adata[] = pto.toArray();
		boolean result = server.sendCommand(serino, (short) 8224, adata, null, true);
		return  result && (create_dynamic_listener(bv6, serino, localPort) != 0);
	}

	/**
	 * Requires a completed login. It writes userAudit into the shared m_login_conn and asks
	 * CONN_SERVERID for connection info, whose reply is 8227. A failed send clears the link status
	 * again so a later tick can retry.
	 */
	private boolean try_begin_p2p_connect(long userAudit) {

		if(m_bneed_conn_login){
			return false;
		}	

		m_login_conn.setUserAudit(userAudit);
		if (!isNeedLinkP2p(userAudit, false)) {
			return false;
		}

		if (!server.sendCommand(CONN_SERVERID, (short) 8226,
				m_login_conn)) {
			set_tunnel_connection(userAudit, false, false);
			return false;
		}

		return true;
	}

	/**
	 * When the peer is IPv4 and the peer's isLocalnet field is 1, the local address and port are
	 * the target; otherwise it is the public remote address with one port guess. The local side
	 * binds to the reserved address and port. The confirm carries the serial as both key and
	 * serino, which the receiving CMD_P2PLINK handler compares with arg.
	 */
	private boolean p2p_connect(infoPtoP pto) {
		infoConnectionConfirm cc = new infoConnectionConfirm();
		cc.setSerino(pto.getSerino());
		cc.setKey(pto.getSerino());

		info_endpoint ep = new info_endpoint();
		InetAddress peerAddr = pto.getAddrRemote();
		if(!(peerAddr instanceof Inet6Address) && (1 == pto.getIsLocalnet())){
			ep.setAddress(pto.getAddrLocal());
			ep.setPort(pto.getLocalPort());
		}else {
			ep.setAddress(peerAddr);
			ep.setPort(pto.getRemotePort());
			ep.setPortGuessCount(1);
		}
		ep.setAddressLocal(pto.getAddrReserved());
		ep.setLocalPort(pto.getReservedPort());
		ep.setLocalBindType(1);
		ep.setIsConnectBlock(0);
		ep.setMaxConnections(1);
		ep.setIsDisposable(1);

		return server.sendCommand(pto.getSerino(), (short) CMD_P2PLINK, cc.toArray(), ep, false);
	}
	
	/**
	 * Checks the plain key first and then the complemented key; false when no status exists.
	 */
	public synchronized boolean isTunnelSSL(boolean bservice, long key){
		infoTunnelStatus status = m_services_tunnel.get(key);
		if(null == status){
			status = m_services_tunnel.get(getTunnelKey(key));
		}
		return null != status && status.isSSL(bservice);
	}
	
	/**
	 * Puts the nanosecond time in the high 32 bits and ORs in a random int for a session number.
	 */
	private long getRequestSerino() {
		return (System.nanoTime() << 32) | m_random.nextInt();
	}

	/**
	 * For each service entry, bforce starts a P2P attempt, and entries that list domains also
	 * request a tunnel.
	 */
	void refreshTunnelLink(boolean bforce) {
		Iterator<Map.Entry<Long, conf_service_entry>> iter = m_proxy_services.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, conf_service_entry> entry = iter
					.next();
				
			if (bforce) {				
				try_begin_p2p_connect(entry.getKey().longValue());
			}
			
			if(entry.getValue().getDomains().size() > 0){
				ansyncQueryTunnel(entry.getKey().longValue(), true);
			}
		}
	}

	/**
	 * Returns true without sending when no tunnel is needed. The request names the complemented
	 * key and a fresh session, and goes out as 8232; the reply, 8233, reaches processTunnelResult.
	 */
	boolean ansyncQueryTunnel(long userAudit, boolean asService) {
		if(!isNeedLinkTunnel(userAudit)){
			return true;
		}
		
		infoTunnelRequest trequest = new infoTunnelRequest();			
		trequest.setSerino(getTunnelKey(userAudit));
		trequest.setSession(getRequestSerino());
		trequest.setPeer(asService);
		trequest.setHasAddress(false);
		trequest.setSSL(true);

		return server.sendCommand(userAudit, (short) 8232,
				trequest.toArray(), null, true);
	}
	
	/**
	 * The confirm's key is the response serial and its serino is the response's own serial, which
	 * the tunnel-link handler in onMessage checks against arg. SSL responses set a first package
	 * size and use CMD_TUNNEL_SSLLINK.
	 */
	private boolean doLinkTunnel(infoTunnelResponse tresponse) {
		infoConnectionConfirm cc = new infoConnectionConfirm();
		cc.setKey(tresponse.getSerino());
		cc.setSerino(tresponse.getResponseSerino());

		info_endpoint ep = new info_endpoint();
		ep.setPort(tresponse.getPort());
		if(tresponse.isIpv4()){
			ep.setAddress(tresponse.getAddress());
		}else {
			ep.setAddress(tresponse.getAddress());
		}
		
		ep.setIsDisposable(1);
		ep.setIsConnectBlock(0);
		ep.setMaxConnections(1);
		
		if(tresponse.isSSL()){
			ep.setFirstPackageSize(56);
		}
		
		System.out.println("KEY: [" + getTunnelKey(tresponse.getSerino()) 
							+ "] " + tresponse.getSerino() 
							+ "client try send CMD_TUNNEL_LINK to link : "
							+ tresponse.getAddress().getHostAddress() 
							+ ":" + tresponse.getPort() + "...");
		
		return server.sendCommand(tresponse.getSerino(),
				(short) (tresponse.isSSL() ? CMD_TUNNEL_SSLLINK : CMD_TUNNEL_LINK), cc.toArray(), ep, false);
	}

	/**
	 * Returns false when the bytes do not attach to a tunnel response.
	 */
	boolean processTunnelResult(byte[] datas) {

		infoTunnelResponse response = infoTunnelResponse.attach(datas);
		return null != response && doLinkTunnel(response);
	}
	
	/**
	 * Dispatches framework notifications by control code. It returns 1 when handled, the next
	 * timer delay for 8213, 0 to reject a link confirmation whose serial does not match arg, and
	 * the processing result for 8233.
	 */
	public long onMessage(infoNotify in, long serialNO, long arg, Object param,
			StringBuffer buffer) {

		boolean bServer = true;
		conf_connection_response responseInfo;
		conf_login_response loginInfo;
		conf_user_register_response urr;

		switch ((short) in.getControl()) {
		case 8201: { // server initialized
			onAfterServerStart(serialNO);
		}
			break;
		// A nonzero result means success: the pending hash becomes the current password, and
		// listeners are told true.
		case 8231: {// change password result.
			conf_changepwd_result cr = (conf_changepwd_result) param;
			if (cr.getResult() != 0) {
				m_current_login.setPassWord(m_newPasswd);
			}
			if (null != m_notify) {
				m_notify.onChangePassword(0 != cr.getResult());
			}
		}
			break;
		case 8211: // connection broken
			onBrokenNotify(in, serialNO);
			break;
		// A result key of 0 leaves the client logged out. Otherwise uid and result key are stored
		// on the connection request, sid becomes the token, and services are queried with 8215.
		// Listeners get true whenever a response object exists, even with result key 0.
		case 8198: { // login response
			loginInfo = (conf_login_response) param;
			m_localIPV6 = m_proxy_server.getLocalIPV6Address();
			if (null != loginInfo) {
				System.out.println("login OK sid:" + loginInfo.getSid()
						+ " uid:" + loginInfo.getUid()
						+ " NAT-ADDR< "
						+ loginInfo.getAddressLocal().getHostAddress() + ":" + loginInfo.getPortLocal()
						+ " <--> "
						+ loginInfo.getAddress().getHostAddress() + ":" + loginInfo.getPort() + " >");

				m_bneed_conn_login = (0 == loginInfo.getResultKey());
				if (!m_bneed_conn_login) {
					m_login_conn.setKey(loginInfo.getUid());
					m_login_conn.setSerino(loginInfo.getResultKey());
					m_token_id = loginInfo.getSid();
					
					in.setResultControl((short) 3, 0);
					server.sendCommand(NODE_SERVERID, (short) 8215, null);
				}
			}
			if (null != m_notify) {
				m_notify.onLogin(null != loginInfo);
			}
		}
			break;
		case 8229:// Register callback.
			urr = (conf_user_register_response)param;
			if (null != m_notify) {
				m_notify.onUserRegister(urr.getResultKey());
			}
			break;
		case 8213: // timer
			// Before credentials are ready, the timer value is echoed back unchanged; afterwards
			// onTimer returns 10000.
			return m_login_ready ? onTimer((int) serialNO) : (int) serialNO;
		case 8225: { // NC_USER_COMMAND_RSP
			infoPtoP pto = infoPtoP.attach((byte[]) param);
			if (null != pto) {
				setEntryAvalabled(pto.getSerino());
				Log.i("INFO", "P2P-Init-response<" + pto.getReservedPort() + ">:" +
						pto.getSerino() + " remote-addr< " 
						+ pto.getAddrLocal().getHostAddress() + ":" 
						+ pto.getLocalPort() 
						+ " <---> "
						+ pto.getAddrRemote().getHostAddress() + ":" 
						+ pto.getRemotePort() + " >" + " validate: " + 
						(pto.getPeerNatType() == (pto.getPeerNatType() & 0xf) ? "TRUE" 
						: "FALSE"));
				// The peer NAT type is accepted only when it fits in four bits, so 0x03 passes and
				// 0x13 fails; the warning logs the upper nibble.
				if ((pto.getPeerNatType() == (pto.getPeerNatType() & 0xf))
						&& p2p_connect(pto)) {
					break;
				}
				Log.w("WARN", "process NC_USER_COMMAND_RSP ["
						+ (pto.getPeerNatType() >> 4) + "] event ERROR!");
			}
			break;
		}
		case 8227: { // connection info response
			responseInfo = (conf_connection_response) param;
			// A P2P link is requested only when the reply has a next serial and no P2P link is
			// already active; if the request fails or is skipped, the link status is cleared.
			if (0L != responseInfo.getNextSerino()
					&& 0 == (get_tunnel_status(responseInfo.getUserAudit()).flags & infoTunnelStatus.STATUS_ACTIVE_P2P)) {
				boolean bP2P = send_p2plink(responseInfo.getUserAudit(), 
						responseInfo.getAddrLocal(), responseInfo.getLocalPort(), 
						responseInfo.getAddrRemote(), responseInfo.getRemotePort());
				if(bP2P){
					break;
				}
			}
			if (0L != responseInfo.getUserAudit()) {
				set_tunnel_connection(responseInfo.getUserAudit(), false,
						false);
			} else {
				System.out
						.println("conn-info query ERROR return zero key NOT-EXISTS.");
			}
			break;
		}
		case CMD_P2PLINK_RSP: {
			infoConnectionConfirm cc = infoConnectionConfirm.attach((byte[]) param);
			if (null != cc) {				
				setEntryAvalabled(cc.getKey());
				// Rejects, by returning 0, a confirmation whose serino and key both differ from
				// arg; otherwise a successful status update reports result control 3 with the key.
				if (arg != cc.getSerino() && arg != cc.getKey()) {
					Log.i("INFO", "P2P-linked " + 
								(bServer ? "Server" : "client") + " ERROR checked!["
								+ arg + ":" + cc.getSerino() + ":" + cc.getKey()
								+ "].");
					return 0;
				}
				if (set_tunnel_connection(cc.getKey(), true, false)) {
					Log.i("INFO",
							"P2P-linked From " + (bServer ? "Server" : "client")
									+ " [" + cc.getSerino() + ":" + cc.getKey()
									+ "].");
					in.setResultControl((short)3, cc.getKey());
				} else {
					Log.w("WARN",
							"Error P2P-linked From "
									+ (bServer ? "Server" : "client"));
				}
			}
			break;
		}
		case CMD_TUNNEL_LINK:
		case CMD_TUNNEL_SSLLINK: {
			infoConnectionConfirm cc = infoConnectionConfirm.attach((byte[]) param);
			if (null != cc) {
				if (arg != cc.getSerino() && arg != cc.getKey()) {
					return 0;
				}
				// The SSL variant also reports result control 5, and the status is stored by the
				// confirm's serino rather than its key, together with the SSL flag.
				if (CMD_TUNNEL_SSLLINK == in.getControl()) {
					in.setResultControl((short) 5, 0);
				}
				set_tunnel_connection(cc.getSerino(), true, (CMD_TUNNEL_SSLLINK == in.getControl()));
				System.out.println("++++++ TUNNEL_LINKED From Server [" + cc.getSerino() + ":" + cc.getKey() + "].");
			}
			break;
		}
		case CMD_P2PLINK: {
			// Marks this handler as the receiving side; it changes only the log text.
			bServer = false;
			infoConnectionConfirm cc = infoConnectionConfirm.attach((byte[]) param);
			if (null != cc) {
				setEntryAvalabled(cc.getKey());
				if (arg != cc.getSerino() && arg != cc.getKey()) {
					Log.i("INFO",
							"P2P-linked "
									+ (bServer ? "Server" : "client")
									+ " ERROR checked!["
									+ arg
									+ ":"
									+ cc.getSerino()
									+ ":"
									+ cc.getKey()
									+ "].");
					return 0;
				}
				if (set_tunnel_connection(cc.getKey(), true, false)) {
					Log.i("INFO",
							"P2P-linked From " + (bServer ? "Server" : "client")
									+ " [" + cc.getSerino() + ":" + cc.getKey()
									+ "].");
					in.setResultControl((short)3, cc.getKey());
				} else {
					Log.w("WARN",
							"Error P2P-linked From "
									+ (bServer ? "Server" : "client"));
				}
			}
			break;
		}
		case 8233: { // tunnel info result
			if(null != param) {
				return processTunnelResult((byte[]) param) ? 1 : 0;
			}
			break;
		}
		case 8216: { // query services result
			// New entries are stored and the P2P and tunnel refresh starts from
			// processServicesResult.
			if (!processServicesResult((conf_service_entry[]) param)) {
				System.out
						.println("Query services infot error or entry-point NOT-EXISTS.");
			}
		}
			break;
		default:
			break;
		}

		return 1;
	}

	/**
	 * Keeps the first entry per key. A nonzero key also adds the proxies bound to it. It then
	 * refreshes links for all entries, forcing a P2P attempt for each.
	 */
	public boolean processServicesResult(conf_service_entry[] services) {
		
		if (null != services) {
			for (conf_service_entry entry : services) {

				long key = entry.getEntryKey();
				String strResult = "owner:" + entry.getOwner() + "  entry_key:"
					+ key + " IPv6-Support:" + (entry.isIpv6Support() ? "TRUE" : "FALSE")
					+ "  entry_name:\""	+ entry.getEntryName() + "\"  descript:" 
					+ entry.getDescript();

				if (!m_proxy_services.containsKey(key)) {
					m_proxy_services.put(key, entry);
					if(0L != key){
						addEntryProxy(key);
					}
				}
				System.out.println(strResult);
			}
		}
		
		refreshP2pconnections(0L);

		return true;
	}
	
	private boolean validate_tunnel_key(long key) {
		return m_proxy_services.containsKey(key) || m_proxy_services.containsKey(getTunnelKey(key));
	}
	
	/**
	 * A positive key refreshes that one entry, first the tunnel if it has domains and then P2P; 0
	 * or a negative key refreshes all entries with force.
	 */
	private void refreshP2pconnections(long key) {
		if(key > 0L){
			conf_service_entry service = m_proxy_services.get(key);
			if(null != service){
				if (service.getDomains().size() > 0) {
					ansyncQueryTunnel(key, true);
				}
				
				/* Try Link P2P connection */
				try_begin_p2p_connect(key);
			}
		}else {
			refreshTunnelLink(true);
		}
	}

	/**
	 * Writes canned replies: an empty 200 response for HTTP. For the cache service, command 2
	 * returns a fixed value, 5 DELETED, 1, 3 and 4 STORED, and any other command fails.
	 */
	public boolean onService(long serviceId, Object singleReceive,
			byte[] strResult, StringBuffer buffer) {

		if (SERVICE_HTTP == serviceId) {
			buffer.append(
					"HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: keep-alive\r\n\r\n");
		} else if (SERVICE_CACHE == serviceId) {
			if (null == singleReceive) {
				return false;
			}
			infoCacheServer res = (infoCacheServer) singleReceive;
			switch (res.getCommand()) {
			case 2:
				buffer.append("VALUE " + res.getKey()
						+ " 0 9 \r\ntest_data\r\nEND\r\n");
				break;
			case 5:
				buffer.append("DELETED\r\n");
				break;			
			case 1:
				buffer.append("STORED\r\n");
				break;
			case 3:
				buffer.append("STORED\r\n");
				break;
			case 4:
				buffer.append("STORED\r\n");
				break;
			default:
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns 32 lowercase hex digits of the UTF-8 bytes' MD5. Masking after the shift handles
	 * negative bytes: 0xff is -1, -1 >> 4 is -1, and & 0xf gives 15, so 'f'. Any exception,
	 * including one from a null s, is rethrown as RuntimeException.
	 */
	public static String MD5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] btInput = s.getBytes("utf-8");

			MessageDigest mdInst = MessageDigest.getInstance("MD5");

			mdInst.update(btInput);

			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Masks before shifting so sign extension cannot leak; byte 0xA5 yields "a5".
	 */
	private static String toHex(byte[] buffer) {
	    StringBuilder sb = new StringBuilder(buffer.length * 2);

	    for (int i = 0; i < buffer.length; i++) {
	        sb.append(Character.forDigit((buffer[i] & 240) >> 4, 16));
	        sb.append(Character.forDigit((buffer[i] & 15), 16));
	    }

	    return sb.toString();
	}
	
	/**
	 * Sets the ready flag before the listener is notified and the timer is enabled, so waitReady
	 * callers are released on server start.
	 */
	private boolean onAfterServerStart(long serialNO) {
		m_bready = true;
		if (null != m_notify) {
			m_notify.onReady();
		}
		server.setTimer(true);
		return true;
	}

	/**
	 * Polls every 500 ms until the server-initialized message (8201) arrives.
	 */
	public void waitReady() {
		while (!m_bready) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * While logged out, alternate ticks resend login. Once logged in with no services known, it
	 * queries services. Otherwise it checks the local address and refreshes all links. Exceptions
	 * are printed so the timer keeps running, and the next delay is always 10000 ms.
	 */
	public int onTimer(int serialNO) {
		try {
			if(m_bneed_conn_login){
				if(m_reconn_login) {
					login_service();
					m_reconn_login = false;
				}else {
					m_reconn_login = true;
				}
			}else {				
				if(m_proxy_services.isEmpty()){
					server.sendCommand(NODE_SERVERID, (short) 8215, null);
				} else {
					if(null != m_notify){
						localAddressChanged(m_notify.getAddress());
					}
					refreshP2pconnections(0L);
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (int) (1000L * 10);
	}

	/**
	 * Loss of the NODE_SERVERID connection forces a new login on the next tick. Any other serial
	 * is treated as a link key: its status is cleared, and result control 6 is reported on
	 * success.
	 */
	public void onBrokenNotify(infoNotify in, long serialNO) {
		if (NODE_SERVERID == serialNO) {
			System.out.println("NC_REFERRERS_BROKEN [" + serialNO + "] --TUNNEL");
			m_reconn_login = true;
			m_bneed_conn_login = true;
			return;
		}

		if (!set_tunnel_connection(serialNO, false, false)) {
			System.out.println("NC_REFERRERS_BROKEN [" + serialNO + "] ERROR");
		} else {
			in.setResultControl((short)6, serialNO);
			System.out.println("NC_REFERRERS_BROKEN [" + serialNO + "] OK");
		}
	}

	/**
	 * Re-prompts for a user name or password of 64 or more characters, accepts empty input, and
	 * returns false on end of input or a read error.
	 */
	public boolean inputAudit() {
		InputStreamReader inputReader = new InputStreamReader(System.in);
		BufferedReader bufferedreader = new BufferedReader(inputReader);
		String arg;
		while (true) {
			System.out.print("input user name:");
			try {
				arg = bufferedreader.readLine();
				if (null == arg) {
					return false;
				}
				if (arg.length() >= 64) {
					continue;
				}

				m_current_login.setUserName(arg);
				do {
					System.out.print("input " + arg + "'s password:");
					arg = bufferedreader.readLine();
					if (null == arg) {
						return false;
					}
				} while (arg.length() >= 64);

				m_current_login.setPassWord(MD5(arg));
				m_login_ready = true;
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	public boolean onRouter(byte[] data, info_point_route ifpr) {

		infoCommonRouter info;
		// Route types 3 and 2 are refused, type 1 is passed through with zero protocol types, and
		// type 0 is decided from the router code in the data. A type 0 route whose data cannot be
		// attached still returns true.
		switch (ifpr.getOption().getType_route()) {
		case 3:
			System.out.println("ERROR route by REQUIRE_TYPE_TUNNEL_ROUTE!!!!!");
			return false;
		case 2:
			System.out.println("ERROR route by REQUIRE_TYPE_PROXY_ROUTE!!!!!");
			return false;
		case 1:
			ifpr.setTransfer_protocol_type(0);
			ifpr.setApp_protocol_type(0);
			ifpr.getResult().setEndpoint_type(0);
			ifpr.getResult().setType(0);
			break;
		case 0:
			info = new infoCommonRouter();
			if (info.attach(data)) {
				ifpr.getResult().setType(0);
				ifpr.getResult().setEndpoint_type(0);
				ifpr.setServer_key_or_ID(info.getCode());
				// Codes for local HTTP or cache go to the local services with endpoint type 2. Any
				// other code is an entry key if validate_tunnel_key finds it, or else a proxy id
				// mapped to its entry through mpRemote.
				switch ((int) info.getCode()) {
				case PROXY_HTTP_LOCAL:
					ifpr.setApp_protocol_type(PROTO_TYPE_HTTP);
					ifpr.setTransfer_protocol_type(PROTO_TYPE_HTTP);
					ifpr.getResult().setEndpoint_type(2);
					ifpr.setServer_key_or_ID(SERVICE_HTTP);
					break;
				case CACHE_LOCAL:
					ifpr.setApp_protocol_type(PROTO_TYPE_CACHE);
					ifpr.setTransfer_protocol_type(PROTO_TYPE_CACHE);
					ifpr.getResult().setEndpoint_type(2);
					ifpr.setServer_key_or_ID(SERVICE_CACHE);
					break;
				default:
					if (validate_tunnel_key(info.getCode())) {
						ifpr.getSwitcher().setSwitchKey(info.getCode());
					} else if (!ifpr.getSwitcher().setSwitchKey(get_tunnel_key(info.getCode()))) {
						break;
					}
					// Example: proxy 2001 bound to entry 77. With P2P active under 77, the server
					// key is 77. With only a tunnel, the status is found under ~77, bKeyExists is
					// false, and the key becomes ~77, which is -78. With no active link, the route
					// goes through NODE_SERVERID.
					flagResult result = get_tunnel_status(ifpr.getSwitcher().getSwitchKey());
					// any link of the entry is active
					boolean bready = (result.flags & (infoTunnelStatus.STATUS_ACTIVE_P2P | infoTunnelStatus.STATUS_ACTIVE_TUNNEL)) != 0;
					// Logged out with no active link means no path exists, so the connection is
					// refused.
					if((m_bneed_conn_login && !(bready))) {
						System.out.println("[ERROR] need connected!");
						return false;
					}
					// A switch key of 0 is a local proxy without an entry, so the plain route
					// stays.
					if(0L == ifpr.getSwitcher().getSwitchKey()){
						break;
					}
					ifpr.getResult().setType(3);
					if(!bready) {
						ifpr.setServer_key_or_ID(NODE_SERVERID);
					}else{
						if(((result.flags & infoTunnelStatus.STATUS_ACTIVE_P2P) == 0) || !result.bKeyExists){
							ifpr.getSwitcher().setSwitchKey(getTunnelKey(ifpr.getSwitcher().getSwitchKey()));
						}
						ifpr.setServer_key_or_ID(ifpr.getSwitcher().getSwitchKey());
					}
					ifpr.getSwitcher().setStatus((short) 1);
					break;
				}				
			}
			return true;
		default:
			System.out.println("ERROR route by type: " + ifpr.getOption().getType_route()
					+ "!!!!!");
			return false;
		}

		return true;
	}

	/**
	 * Maps a proxy id to its entry id; returns 0 for unknown ids and for local proxies.
	 */
	private long get_tunnel_key(long userAudit) {
		conf_remote remote = mpRemote.get(userAudit);
		return remote == null ? 0L : remote.getIdEntry();
	}

	public boolean onBeforeServerStart() {
		return true;
	}
	
	/**
	 * The flag is set before addPin, so a failed add is not retried later.
	 */
	private boolean addDefaultOutputPin() {
		if (m_isDefaultOutputPinExists) {
			return true;
		}

		m_isDefaultOutputPinExists = true;

		conf_pin pin = new conf_pin();

		pin.setDescription("stub-proxy");
		pin.setKey("proxyOutPin");
		pin.setIsInput((byte) 0);
		pin.setIsBind((byte) 0);
		pin.setIsResPrivated((byte) 0);
		pin.setMaxConnections(10000);
		pin.setAppProtocolType(0);
		pin.setTransferProtocolType(0);

		return 0 != server.addPin(pin, false);
	}
	
	/**
	 * Forces the port reservation, then adds the pin with optional type 1; the proxy is written to
	 * the file configuration only when both steps succeed.
	 */
	public boolean addProxyPin(conf_proxy proxy, boolean bfix) {
		if(addProxyRecords(proxy.getRemote().getLocalPort(), true) 
				&& addProxyPin(proxy, bfix, (byte) 1)){
			m_fileConfig.appendConfig(proxy.getRemote().getLocalPort(), proxy);
			return true;
		}
		return false;
	}

	/**
	 * The pin listens on the proxy's local port and carries an infoRouter holding the remote
	 * address, port, HTTP flag and proxy id as its code, which onRouter later reads back.
	 * max_proxy_id is raised before addPin, so an id is not reissued even if the add fails, while
	 * mpRemote is updated only on success.
	 */
	public synchronized boolean addProxyPin(conf_proxy proxy, boolean bfix,
			byte optionalType) {
		conf_pin pin = new conf_pin();
		infoRouter router = new infoRouter();

		pin.setIsResPrivated((byte) 0);
		pin.setMaxWorks(0);		
		pin.setDescription("proxy-server");
		pin.setKey("proxy_x");
		pin.setListenerPort(proxy.getRemote().getLocalPort());
		pin.setIsInput((byte) 1);
		pin.setIsBind((byte) 1);
		pin.setAppProtocolType(0);
		pin.setTransferProtocolType(0);
		pin.setLinkType((byte) 2);
		pin.setOptionalType(optionalType);
		pin.setSizeofRouteInfo(router.maxSerializeLength());

		if (max_proxy_id < proxy.getId()) {
			max_proxy_id = proxy.getId();
		}
		router.setIp(ByteUtil.bytesToInt(proxy.getRemote().getAddress().getAddress()));
		router.setPort(proxy.getRemote().getPort());
		router.setHttp(proxy.getRemote().isHttp());
		router.setCode(proxy.getId());
		pin.setRouter(router);
		
		if (0 == server.addPin(pin, bfix)) {
			return false;
		}

		mpRemote.put(new Long(proxy.getId()), proxy.getRemote());

		System.out.print("Add new Proxy entry(" + router.getCode() + ","
				                             + proxy.getRemote().getIdEntry() + ") "
				                             + "[:"	+ proxy.getRemote().getLocalPort() + " -->"
				                             + proxy.getRemote().getAddress()
				                             .getHostAddress() + ":"
				                             + router.getPort() + "]");

		return true;
	}

	/**
	 * Resolves the proxy id to its local port and removes by port; false for unknown ids.
	 */
	public synchronized boolean delProxy(long proxy_id) {
		conf_remote remote = mpRemote.get(proxy_id);
		return null != remote && removeProxy(remote.getLocalPort());
	}

	/**
	 * Removes the first proxy on localPort; if the framework fails to remove the pin, the maps and
	 * file configuration are left unchanged.
	 */
	public synchronized boolean removeProxy(int localPort) {
		if (localPort <= 0) {
			return false;
		}

		Iterator<Map.Entry<Long, conf_remote>> iter = mpRemote.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, conf_remote> entry = iter.next();

			conf_remote remote = entry.getValue();
			if (remote.getLocalPort() == localPort) {
				if (!server.removePin("" + localPort)) {
					return false;
				}
				mpRemote.remove(entry.getKey());
				m_fileConfig.removeConfig(localPort);
				return true;
			}
		}

		return false;
	}

	/**
	 * Increments and clamps to MIN_IDVALUE: max 5 gives 2000, and max 2003 gives 2004.
	 */
	public synchronized int get_next_id() {
		max_proxy_id++;
		if (max_proxy_id < MIN_IDVALUE) {
			max_proxy_id = MIN_IDVALUE;
		}
		return max_proxy_id;
	}

	/**
	 * Returns the map itself, so callers see later changes.
	 */
	public Map<Long, conf_remote> getServices() {
		return mpRemote;
	}

	/**
	 * One line per proxy, "id  localPort => host:port", with " [tunnel]" when the proxy is bound
	 * to an entry.
	 */
	public String getProxys() {
		conf_remote remote;
		StringBuffer proxyInfo = new StringBuffer();
		Iterator<Map.Entry<Long, conf_remote>> iter = mpRemote.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, conf_remote> entry = iter.next();

			remote = entry.getValue();
			if (null == remote) {
				continue;
			}
			proxyInfo.append(entry.getKey()
					+ "  "
					+ remote.getLocalPort()
					+ " => "
					+ remote.getAddress().getHostAddress()
					+ ":"
					+ remote.getPort()
					+ ((0L == remote.getIdEntry()) ? ""
							: "  [tunnel]"
							) + "\r\n");
		}

		return proxyInfo.toString();
	}

	public long onGetPointProtocol(long clientKey) {
		return 0L;
	}
	
	public boolean onProtocolTranslate(int event, byte[] data, int nsize,
            StringBuffer buffer) {
		return false;
	}
	
	/**
	 * Both control serials fail when the port is 0, and an unresolved address is resolved again
	 * through setAddress. IPv6 is used only for the node server when a local IPv6 address is
	 * known. The node server gets one connection; the connection server is forced to the IPv4
	 * address, with five short connections and an IPv4-only flag taken from the final address. Any
	 * other serial is a proxy id served from mpRemote with 256 connections.
	 */
	public boolean onGetEndpointInfo(long serialNO,
			info_endpoint endpoint) {

		if (NODE_SERVERID == serialNO || CONN_SERVERID == serialNO) {
			if(m_proxy_server.getPort() == 0){
				return false;
			}
			boolean bIpv6 = (NODE_SERVERID == serialNO && null != m_localIPV6);
			if(null == m_proxy_server.getAddress(bIpv6) && !m_proxy_server.setAddress("proxy-server.example")){
				return false;
			}
			endpoint.setAddress(m_proxy_server.getAddress(bIpv6));
			endpoint.setPort(m_proxy_server.getPort());
			endpoint.setSslVer("TLS");
			
			if (NODE_SERVERID == serialNO) {
				endpoint.setMaxConnections(1);
			}else {
				endpoint.setAddress(m_proxy_server.getAddress(false));
				endpoint.setMaxConnections(5);
				endpoint.setIsShortConnect(1);
				endpoint.setIsIpv4Only(endpoint.getAddress() instanceof Inet6Address ? 0 : 1);
			}
			return true;
		}

		conf_remote remote = mpRemote.get(serialNO);
		if (null == remote) {
			return false;
		}
		endpoint.setAddress(remote.getAddress());
		endpoint.setPort(remote.getPort());
		endpoint.setMaxConnections(256);

		return true;
	}
	
	public IServerControl getServer() {
		return server;
	}

	/**
	 * A SocketException ends the scan and returns whatever was collected so far.
	 */
	public Collection<InetAddress> getAllHostAddress() {

		Collection<InetAddress> collection = new ArrayList<InetAddress>();

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					collection.add(enumIpAddr.nextElement());
				}
			}
		} catch (SocketException ex) {
		}

		return collection;
	}

	public void setServer(IServerControl server) {
		this.server = server;
	}

	public boolean onServerStop() {
		return true;
	}

	public String vm_threads() {
		String sb = "";
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			sb += "Thread: " + thread.getName() + " [" + thread.getState() + "]\r\n";
			for (StackTraceElement frame : entry.getValue()) {
				sb += "\tat " + frame + "\r\n";
			}
		}
		return sb;
	}

	/**
	 * Lists non-loopback IPv4 addresses; an UnknownHostException skips the host name and addresses
	 * alike. Values are truncated to whole MB, so 1.5 MB shows as 1MB.
	 */
	public String vm_information() {
		String status = "";

		Runtime rt = Runtime.getRuntime();
		long vmTotal = rt.totalMemory();
		long vmfree = rt.freeMemory();
		long vmUse = vmTotal - vmfree;

		status += "Host-Name: ";
		try {
			status += InetAddress.getLocalHost().getHostName();
			for (InetAddress address : getAllHostAddress()) {
				if (address instanceof Inet4Address) {
					if (!address.isLoopbackAddress()) {
						status += "\r\n\tIP: " + address.getHostAddress();
					}
				}
			}
		} catch (UnknownHostException ex) {
		}

		status += "\r\n";
		status += "VMTotal-Memory: " + vmTotal / 1024 / 1024 + "MB" + "\r\n";
		status += "VMUsed-Memory: " + vmUse / 1024 / 1024 + "MB" + "\r\n";
		status += "VMFree-Memory: " + vmfree / 1024 / 1024 + "MB";

		return status;
	}

	/**
	 * Returns total, free, used and peak used memory in MB; used is taken from the already
	 * truncated values.
	 */
	public long[] vm_memory() {
		long[] mem = new long[4];

		Runtime rt = Runtime.getRuntime();
		long vmTotal = rt.totalMemory();
		long vmfree = rt.freeMemory();

		mem[0] = vmTotal / 1024 / 1024;
		mem[1] = vmfree / 1024 / 1024;
		mem[2] = mem[0] - mem[1];

		if (mem[2] > m_maxmem_used) {
			m_maxmem_used = mem[2];
		}

		mem[3] = m_maxmem_used;

		return mem;
	}

	public info_status_report getStatus() {
		return this.server != null ? this.server.netStatus() : null;
	}

	/**
	 * Requires server to be set; builds one block per netstat entry and, when present, one block
	 * per point.
	 */
	public String getServerStatus() {
		info_status_report statusReport = server.netStatus();
		String sb = "";
		
		for (conf_netstat netstat : statusReport.getStatusVecotr()) {
			sb += "|  machine-ids:   \t" + netstat.getID() + "\r\n"
				+ "|    cpu-cores:   \t" + statusReport.getCpuCores() + "\r\n"
				+ "|  limit-opfds:   \t" + (statusReport.getFdLimits() <= 0 ? "Unknown" : statusReport.getFdLimits()) + "\r\n"
				+ "|  max-handles:   \t" + netstat.getMaxQueue() + "\r\n"
				+ "|  cur-handles:   \t" + netstat.getTotolCount() + "\r\n"
				+ "|  delay-count:   \t" + netstat.getDelayListens() + "\r\n"
				
				+ "|--------------------------------------------------\r\n"
				+ "|  alls-workers:   \t" + netstat.getCurrentWorkers() + "\r\n"
				+ "|  acti-workers:   \t" + netstat.getSchedulableThreads() + "\r\n"
				+ "|  dyn_checkers:   \t" + netstat.getCheckers() + "\r\n"
				+ "|  free-workers:   \t" + "normal:" + netstat.getFreeNormalThreads() 
				+ " \temerge:" + netstat.getFreeEmergeThreads() + "\r\n"
				
				+ "|--------------------------------------------------\r\n"
				+ "|  normal-waits:   \t" + "level1:" + netstat.getWaitNormalTasks() 
				+ " \tlevel2:" + netstat.getDelayTasks() + "\r\n"
				+ "|  emerge-waits:   \t" + "level1:" + netstat.getWaitEmergeTasks() 
				+ " \tlevel2:" + netstat.getEmergeDelayTasks() + "\r\n";
		}
		
		if(!statusReport.getStatusPoint().isEmpty()) {
			sb += "|=============================\r\n";
			
			for (conf_pointstat pointstat : statusReport.getStatusPoint()) {
				
				sb += "|       point-key:   \t" + pointstat.getKey() + "\r\n"
					+ "|connections(c:m):   \t" 
					+ "(" + pointstat.getCurrentConnections() + ":" + pointstat.getMaxConnections() + ")\r\n"
					+ "|  waittings(c:m):   \t" 
					+ "(" + pointstat.getCurrentWaittings() + ":" + pointstat.getMaxWaittings() + ")\r\n"
					+ "| delay-pkgs(c:m):   \t" 
					+ "(" + pointstat.getCurrentDelaySize() + ":" + pointstat.getMaxDelaySize() + ")\r\n";
				
				sb += "|   is-short-conn:   \t" + (pointstat.isShortConnection() ? "YES" : "NO") + "  \t    is-need-bind:   "
					+ (pointstat.isBindRequire() ? "YES" : "NO") + "\r\n";
				
				sb += "|  is-ansync-conn:   \t" + (pointstat.isAnsyncOperation() ? "YES" : "NO") + "  \t is-dynamic-addr:   "
					+ (pointstat.isDynamicAddress() ? "YES" : "NO") + "\r\n";
				
				sb += "|  is_connectable:   \t" + (pointstat.isConnectable() ? "YES" : "NO") + "  \t     is_activity:   "
						+ (pointstat.isActivity() ? "YES" : "NO") + "\r\n";		
				
				sb += "|=============================\r\n";
			}
		}
		return sb;
	}

	public void registerCommands() {

		server.registerCommand("vminfo", MN_COMMAND_VMINFO);
		server.registerCommand("tsinfo", MN_COMMAND_VMTHREADS);
		server.registerCommand("help", MN_COMMAND_HELP);
		server.registerCommand("proxy", MN_COMMAND_PROXY);
		server.registerCommand("status", MN_COMMAND_STATUS);

	}

	/**
	 * proxy with no params lists proxies. "-c local host remote [entry] [HTTP]" creates one, for
	 * example "proxy -c 8080 host 80 77 HTTP", with the local port limited to 1024–65535 and the
	 * remote port to 0–65535. "-d id" removes and "-l" lists. An unresolvable host returns false,
	 * and a non-numeric port throws.
	 */
	public boolean onCommand(int command, String[] params, StringBuffer buffer) {

		switch (command) {
		case MN_COMMAND_VMINFO:
			buffer.append(vm_information());
			break;
		case MN_COMMAND_VMTHREADS:
			buffer.append(vm_threads());
			break;
		case MN_COMMAND_HELP:
			buffer.append(get_help_info());
			break;
		case MN_COMMAND_PROXY: {
			if (null == params) {
				buffer.append(getProxys());
				break;
			}
			if (params[0].equalsIgnoreCase("-c")) {
				if (params.length >= 4) {
					conf_remote remote;
					conf_proxy proxy = new conf_proxy();

					int localPort = Integer.parseInt(params[1]);
					int remotePort = Integer.parseInt(params[3]);
					String hostName = params[2];
					if (localPort < 1024 || localPort > 65535 || remotePort < 0 || remotePort > 65535) {
						buffer.append("Invalidate command parameters:port[1024-65536].");
						break;// port range.
					}

					remote = new conf_remote();
					remote.setLocalPort(localPort);

					try {
						remote.setAddress(InetAddress.getByName(hostName));
					} catch (UnknownHostException ex) {
						return false;
					}
					remote.setPort(remotePort);
					
					if(params.length >= 5) {
						remote.setIdEntry(Long.parseLong(params[4]));
					}
					if(params.length >= 6) {
						remote.setHttp(params[5].equalsIgnoreCase("HTTP"));
					}

					proxy.setRemote(remote);
					proxy.setId(get_next_id());

					if (!addProxyPin(proxy, true)) {
						buffer.append("create proxy error.");
					} else {
						buffer.append("create proxy OK.");
					}
				} else {
					buffer.append("Invalidate command parameters.");
				}
			} else if (params[0].equalsIgnoreCase("-d")) {
				if (params.length == 2) {
					if (delProxy(Integer.parseInt(params[1]))) {
						buffer.append("remove proxy OK.");
					} else {
						buffer.append("remove proxy error.");
					}
				} else {
					buffer.append("Invalidate command parameters.");
				}
			} else if (params[0].equalsIgnoreCase("-l")) {
				if (params.length == 1) {
					buffer.append(getProxys());
				} else {
					buffer.append("Invalidate command parameters.");
				}
			}
				
		}
			break;
		case MN_COMMAND_STATUS:
			buffer.append(getServerStatus());
			break;
		default:
			return false;
		}

		return true;
	}
	
	private long getReservedTunnelKey(long userAudit) {
		return userAudit ^ 0x1234567L;
	}

	public String getLocalService(long peerKey) {
		return null;
	}
	
	/**
	 * Bitwise complement is its own inverse, ~~k == k, and maps 77 to -78, so tunnel keys of
	 * positive entry keys are negative.
	 */
	public long getTunnelKey(long key) {
		return ~key;
	}

	public String get_help_info() {
		StringBuffer sb = new StringBuffer();
		sb.append("command support:\r\n");
		sb.append("quit\t\tquit from current session.\r\n");
		sb.append("exit\t\tsame as quit\r\n");
		sb.append("bye\t\tsame as quit\r\n");
		sb.append("status\t\tshow the system current status.\r\n");
		sb.append("user\t\tUsage:<require administrator right>\r\n");
		sb.append("     \t\t\tOperations:\r\n");
		sb.append("     \t\t\t[-]c [user] [pwd] --create new user\r\n");
		sb.append("     \t\t\t[-]e [user] [pwd] --update user's password\r\n");
		sb.append("     \t\t\t[-]d [user]       --delete user\r\n");
		sb.append("     \t\t\t[-]l              --list all users\r\n");
		sb.append("vminfo\t\tshow VM-status\r\n");
		sb.append("tsinfo\t\tshow all threads call-stack of current process.\r\n");
		return sb.toString();
	}

	/**
	 * Any key other than the two control-server serials counts as a service entry key.
	 */
	public boolean isServiceEntryKey(long key) {
		return NODE_SERVERID != key && CONN_SERVERID != key;
	}
}
