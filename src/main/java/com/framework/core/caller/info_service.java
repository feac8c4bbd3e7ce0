/*
 * Converts conf_service objects to and from a two-element {Long, String[]} form through static
 * helpers.
 */
package com.framework.core.caller;

public class info_service extends conf_service {
    /**
     * 由服务键和 {名称, 描述} 还原服务项；字符串不足两个时返回 null
     */
    public static conf_service attach(Long key, String[] str_atts)
    {
        if ( key == null || str_atts == null || str_atts.length < 2 )
            return null ;

        // Strings after the first two are ignored, and the result is a plain conf_service, not an
        // info_service.
        conf_service ret = new conf_service() ;
        ret.setServiceKey(key.longValue());
        ret.setServiceName(str_atts[0]);
        ret.setDescript(str_atts[1]);
        return ret ;
    }

    /**
     * 与 attach 相同的布局: {Long, String[]{名称, 描述}}
     */
    public static Object[] toArray(conf_service service)
    {
        // Passing ret[0] and ret[1] back to attach rebuilds the same key, name and description.
        Object[] ret = new Object[2];
        ret[0] = Long.valueOf(service.getServiceKey()) ;
        ret[1] = new String[]{ service.getServiceName(), service.getDescript() } ;
        return ret ;
    }
}
