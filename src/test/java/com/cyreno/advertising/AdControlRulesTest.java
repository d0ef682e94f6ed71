package com.cyreno.advertising;

import static com.cyreno.advertising.AdControlJobsTest.idle;
import static com.cyreno.advertising.AdControlJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyreno.mwx.MoPubRewardedVideos;
import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The rules the jobs rest on: tier order, backfill, caps, disabling, the bidder tier, the
 * deadman, the reward order and consent.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControlRulesTest {

    final AdControlJobsTest.Host host = new AdControlJobsTest.Host();

    @Test
    public void tiersInOrderWithBackfillCapsAndDisabledSources() throws Exception {
        AdControl2 ads = start("ads-rules.json", host, true, false);
        MWAdNetController c = ads.getController();
        assertTrue(ads.displayAd());
        idle(0);
        assertEquals("MoPub", ads.getLastDisplayAdNetworkName());
        // The first tier's session cap is reached; the second tier's source failed, so its
        // backfill shows, with what the adapter adds to the event.
        assertTrue(ads.displayAd());
        idle(0);
        assertEquals("Vungle", ads.getLastDisplayAdNetworkName());
        assertEquals("Y", host.lastDisplay().getString("ad_completed"));
        // AdMob has failed by now (at the start, or on the reload after the dismissal): with
        // attempts 1 it is disabled and taken out of its tier.
        assertNull(c.getSourceAdapter("admob-none"));

        // The daily cap of 2 holds across runs: the next run shows one more, the one after none.
        AdControl2 second = start("ads-rules.json", host, true, false);
        second.displayAd();
        idle(0);
        assertEquals("MoPub", second.getLastDisplayAdNetworkName());
        AdControl2 third = start("ads-rules.json", host, true, false);
        third.displayAd();
        idle(0);
        assertEquals("Vungle", third.getLastDisplayAdNetworkName());
    }

    @Test
    public void bidderTierShowsTheHighestPriceAndSkipsLowerFloors() {
        AdControl2 ads = start("ads-bids.json", host, true, false);
        MWAdNetController c = ads.getController();
        // Amazon's bid (5.0 from the price table) beats the floors of Vungle (3) and MoPub (2).
        assertTrue(c.getCachedAdInfo().contains("Bidder:A9:slot1 price=5.0"));
        assertEquals(5.0, c.getBidPrice(), 0);
        MWAdNetAdapter admob = c.getSourceAdapter("admob-none");
        assertEquals(2, admob.attempts);
        assertTrue(ads.displayAd());
        idle(0);
        assertEquals("Bidder", ads.getLastDisplayAdNetworkName());
        // On the reload Vungle is ready at 3, so AdMob, whose floor is 1, is not asked again.
        assertEquals(2, admob.attempts);
        assertTrue(ads.displayAd());
        idle(0);
        assertEquals("Bidder", ads.getLastDisplayAdNetworkName());
        // The tier's session cap of 2 is reached, though its other sources still hold ads.
        assertFalse(ads.displayAd());
    }

    @Test
    public void deadmanFailsASlowRequestUnlessTheAdapterPreemptsIt() {
        AdControl2 ads = start("ads-deadman.json", host, true, false);
        MWAdNetController c = ads.getController();
        MWAdNetAdapter mwx = c.getSourceAdapter("mwx");
        MWAdNetAdapter mopub = c.getSourceAdapter("mopub");
        // MWX moves to its alternate host, which costs no attempt; MoPub has no other host, so
        // the deadman fails it. Its ad still counts when it arrives late.
        assertNull(mwx.requestErrorMsg);
        assertEquals(3, mwx.attempts);
        assertEquals("deadman timeout", mopub.requestErrorMsg);
        assertTrue(ads.isInterstitialReady());
    }

    @Test
    public void rewardComesOnceAndAfterTheDismissal() {
        AdControl2 ads = start("ads-rules.json", host, true, false);
        ads.activateRewardedAd();
        idle(0);
        assertTrue(ads.displayRewardedAd());
        // A network that reports the reward before the ad closes.
        ads.getController().getSourceAdapter("mopub-rv").adRewarded();
        assertFalse(host.events.contains("rewarded"));
        idle(0);
        int dismissed = host.events.indexOf("dismissed");
        assertTrue(dismissed >= 0);
        assertEquals(dismissed + 1, host.events.indexOf("rewarded"));
        assertEquals(1, Collections.frequency(host.events, "rewarded"));

        // An MWX video closed before its completion earns nothing: that adapter reports rewards itself.
        MWMWXAdapter mwx = (MWMWXAdapter) ads.getController().getSourceAdapter("mwx-rv");
        host.events.clear();
        assertTrue(ads.displayRewardedAdWithTierName("gems"));
        MoPubRewardedVideos.setRewardedVideoListener(null);
        mwx.onRewardedVideoClosed(mwx.netID);
        idle(0);
        assertTrue(host.events.contains("dismissed"));
        assertFalse(host.events.contains("rewarded"));
    }

    @Test
    public void vungleStartsAgainInTheNextRunAfterItsStartFailed() throws Exception {
        for (Field f : new Field[] {MWVungleAdapter.class.getDeclaredField("started"), Vungle.class.getDeclaredField("initialized")}) {
            f.setAccessible(true);
            f.set(null, false);
        }
        // The app id is missing, so the SDK does not start.
        start("ads-vungle-noapp.json", host, true, false);
        AdControl2 ads = start("ads-all.json", host, true, false);
        idle(10000);
        assertTrue(ads.getController().getSourceAdapter("vungle").isAdReady());
    }

    @Test
    public void consentChangesReachTheAdapters() throws Exception {
        AdControl2 ads = start("ads-rules.json", host, true, false);
        Field ccpa = Vungle.class.getDeclaredField("ccpaStatus");
        ccpa.setAccessible(true);
        ccpa.set(null, null);
        ads.optOutCCPA();
        ads.revokeConsent();
        assertEquals(Vungle.Consent.OPTED_OUT, ccpa.get(null));
        // The next MWX-style requests read the string from the controller.
        assertEquals("1YYN", ads.getController().getCCPAPrivacyString());
    }
}
