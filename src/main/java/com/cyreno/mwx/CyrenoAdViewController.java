package com.cyreno.mwx;

import android.content.Context;
import android.text.TextUtils;

import com.cyreno.common.SdkConfiguration;
import com.cyreno.mraid.MraidNativeCommandHandler;

/**
 * AdViewController extension that requests ads from a configurable server hostname.
 */
public final class CyrenoAdViewController extends AdViewController {

    private String serverHostname;
    private String cyrenoId;
    private WebViewAdUrlGenerator adUrlGenerator;

    public CyrenoAdViewController(Context context, MoPubView view, String serverHostname, String cyrenoId) {
        super(context, view);
        this.serverHostname = serverHostname;
        this.cyrenoId = cyrenoId;
        this.adUrlGenerator = new WebViewAdUrlGenerator(context.getApplicationContext(),
                MraidNativeCommandHandler.isStorePictureSupported(context));
    }

    /**
     * Generates ad server requests
     * @return the generated request URL string
     */
    @Override
    String generateAdUrl() {
        String adUrl = adUrlGenerator.withAdUnitId(getAdUnitId())
                .withKeywords(getKeywords())
                .withLocation(getLocation())
                .generateUrlString(getServerHostname());

        // if the hostname is a Cyreno host
        if (getServerHostname().contains("cyreno.com")) {
            // strip the trailing 13 characters of the hostname
            String systemString = serverHostname.substring(0, serverHostname.length() - 12 - 1);
            // chop off the platform of the string
            String subSystemString = systemString.substring(systemString.indexOf(".") + 1);

            // look up the subsystem id in the hashmap
            if (!TextUtils.isEmpty((cyrenoId = SdkConfiguration.serverInternalIds.get(subSystemString))))
                adUrl = new StringBuilder(adUrl).append("&mwxid=").append(cyrenoId).toString();

            // report the build version instead of the base SDK version
            adUrl = adUrl.replace("&nv=".concat("5.0.0"), "&nv=".concat("6.0.0.32"));
        }

        return adUrl;
    }

    private String getServerHostname() {
        return (serverHostname != null) ? serverHostname : "ads.mopub.com";
    }

}
