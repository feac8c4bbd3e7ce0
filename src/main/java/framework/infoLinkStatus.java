/*
 * Tracks one link's probing state (idle, probing or active), along with an SSL flag, whether the
 * link was ever available, a try count, a probe deadline and the time of last activity.
 * tryLinkOper decides whether a new probe may start and, unless forced, marks the link as probing
 * with an 8000 ms deadline. setActive records the outcome, and resetStatus returns the link to a
 * never-available state. All times are wall-clock milliseconds from System.currentTimeMillis.
 */
package framework;

public class infoLinkStatus {
    /**
     * 探测超时时长
     */
    private static final int DEFAULT_LINK_TIMEOUT = 8000;

    /**
     * 探测有效时长
     */
    private static final long DEFAULT_VALID_TIMEOUT = 60000;

    /**
     * 空闲状态
     */
    private static final int STATUS_NONE = 0 ;

    /**
     * 链接探测状态
     */
    private static final int STATUS_OPERATING = 1 ;

    /**
     * 在线状态
     */
    private static final int STATUS_ACTIVE = 2 ;

    /**
     * 最大尝试次数
     */
    private static final int MAX_TRY_TIMES = 3;

    /**
     * 当前状态
     */
    private int  status = STATUS_NONE ;

    /**
     * 是否ssl授权
     */
    private boolean isSSL = false ;

    /**
     * 是否可用
     */
    private int isAvailability = 0 ;

    /**
     * 尝试次数
     */
    private int tryTimes = 0 ;

    /**
     * 有效时间
     */
    private long timeoutStamp = System.currentTimeMillis() ;

    /**
     * 最近活跃时间
     */
    private long recentActive = System.currentTimeMillis() ;

    /**
     * 重置活跃时间
     */
    private void refreshRecentActiveTime(){
        recentActive = System.currentTimeMillis() ;
    }

    /**
     * 距最近活跃的时长
     */
    private long recentActiveElapsed(){
        return System.currentTimeMillis() - recentActive;
    }
    /**
     * 重置link有效时限
     */
    private void resetTimeStamp()
    {
        resetTimeStamp(DEFAULT_LINK_TIMEOUT);
    }
    /**
     * 重置link有效时限
     */
    private void resetTimeStamp(int timeout)
    {
        timeoutStamp = System.currentTimeMillis() + timeout ;
    }
    /**
     * &#x3002;&#x5224;&#x65AD;&#x7EBF;&#x8DEF;&#x63A2;&#x6D4B;&#x6240;&#x5904;&#x72B6;&#x6001;&#x662F;&#x5426;&#x8D85;&#x65F6;
     * @return
     */
    private boolean isTimeOut()
    {
        return System.currentTimeMillis() >= timeoutStamp ;
    }

    /**
     * &#x662F;&#x5426;&#x5904;&#x4E8E;&#x5728;&#x7EBF;&#x72B6;&#x6001;
     * @return
     */
    public boolean isActive()
    {
        return STATUS_ACTIVE == status ;
    }


    /**
     * 设置在线状态
     */
    public infoLinkStatus setActive(boolean isActive){
        // Success marks the link as ever available and clears the try count, which lifts the try
        // limit in tryLinkOper.
        if ( isActive )
        {
            refreshRecentActiveTime() ;
            isAvailability = 1 ;
            tryTimes = 0 ;
        }else{
            // On failure the activity time moves only when leaving the active state, so the
            // validTimeout window starts when the link went down, not at each failed probe.
            if ( STATUS_ACTIVE == status ){
                refreshRecentActiveTime() ;
            }
        }

        this.status = isActive ? STATUS_ACTIVE : STATUS_NONE ;
        return this ;
    }

    public boolean isSSL()
    {
        return isSSL;
    }

    public infoLinkStatus setSSL(boolean ssl)
    {
        isSSL = ssl;
        return this ;
    }

    /**
     * 未曾可用的线路只在有效时长内、且未超过最大尝试次数时才允许探测
     */
    public boolean tryLinkOper(long validTimeout , boolean force)
    {
        // Probing needs force or an expired probe deadline, and the link not active; a link that
        // was ever active may always retry, one never active only within validTimeout ms of last
        // activity and with fewer than 3 tries.
        if ( ( force || this.isTimeOut()) && (status & STATUS_ACTIVE) == 0
                && ( isAvailability != 0 || ( recentActiveElapsed() < validTimeout
                                            && tryTimes < MAX_TRY_TIMES ) ) )
        {
            // A probing status of 1 still passes the (status & 2) == 0 test, so a new probe can
            // start once the deadline passes even if no outcome was recorded. A forced probe
            // counts no try, sets no deadline and leaves status unchanged.
            if ( !force ){
                // Tries are counted only for links never available; e.g. starting from 0, the
                // third probe makes tryTimes 3 and blocks further probes until success or
                // resetStatus.
                if ( isAvailability <= 0 ) tryTimes ++ ;

                resetTimeStamp() ;

                status = STATUS_OPERATING ;
            }
            return true ;
        }
        return false ;
    }
    /**
     * &#x5C1D;&#x8BD5;&#x8FDE;&#x63A5;
     */
    public boolean tryLinkOper(boolean force)
    {
        // Uses a 60000 ms window since last activity for links that were never available.
        return tryLinkOper(DEFAULT_VALID_TIMEOUT,force);
    }
    /**
     * 重置探测状态
     */
    public void resetStatus()
    {
        refreshRecentActiveTime();

        isAvailability = 0 ;
        // Starting at 1 rather than 0 leaves only two more counted probes before the limit of 3.
        // The refreshed activity time also restarts the validTimeout window.
        tryTimes = 1 ;
    }
}
