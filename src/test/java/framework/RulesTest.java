/*
 * Unit tests, without a Robolectric runner, of the framework classes the app rests on: link retry
 * rules, tunnel flags, remote address choice, console login prompts, access point serialisation
 * and the saved proxy file. Each test builds its objects fresh. consoleLoginInput swaps System.in
 * and System.out and restores them in finally, and savedProxiesRoundTrip writes into a
 * TemporaryFolder that is removed after the test.
 */
package framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.framework.core.caller.conf_service;
import com.framework.core.caller.conf_service_entry;
import com.framework.core.caller.info_services_entry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Vector;

/** The rules the app rests on: link tries, tunnel state, address choice, entries and saved proxies. */
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linkTriesAndDeadlines() {
        infoLinkStatus link = new infoLinkStatus();
        assertTrue(link.tryLinkOper(false));
        assertFalse("the next unforced probe waits for the deadline", link.tryLinkOper(false));
        assertTrue("a forced check passes within the window", link.tryLinkOper(true));
        assertFalse("outside the window a never active link is not probed", link.tryLinkOper(0, true));

        link.setActive(true);
        assertTrue(link.isActive());
        // An active link refuses even a forced probe.
        assertFalse(link.tryLinkOper(true));
        link.setActive(false);
        assertTrue("a link that was active may always retry", link.tryLinkOper(0, true));

        link.resetStatus();
        // resetStatus forgets that the link was once active, so the retry allowed above no longer
        // applies.
        assertFalse(link.tryLinkOper(0, true));

        infoTunnelStatus tunnel = new infoTunnelStatus();
        assertTrue(tunnel.tryLink(true, false));
        assertTrue("each link keeps its own deadline", tunnel.tryLink(false, false));
        tunnel.setActiveStatus(false, true).setSSL(false, true);
        // One active link gives STATUS_ACTIVE_TUNNEL, and both links give 3; SSL is set per link.
        assertEquals(infoTunnelStatus.STATUS_ACTIVE_TUNNEL, tunnel.getActiveStatus());
        tunnel.setActiveStatus(true, true);
        assertEquals(3, tunnel.getActiveStatus());
        assertTrue(tunnel.isSSL(false));
        assertFalse(tunnel.isSSL(true));
    }

    @Test
    public void tunnelStatusOfAnEntry() {
        MainControl control = new MainControl();
        conf_service_entry entry = new conf_service_entry();
        entry.setEntryKey(5L);
        // Registers entry 5; getTunnelKey then gives the separate key used for the entry's second
        // link.
        control.processServicesResult(new conf_service_entry[] { entry });
        long tunnelKey = control.getTunnelKey(5L);

        // Setting a link fails until isNeedLinkP2p has recorded a try for it.
        assertFalse("no link was tried", control.set_tunnel_connection(5L, true, false));
        assertTrue(control.isNeedLinkP2p(5L, false));
        assertTrue(control.set_tunnel_connection(5L, true, false));
        assertFalse("already linked", control.set_tunnel_connection(5L, true, false));
        assertEquals(1, control.get_tunnel_status(5L).flags);
        assertTrue(control.get_tunnel_status(5L).bKeyExists);

        // The second link is set through the tunnel key with SSL, which makes the flags 3. Queried
        // by the tunnel key, the result has bKeyExists false.
        assertTrue(control.set_tunnel_connection(tunnelKey, true, true));
        MainControl.flagResult result = control.get_tunnel_status(tunnelKey);
        assertEquals(3, result.flags);
        assertFalse(result.bKeyExists);
        assertTrue(control.isTunnelSSL(false, 5L));

        assertTrue(control.set_tunnel_connection(5L, false, false));
        // Dropping the first link leaves only the second, so the flags become 2.
        assertEquals(2, control.get_tunnel_status(5L).flags);
        assertFalse("unknown entry", control.set_tunnel_connection(6L, false, false));
    }

    @Test
    public void remoteAddressChoice() throws Exception {
        conf_remote remote = new conf_remote();
        // The addresses used here are in documentation ranges.
        assertFalse("loopback is not kept", remote.setAddress("127.0.0.1"));
        assertNull(remote.getAddress());
        InetAddress v4 = InetAddress.getByName("192.0.2.7");
        InetAddress v6 = InetAddress.getByName("2001:db8::7");
        assertTrue(remote.setAddress("192.0.2.7"));
        // When only IPv4 is known, both getters return it; after an IPv6 string is set, both
        // return the IPv6 address.
        assertEquals(v4, remote.getAddress(true));
        assertTrue(remote.setAddress("2001:db8::7"));
        assertEquals(v6, remote.getAddress(false));
        assertEquals(v6, remote.getAddress(true));
        // A null address keeps the current one, while an empty string is refused and clears it.
        remote.setAddress((InetAddress) null);
        assertEquals(v6, remote.getAddress());
        assertFalse(remote.setAddress(""));
        assertNull(remote.getAddress(true));

        remote.setAddress(v4);
        remote.setAddress(v6);
        // Set through the InetAddress setter, both addresses are kept: false picks IPv4 and true
        // picks IPv6.
        assertEquals("an IPv6 address keeps the IPv4 one", v4, remote.getAddress(false));
        assertEquals(v6, remote.getAddress(true));
    }

    @Test
    public void consoleLoginInput() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        // 64 characters is over the limit, so that input is rejected and the prompt is repeated.
        String tooLong = "x".repeat(64);
        try {
            System.setOut(new PrintStream(prompts, true));
            System.setIn(new ByteArrayInputStream((tooLong + "\nuser\n" + tooLong + "\npw\n").getBytes()));
            assertTrue(new MainControl().inputAudit());
            assertTrue("a name of 64 characters is asked again",
                    prompts.toString().startsWith("input user name:input user name:input user's password:"));
            // Two password prompts end the output, and split drops the trailing empty piece, which
            // leaves 2 pieces.
            assertEquals("so is such a password", 2, prompts.toString().split("'s password:").length);
            System.setIn(new ByteArrayInputStream("user\n".getBytes()));
            // When input ends after the name, inputAudit returns false.
            assertFalse("input ends", new MainControl().inputAudit());
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
    }

    @Test
    public void servicesEntryRoundTrip() {
        // With these arrays and no services, attach returns null.
        assertNull(info_services_entry.attach(new long[4], new String[] { "a", "b" }, null));
        info_services_entry entry = new info_services_entry();
        entry.setOwner(1L);
        entry.setEntryKey(2L);
        entry.setNodePoint(3L);
        entry.setLocal(true);
        entry.setIpv6Support(false);
        entry.setEntryName("name");
        entry.setDescript("descript");
        for (int flag = 7; flag <= 8; flag++) {
            conf_service_entry.infoDomain domain = entry.newDomain();
            domain.setUrl(flag + ".example");
            domain.setFlag(flag);
            entry.getDomains().add(domain);
        }
        conf_service service = new conf_service();
        service.setServiceName("web");
        service.setDescript("the web");
        entry.addService(service);

        Object[] array = entry.toArray();
        // The long array is owner, key, node point, local as 1, IPv6 as 0, then each domain's
        // flag; the strings and services travel in the second and third elements.
        assertArrayEquals(new long[] { 1, 2, 3, 1, 0, 7, 8 }, (long[]) array[0]);
        conf_service_entry back = info_services_entry.attach((long[]) array[0], (String[]) array[1], (Object[]) array[2]);
        assertEquals(2L, back.getEntryKey());
        assertTrue(back.isLocal());
        assertFalse(back.isIpv6Support());
        assertEquals("descript", back.getDescript());
        assertEquals(2, back.getDomains().size());
        assertEquals("8.example", back.getDomains().get(1).getUrl());
        assertEquals(8, back.getDomains().get(1).getFlag());
        assertNull(new info_services_entry().toArray()[2]);
    }

    @Test
    public void savedProxiesRoundTrip() throws Exception {
        fileConfigure config = new fileConfigure();
        // Before any save there is no file, so loadConfig returns null.
        assertNull(config.loadConfig(folder.getRoot(), ".conf_data"));
        // Entries are keyed by local port: the third append replaces proxy 2001 on port 3000 with
        // 2003, and removeConfig(3001) drops the other one.
        config.appendConfig(3000, proxy(2001, 3000, 5L, true));
        config.appendConfig(3001, proxy(2002, 3001, 0L, false));
        config.appendConfig(3000, proxy(2003, 3000, 0L, false));
        config.removeConfig(3001);

        Vector<conf_proxy> proxys = new fileConfigure().loadConfig(folder.getRoot(), ".conf_data");
        assertEquals(1, proxys.size());
        conf_proxy proxy = proxys.get(0);
        assertEquals(2003, proxy.getId());
        // A description containing a semicolon survives the round trip.
        assertEquals("a;b", proxy.getDescription());
        assertEquals(3000, proxy.getRemote().getLocalPort());
        assertEquals(InetAddress.getByName("192.0.2.1"), proxy.getRemote().getAddress());
        assertEquals(8080, proxy.getRemote().getPort());
        assertFalse(proxy.getRemote().isHttp());
        assertEquals(0L, proxy.getRemote().getIdEntry());
    }

    private static conf_proxy proxy(int id, int localPort, long entry, boolean http) throws Exception {
        conf_remote remote = new conf_remote();
        remote.setLocalPort(localPort);
        remote.setAddress(InetAddress.getByName("192.0.2.1"));
        remote.setPort(8080);
        remote.setIdEntry(entry);
        remote.setHttp(http);
        conf_proxy proxy = new conf_proxy();
        proxy.setId(id);
        proxy.setDescription("a;b");
        proxy.setRemote(remote);
        return proxy;
    }
}
