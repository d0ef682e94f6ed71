/*
 * Holds the response details of one ad unit as public string fields. MWAdTrackMoPub.getResponse
 * returns it, and MWMWXNativeAdapter.addInfoToEvent reads it field by field.
 */
package com.cyreno.advertising;

public class MWMoPubAdInfo {
    public String adUnit;
    public String adType;
    public String fullAdType;
    public String networkType;
    public String dspCreativeID;
    public String adDomain;                 // Advertiser or null
    public String bidderName;
    public String bidPrice;
    public String chargePrice;
    public String auctionTime;
    public String createiveID;

    /**
     * Only adUnit is set here; every other field starts as null.
     */
    public MWMoPubAdInfo(String _adUnit) {
        adUnit = _adUnit;
    }

    /**
     * Prints ten fields in a fixed order, one per line, writing "null" for any unset field; adUnit
     * is not included. Example: with only adType set to "x", the output begins "adType=x" followed
     * by "fullAdType=null" on the next line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // The null branch prints the same text that string concatenation would, and no newline
        // comes before the first field.
        if (adType == null) {
            builder.append("adType=null");
        } else {
            builder.append("adType=" + adType);
        }

        if (fullAdType == null) {
            builder.append("\nfullAdType=null");
        } else {
            builder.append("\nfullAdType=" + fullAdType);
        }

        if (networkType == null) {
            builder.append("\nnetworkType=null");
        } else {
            builder.append("\nnetworkType=" + networkType);
        }

        if (dspCreativeID == null) {
            builder.append("\ndspCreativeID=null");
        } else {
            builder.append("\ndspCreativeID=" + dspCreativeID);
        }

        if (adDomain == null) {
            builder.append("\nadDomain=null");
        } else {
            builder.append("\nadDomain=" + adDomain);
        }

        if (bidderName == null) {
            builder.append("\nbidderName=null");
        } else {
            builder.append("\nbidderName=" + bidderName);
        }

        if (bidPrice == null) {
            builder.append("\nbidPrice=null");
        } else {
            builder.append("\nbidPrice=" + bidPrice);
        }

        if (chargePrice == null) {
            builder.append("\nchargePrice=null");
        } else {
            builder.append("\nchargePrice=" + chargePrice);
        }

        if (auctionTime == null) {
            builder.append("\nauctionTime=null");
        } else {
            builder.append("\nauctionTime=" + auctionTime);
        }

        if (createiveID == null) {
            builder.append("\ncreateiveID=null");
        } else {
            builder.append("\ncreateiveID=" + createiveID);
        }

        return builder.toString();
    }
}
