/*
 * Converts a service entry to and from a flat form made of a long array, a String array and an
 * array of per-service arrays. attach rebuilds a conf_service_entry by reading both arrays with
 * running cursors, then hands each service element to info_service.attach. toArray writes the same
 * layout back, and each service goes through info_service.toArray. Positions alone carry meaning,
 * so the two methods must keep the same field order.
 */
package com.framework.core.caller;

public class info_services_entry extends conf_service_entry{
    /**
     * 获得两级服务项
     */
    public static conf_service_entry attach(long[] long_atts ,String[] str_atts ,Object[] serviceArray)
    {
        // Five leading longs and two leading strings are fixed fields; with fewer, nothing is
        // built and null is returned.
        if ( str_atts == null
                || long_atts == null
                || str_atts.length < 2
                || long_atts.length < 5
                )
            return null ;

        int index_long      = 0 ;
        int index_str       = 0 ;
        conf_service_entry   ret         	= new conf_service_entry() ;

        ret.setOwner(long_atts[index_long++]) ;
        ret.setEntryKey(long_atts[index_long++]) ;
        ret.setNodePoint(long_atts[index_long++]) ;
        ret.setLocal(long_atts[index_long ++] == 1);
        ret.setIpv6Support(long_atts[index_long ++] == 1);
        ret.setEntryName(str_atts[index_str++]);
        ret.setDescript(str_atts[index_str ++]);

        // Each string after the first two is a domain URL, paired with the next long as its flag;
        // e.g. 4 strings and 7 longs yield two domains.
        while( index_str < str_atts.length )
        {
            infoDomain des = ret.newDomain() ;

            des.setUrl(str_atts[index_str ++]);
            des.setFlag((int)long_atts[index_long ++]);

            ret.getDomains().add(des) ;
        }

        if ( serviceArray != null )
        {
            for ( Object obj : serviceArray )
            {
                // Each service element is itself an Object array, with a Long at index 0 and a
                // String array at index 1.
                Object[] services_obj = ( Object[] )obj ;
                /**
                 * service
                 */
                conf_service service = info_service.attach( (Long)(services_obj[0])
                                                        ,(String[])(services_obj[1]) ) ;
                // A service that fails to parse ends the loop, and the entry is returned with only
                // the services added before it.
                if ( service == null )
                    return ret ;

                ret.addService(service);
            }
        }

        return ret ;
    }

    public Object[] toArray()
    {
        int len_domains = this.getDomains().size();
        int index_obj = 0 ;

        // Stays null when there are no services, so the third slot of the result is null rather
        // than an empty array.
        Object[] serviceObj = null ;

        if ( this.services.size() > 0 )
        {
            serviceObj = new Object[this.services.size()] ;

            for ( conf_service service : services )
            {
                serviceObj[index_obj ++] = info_service.toArray(service) ;
            }
        }

        long[] long_atts = new long[5+len_domains] ;

        int index_long = 0 ;

        long_atts[index_long ++] = this.getOwner() ;
        long_atts[index_long ++] = this.getEntryKey() ;
        long_atts[index_long ++] = this.getNodePoint() ;
        long_atts[index_long ++] = this.isLocal() ? 1 : 0 ;
        long_atts[index_long ++] = this.isIpv6Support() ? 1 : 0;

        String[] str_atts = new String[2+len_domains] ;
        int index_str = 0 ;

        str_atts[index_str ++] = this.getEntryName() ;
        str_atts[index_str ++] = this.getDescript() ;
        // URLs and flags are written at matching offsets after the fixed fields, mirroring the
        // pairing that attach reads.
        for ( int index = 0 ; index < len_domains ; index ++ )
        {
            str_atts[index_str ++] = this.getDomains().elementAt(index).getUrl();
            long_atts[index_long++] = this.getDomains().elementAt(index).getFlag();
        }
        Object[] ret = new Object[3];
        ret[0] = long_atts ;
        ret[1] = str_atts ;
        ret[2] = serviceObj ;
        return ret ;
    }
}
