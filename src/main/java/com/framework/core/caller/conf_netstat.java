/*
 * Snapshot of one set of engine run-time counters: an ID plus thirteen int counts covering queue
 * size, workers, threads, and normal, emergency and delayed tasks. Instances are collected in the
 * statusVecotr list of info_status_report, which IServerControl.netStatus returns. The fields are
 * independent and no method relates them, so no total is recomputed from its parts.
 */
package com.framework.core.caller;

/**
 * 引擎运行状态
 */
public class conf_netstat {
    /**
     * A long, unlike the int counters below; zero until set.
     */
    private long ID = 0L;
    /**
     * The counters are plain ints with no range check, so a negative or inconsistent value is
     * stored as given.
     */
    private int maxQueue = 0;
    private int totolCount = 0;
    private int delayListens = 0;
    private int currentWorkers = 0;
    private int schedulableThreads = 0;
    private int checkers = 0;
    private int freeWorkers = 0;
    /**
     * Free-thread counts come as a normal and an emerge pair, matching the waitNormalTasks and
     * waitEmergeTasks pair below.
     */
    private int freeNormalThreads = 0;
    private int freeEmergeThreads = 0;
    private int waitNormalTasks = 0;
    /**
     * delayTasks and emergeDelayTasks form the same kind of pair for delayed tasks.
     */
    private int delayTasks = 0;
    private int waitEmergeTasks = 0;
    private int emergeDelayTasks = 0;

    /**
     * The accessors keep the upper-case ID spelling; bean introspection leaves a name whose first
     * two letters are capitals unchanged, so the property is seen as ID.
     */
    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public int getMaxQueue() {
        return maxQueue;
    }

    public void setMaxQueue(int maxQueue) {
        this.maxQueue = maxQueue;
    }

    public int getTotolCount() {
        return totolCount;
    }

    public void setTotolCount(int totolCount) {
        this.totolCount = totolCount;
    }

    public int getDelayListens() {
        return delayListens;
    }

    public void setDelayListens(int delayListens) {
        this.delayListens = delayListens;
    }

    public int getCurrentWorkers() {
        return currentWorkers;
    }

    public void setCurrentWorkers(int currentWorkers) {
        this.currentWorkers = currentWorkers;
    }

    public int getSchedulableThreads() {
        return schedulableThreads;
    }

    public void setSchedulableThreads(int schedulableThreads) {
        this.schedulableThreads = schedulableThreads;
    }

    public int getCheckers() {
        return checkers;
    }

    public void setCheckers(int checkers) {
        this.checkers = checkers;
    }

    public int getFreeWorkers() {
        return freeWorkers;
    }

    public void setFreeWorkers(int freeWorkers) {
        this.freeWorkers = freeWorkers;
    }

    public int getFreeNormalThreads() {
        return freeNormalThreads;
    }

    public void setFreeNormalThreads(int freeNormalThreads) {
        this.freeNormalThreads = freeNormalThreads;
    }

    public int getFreeEmergeThreads() {
        return freeEmergeThreads;
    }

    public void setFreeEmergeThreads(int freeEmergeThreads) {
        this.freeEmergeThreads = freeEmergeThreads;
    }

    public int getWaitNormalTasks() {
        return waitNormalTasks;
    }

    public void setWaitNormalTasks(int waitNormalTasks) {
        this.waitNormalTasks = waitNormalTasks;
    }

    public int getDelayTasks() {
        return delayTasks;
    }

    public void setDelayTasks(int delayTasks) {
        this.delayTasks = delayTasks;
    }

    public int getWaitEmergeTasks() {
        return waitEmergeTasks;
    }

    public void setWaitEmergeTasks(int waitEmergeTasks) {
        this.waitEmergeTasks = waitEmergeTasks;
    }

    public int getEmergeDelayTasks() {
        return emergeDelayTasks;
    }

    public void setEmergeDelayTasks(int emergeDelayTasks) {
        this.emergeDelayTasks = emergeDelayTasks;
    }
}
