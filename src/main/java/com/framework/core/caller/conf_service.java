/*
 * A service item made of a key, a name and a description. info_service.toArray and
 * info_service.attach convert it to and from a {Long, String[]} pair, and conf_service_entry
 * collects instances of it.
 */
package com.framework.core.caller;

/**
 * 服务项
 */
public class conf_service {
    private long serviceKey = 0L;
    private String serviceName = null;
    private String descript = null;

    public long getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(long serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }
}
