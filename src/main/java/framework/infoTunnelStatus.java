/*
 * Keeps separate link states for a p2p path and a tunnel path, each an infoLinkStatus. Every
 * per-path call is routed by the p2p flag, with true selecting the p2p state and false the tunnel
 * state.
 */
package framework;

/**
 * 隧道链接状态
 */
public class infoTunnelStatus {
    /**
     * 无链接；
     */
    public static final int STATUS_NONE_ACTIVE	= 0 ;
    /**
     * p2p链接；
     */
    public static final int STATUS_ACTIVE_P2P	= 1 ;
    /**
     * 隧道链接；
     */
    public static final int STATUS_ACTIVE_TUNNEL = 2 ;

    /**
     * p2p状态信息
     */
    private infoLinkStatus p2pStatus = new infoLinkStatus();

    /**
     * 隧道状态信息
     */
    private infoLinkStatus tunnelStatus = new infoLinkStatus();

    /**
     * 获取链接状态
     */
    public int getActiveStatus()
    {
        // Bit flags combine: both paths active gives 1 | 2 = 3, only the tunnel gives 2, and
        // neither gives 0.
        return  (p2pStatus.isActive() ? STATUS_ACTIVE_P2P : 0 )
                | (tunnelStatus.isActive() ? STATUS_ACTIVE_TUNNEL : 0) ;
    }

    public boolean isActiveStatus(boolean p2p)
    {
        return (p2p ? p2pStatus : tunnelStatus).isActive();
    }

    public infoTunnelStatus setActiveStatus(boolean p2p,boolean isActive){
        if ( p2p ){
            p2pStatus.setActive(isActive);
        }else{
            tunnelStatus.setActive(isActive);
        }
        return this ;
    }

    public boolean isSSL(boolean p2p)
    {
        return (p2p ? p2pStatus : tunnelStatus).isSSL() ;
    }

    public infoTunnelStatus setSSL(boolean p2p,boolean isSSL)
    {
        if ( p2p ){
            p2pStatus.setSSL(isSSL);
        }else{
            tunnelStatus.setSSL(isSSL);
        }
        return this ;
    }

    public boolean tryLink(boolean p2p,boolean force)
    {
        // Uses the default validity window, while the overload below passes one chosen by the
        // caller.
        return (p2p ? p2pStatus : tunnelStatus).tryLinkOper(force);
    }

    public boolean tryLink(boolean p2p,long validTimeout,boolean force)
    {
        return (p2p ? p2pStatus : tunnelStatus).tryLinkOper(validTimeout,force);
    }

    public void resetStatus(){
        p2pStatus.resetStatus();
        tunnelStatus.resetStatus();
    }
}
