/*
 * Report returned by IServerControl.netStatus: a CPU core count, fdLimits, and two live Vectors,
 * one of conf_netstat snapshots and one of conf_pointstat entries, which callers fill or read
 * through the getters.
 */
package com.framework.core.caller;

import java.util.Vector;

/**
 * 引擎状态报告
 */
public class info_status_report {
    private int cpuCores = 0;
    private long fdLimits = 0L;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public long getFdLimits() {
        return fdLimits;
    }

    public void setFdLimits(long fdLimits) {
        this.fdLimits = fdLimits;
    }

    /**
     * Both lists are created with the report and never replaced, so the getters never return null;
     * an empty list means there are no entries.
     */
    private Vector<conf_netstat> statusVecotr = new Vector<conf_netstat>();
    private Vector<conf_pointstat> statusPoint = new Vector<conf_pointstat>();

    public Vector<conf_netstat> getStatusVecotr() {
        return statusVecotr;
    }

    public Vector<conf_pointstat> getStatusPoint() {
        return statusPoint;
    }

}
