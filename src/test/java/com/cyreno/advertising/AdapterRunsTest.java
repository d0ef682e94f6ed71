package com.cyreno.advertising;

import static com.cyreno.advertising.AdControlJobsTest.idle;
import static com.cyreno.advertising.AdControlJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Every adapter on its SDK stand-in, from one params file: load, display, dismissal and, for
 * the rewarded tiers, the reward. Each interstitial tier is capped at one display, so the
 * displays go through the tiers in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRunsTest {

    final AdControlJobsTest.Host host = new AdControlJobsTest.Host();

    @Test
    public void everyAdapterLoadsShowsAndIsDismissed() throws Exception {
        AdControl2 ads = start("ads-all.json", host, true, false);
        ads.activateRewardedAd();
        idle(10000);
        for (String net : new String[] {"MoPub", "Bidder", "AdMob", "Chartboost", "FAN", "InMobi", "Unity", "Vungle", "MWX"}) {
            host.events.clear();
            assertTrue(net, ads.displayAd());
            idle(0);
            assertEquals(net, ads.getLastDisplayAdNetworkName());
            assertEquals(net, net, host.lastDisplay().getString("network"));
            assertEquals(net, "dismissed", host.events.get(host.events.size() - 1));
        }
        for (String tier : ads.getRewardedTierNames()) {
            host.events.clear();
            assertTrue(tier, ads.displayRewardedAdWithTierName(tier));
            idle(0);
            assertEquals(tier, ads.getLastRewardedAdNetworkName());
            assertTrue(tier, host.events.size() >= 2);
            assertEquals(tier, Arrays.asList("dismissed", "rewarded"), host.events.subList(host.events.size() - 2, host.events.size()));
        }
    }
}
