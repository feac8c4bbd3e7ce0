/*
 * Describes an access point: owner, entryKey and nodePoint longs, two flags, a name and
 * description, and Vectors of domains and services. A domain is built with newDomain and then
 * added by the caller to the live list from getDomains; services can only be added through
 * addService.
 */
package com.framework.core.caller;

import java.util.Vector;

/**
 * 访问点
 */
public class conf_service_entry {
    private long owner = 0L;
    private long entryKey = 0L;
    private long nodePoint = 0L;
    private boolean local = false;
    private boolean ipv6Support = false;
    private String entryName = null;
    private String descript = null;
    private boolean avalabe = false;

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public long getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(long entryKey) {
        this.entryKey = entryKey;
    }

    public long getNodePoint() {
        return nodePoint;
    }

    public void setNodePoint(long nodePoint) {
        this.nodePoint = nodePoint;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isIpv6Support() {
        return ipv6Support;
    }

    public void setIpv6Support(boolean ipv6Support) {
        this.ipv6Support = ipv6Support;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public boolean isAvalabe() {
        return avalabe;
    }

    public void setAvalabe(boolean avalabe) {
        this.avalabe = avalabe;
    }

    /**
     * 访问点的域名
     */
    private Vector<infoDomain> domains = new Vector<infoDomain>();

    /**
     * 访问点的服务项
     */
    protected Vector<conf_service> services = new Vector<conf_service>();

    /**
     * Returns the Vector itself, not a copy, so adding or removing here changes this entry's
     * domains; each Vector method is synchronized on its own.
     */
    public Vector<infoDomain> getDomains() {
        return domains;
    }

    /**
     * The inner class needs an enclosing instance, which is why domains are created here; the new
     * object is not in the list until the caller adds it.
     */
    public infoDomain newDomain() {
        return new infoDomain();
    }

    /**
     * Appends without checking for duplicates; the services Vector has no getter and is reachable
     * only from this package and subclasses.
     */
    public void addService(conf_service service) {
        services.add(service);
    }

    /**
     * A non-static inner class, so each infoDomain keeps a hidden reference to the entry that
     * created it.
     */
    public class infoDomain {
        private String url = null;
        private int flag = 0;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }

}
