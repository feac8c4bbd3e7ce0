/*
 * Address and connection options for one endpoint, exchanged through IServerControl.sendCommand
 * and IServerEvents.onGetEndpointInfo. It holds a remote and a local address-port pair, a port
 * guess count, a bind type, a connection limit, a first package size, an SSL version string and
 * several flags. The setters store values without checks, and every field starts at zero or null.
 */
package com.framework.core.caller;

import java.net.InetAddress;

/**
 * 端点地址信息
 */
public class info_endpoint {
    /**
     * address/port and addressLocal/localPort are set independently, and either address may stay
     * null.
     */
    private InetAddress address = null;
    /**
     * Ports are ints with no 0 to 65535 check.
     */
    private int port = 0;
    private InetAddress addressLocal = null;
    private int localPort = 0;
    private int portGuessCount = 0;
    private int localBindType = 0;
    /**
     * Yes-or-no options such as isConnectBlock, isDisposable, isShortConnect and isIpv4Only are
     * ints, so any int is kept, not only 0 and 1.
     */
    private int isConnectBlock = 0;
    private int maxConnections = 0;
    private int isDisposable = 0;
    /**
     * An int size with no lower bound, so a negative value is stored as given.
     */
    private int firstPackageSize = 0;
    /**
     * Held as free text; no version format is checked here.
     */
    private String sslVer = null;
    private int isShortConnect = 0;
    private int isIpv4Only = 0;

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public InetAddress getAddressLocal() {
        return addressLocal;
    }

    public void setAddressLocal(InetAddress addressLocal) {
        this.addressLocal = addressLocal;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getPortGuessCount() {
        return portGuessCount;
    }

    public void setPortGuessCount(int portGuessCount) {
        this.portGuessCount = portGuessCount;
    }

    public int getLocalBindType() {
        return localBindType;
    }

    public void setLocalBindType(int localBindType) {
        this.localBindType = localBindType;
    }

    public int getIsConnectBlock() {
        return isConnectBlock;
    }

    public void setIsConnectBlock(int isConnectBlock) {
        this.isConnectBlock = isConnectBlock;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getIsDisposable() {
        return isDisposable;
    }

    public void setIsDisposable(int isDisposable) {
        this.isDisposable = isDisposable;
    }

    public int getFirstPackageSize() {
        return firstPackageSize;
    }

    public void setFirstPackageSize(int firstPackageSize) {
        this.firstPackageSize = firstPackageSize;
    }

    public String getSslVer() {
        return sslVer;
    }

    public void setSslVer(String sslVer) {
        this.sslVer = sslVer;
    }

    public int getIsShortConnect() {
        return isShortConnect;
    }

    public void setIsShortConnect(int isShortConnect) {
        this.isShortConnect = isShortConnect;
    }

    public int getIsIpv4Only() {
        return isIpv4Only;
    }

    public void setIsIpv4Only(int isIpv4Only) {
        this.isIpv4Only = isIpv4Only;
    }
}
