/*
 * Builds an AdvertiserInfo for the device. It first tries the Google Play services advertising ID,
 * then on Amazon devices the advertising_id secure setting, and otherwise falls back to a random
 * UUID tagged MOPUB. getAdvertiserInfo calls getAdvertisingIdInfo for the client info object, then
 * invokes its getId and isLimitAdTrackingEnabled methods by name through reflection, so it runs
 * whether or not that library is present.
 */
package com.cyreno.mwx2.internal.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyreno.mwx2.internal.AdvertiserInfo;
import com.cyreno.mwx2.internal.DeviceInfoType;

import java.lang.reflect.Method;
import java.util.UUID;

public final class AdvertisingInfoUtil {
    /**
     * Resolved by name at each call rather than imported, so a missing class becomes a caught
     * exception instead of a link failure.
     */
    private static final String ADVERTISER_ID_CLIENT_INFO_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient$Info";


    private AdvertisingInfoUtil(){}

    /**
     * Retrieves Advertising identifier information per device
     *
     * @param ctxt
     * @return Advertiser Info object populated per device type
     */
    public static AdvertiserInfo getAdvertiserInfo(final Context ctxt){
        // A null here after the try block selects the fallback branches below.
        String advertisingId  = null;
        boolean isLimitTracking = false;

        // if this class fails to load then google play services isn't present
        // so here we alternately check
        try{
            // Any failure in this block, such as the class not loading or adInfo being null, is
            // caught below and leaves advertisingId null.
            Object adInfo = getAdvertisingIdInfo(ctxt);
            Method m = Class.forName(ADVERTISER_ID_CLIENT_INFO_CLASS)
                        .getMethod("getId");
            advertisingId = (String) m.invoke(adInfo);
            m = Class.forName(ADVERTISER_ID_CLIENT_INFO_CLASS)
                        .getMethod("isLimitAdTrackingEnabled");
            // A null Boolean keeps the false default instead of failing on unboxing.
            Boolean limitTracking = (Boolean) m.invoke(adInfo);
            if(null != limitTracking){
                isLimitTracking = limitTracking;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        final AdvertiserInfo advertiserInfo;
        if(null != advertisingId){
            advertiserInfo = new AdvertiserInfo(DeviceInfoType.IFA, advertisingId, isLimitTracking);
        }else if("Amazon".equals(Build.MANUFACTURER)){
            ContentResolver cr = ctxt.getContentResolver();
            // New key for 'Limit Ad Tracking'
            int limitTracking = Settings.Secure.getInt(cr, "limit_ad_tracking", 2);
            advertisingId = Settings.Secure.getString(cr, "advertising_id");

            if(null!=advertisingId){
                //get IFA
                advertiserInfo = new AdvertiserInfo(DeviceInfoType.IFA, advertisingId, limitTracking == 0);
            }else{
                //assign UUID in place of IFA
                String uuid = UUID.randomUUID().toString();
                // A new UUID is generated on every call, so this value differs between calls.
                advertiserInfo = new AdvertiserInfo(DeviceInfoType.MOPUB, uuid, limitTracking == 0);
            }
        }else {
            //assign UUID in place of IFA
            String uuid = UUID.randomUUID().toString();
            // Devices that are neither Play services nor Amazon always report tracking as not
            // limited.
            advertiserInfo = new AdvertiserInfo(DeviceInfoType.MOPUB, uuid, false);
        }

        return advertiserInfo;
    }

    /**
     * Retrieves advertiser identifier information
     */
    private static Object getAdvertisingIdInfo(final Context ctxt){
        Object o = null;
        try{
            Method m =
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", new Class[]{Context.class});
            // getAdvertisingIdInfo is static, so no receiver object is passed.
            o = m.invoke(null, ctxt);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Null when reflection or the call itself fails.
        return o;
    }
}
