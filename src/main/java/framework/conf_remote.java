/*
 * Holds a remote host's entry id, ports, an HTTP flag and at most one IPv4 and one IPv6 address,
 * and chooses which address to use. Addresses come from setAddress, either given directly or found
 * by resolving a name. getAddress picks one of them, preferring IPv4 unless IPv6 is asked for and
 * present. getLocalIPV6Address scans this machine's interfaces instead and does not touch the
 * stored addresses.
 */
package framework;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 远程主机信息
 */
public class conf_remote{
	private long idEntry = 0L;
	private InetAddress addressv4 = null;
    private InetAddress addressv6 = null;
	private int port = 0;
    private int localPort = 0;
    private boolean isHttp = false;

    public boolean isHttp() {
        return isHttp;
    }

    public void setHttp(boolean http) {
        isHttp = http;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

	public InetAddress getAddress(boolean ipv6)
	{
	    InetAddress ret = null;
	    // IPv6 is returned only when requested and present. Otherwise IPv4 is returned, falling
	    // back to IPv6 when no IPv4 is stored, so the result is null only if neither is set.
	    if ( addressv6 != null && ipv6 ){
	        ret = addressv6;
        }else{
	        if ( addressv4 != null ){
                ret = addressv4;
            }else{
                ret = addressv6;
            }
        }
		return ret;
	}

	public InetAddress getAddress() {
        InetAddress ret = null;

        if ( addressv4 != null ){
            ret = addressv4;
        }else{
            ret = addressv6;
        }
        return ret;
	}

	public void setAddress(InetAddress address)
    {
        // A null argument is ignored, and setting one family leaves the other family's stored
        // address in place.
        if ( address != null ){
            if ( address instanceof Inet6Address ){
                addressv6 = address;
            }else{
                addressv4 = address;
            }
        }
	}

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public long getIdEntry() {
		return idEntry;
	}
	public void setIdEntry(long idEntry) {
		this.idEntry = idEntry;
	}

	public boolean setAddress(String address)
    {
        InetAddress addressv4 = null;
        InetAddress addressv6 = null;

		try
        {
            // A null name means this machine's own host name. An empty name resolves nothing, so
            // both addresses are cleared and false is returned.
            address = address == null ? InetAddress.getLocalHost().getHostName() : address;

            if ( address.length() > 0 )
            {
                InetAddress[] addresses = InetAddress.getAllByName(address);
                for ( InetAddress addr : addresses )
                {
                    // Only the first usable address of each family is kept. IPv6 also excludes
                    // link-local and site-local addresses, while IPv4 excludes only loopback.
                    if ( addr instanceof Inet6Address )
                    {
                        if ( addressv6 == null
                                && !addr.isLoopbackAddress()
                                && !addr.isLinkLocalAddress()
                                && !addr.isSiteLocalAddress() )
                            addressv6 = addr;
                    }else{
                        if ( addressv4 == null
                                && !addr.isLoopbackAddress() )
                            addressv4 = addr;
                    }
                }
            }

            // Unlike the single-address setter, this replaces both families and clears any family
            // the name did not resolve to.
            this.addressv4 = addressv4 ;
            this.addressv6 = addressv6 ;

            return addressv4 != null || addressv6 != null;

		} catch (UnknownHostException e){
			// unresolved host: both addresses are cleared below
		}
        this.addressv4 = addressv4 ;
        this.addressv6 = addressv6 ;
        return addressv4 != null || addressv6 != null;
    }

    public InetAddress getLocalIPV6Address(){
	    return getLocalAddress(true);
    }

    private InetAddress getLocalAddress(boolean ipv6)
    {
        try
        {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();

            while ( nifs.hasMoreElements() )
            {
                Enumeration<InetAddress> addresses = nifs.nextElement().getInetAddresses();
                while ( addresses.hasMoreElements() )
                {
                    InetAddress addr = addresses.nextElement();

                    // Returns the first address of the requested family that is not loopback,
                    // link-local or site-local, in interface enumeration order. The result is null
                    // if there is none or if listing the interfaces fails.
                    if (addr instanceof Inet6Address == ipv6
                        && !addr.isLoopbackAddress()
                        && !addr.isLinkLocalAddress()
                        && !addr.isSiteLocalAddress() )
                    {
                        return addr ;
                    }
                }
            }
        }catch ( SocketException  e )
        {

        }
        return null ;
    }
}
