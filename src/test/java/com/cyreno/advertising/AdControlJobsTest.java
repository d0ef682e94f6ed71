/*
 * Tests drive AdControl2 under Robolectric: each test builds a controller over a new activity with
 * a params file, runs the main looper with idle to let loads, displays and timers advance, and
 * then checks the controller's getters and the events the host received. Host turns every listener
 * callback into a string in one shared list, so tests check both presence and order by position.
 * start, idle, waitFor and Host are not private, so AdControlRulesTest reuses them with other
 * params files.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of AdControl2, each run as a host calls it, on the SDK stand-ins and a params file
 * from src/test/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControlJobsTest {

    /** Records what the controller tells its host. */
    static class Host implements AdTestListener2 {
        /**
         * Events are appended in call order, so tests that read get(0), the last element or a
         * sublist rely on no extra callback arriving between them.
         */
        final List<String> events = new ArrayList<>();
        public void adParamsReady() { events.add("paramsReady"); }
        public void firstInterstitialLoaded() { events.add("firstInterstitial"); }
        public void adBannerReady() { events.add("bannerReady"); }
        public void adDismissed() { events.add("dismissed"); }
        public void adRewarded() { events.add("rewarded"); }
        public void adDisplayTimeout() { events.add("timeout"); }
        /**
         * Stored as "key:data", so a display event becomes "AdDisplay:" followed by its JSON and a
         * config error "ConfigError:" followed by its message.
         */
        public void logEvent(String key, String data) { events.add(key + ":" + data); }
        public void adCrashData(String className, String methodName) { events.add("crash:" + methodName); }

        /**
         * Scans from the end so the newest display event wins; substring(10) drops the ten
         * characters of "AdDisplay:", and null means no display was logged.
         */
        JSONObject lastDisplay() throws Exception {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).startsWith("AdDisplay:")) return new JSONObject(events.get(i).substring(10));
            }
            return null;
        }
    }

    final Host host = new Host();

    static AdControl2 start(String params, Host host, boolean consent, boolean gdpr) {
        // The flag is static, so it is reset here before every start; otherwise a value left by an
        // earlier controller in the same process would carry over.
        MWAdNetAdapter.amazonConfigured = false;
        MWActivity activity = Robolectric.buildActivity(MWActivity.class).setup().get();
        AdControl2 ads = new AdControl2(activity, params, host, consent, gdpr);
        // Runs the tasks the constructor posted with no delay, so the first loads have finished
        // when the test starts checking.
        idle(0);
        return ads;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; for example
        // idle(5000) lets a 5 second display delay expire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses the wall clock with a 10 second limit, because background threads are not driven by
        // the looper's clock; each pass runs due main tasks, checks, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle(0);
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void interstitialsShowInTierOrderWithTheirDelays() {
        AdControl2 ads = start("ads-jobs.json", host, true, false);
        assertTrue(host.events.containsAll(Arrays.asList("firstInterstitial", "paramsReady")));
        // AdMob's empty unit fails, so MoPub, the tier's next source, holds the ad.
        assertTrue(ads.isInterstitialReady());
        // The delay is in seconds: 5 before the first display and 60 after it, matched by
        // idle(5000) and idle(60000).
        assertEquals(5, ads.getDisplayTaskDelayTime());
        assertFalse(ads.isTimeForAd());
        idle(5000);
        assertTrue(ads.isTimeForAd());

        assertTrue(ads.displayAd());
        assertTrue(ads.isAdDisplaying());
        // A second display while one is on screen is refused.
        assertFalse(ads.displayAd());
        idle(0);
        assertEquals("dismissed", host.events.get(host.events.size() - 1));
        assertEquals("MoPub", ads.getLastDisplayAdNetworkName());
        assertEquals("INTERSTITIAL=MoPub", ads.getLastAdNets());
        assertTrue(ads.getAdWasDisplayed() && ads.getLastAdTime() > 0);
        assertEquals(60, ads.getDisplayTaskDelayTime());
        assertFalse(ads.isTimeForAd());
        idle(60000);
        assertTrue(ads.isTimeForAd());

        // The dismissal reloads the tier; displayAdTime waits for that load.
        assertTrue(ads.displayAd());
        // Running one task leaves the tier's reload unfinished, so no ad is ready;
        // displayAdTime(1000) still accepts the request, the count reaches 3, and idling past the
        // 1000 ms raises no timeout event.
        ShadowLooper.runMainLooperOneTask();
        assertFalse(ads.isInterstitialReady());
        assertTrue(ads.displayAdTime(1000));
        idle(0);
        assertEquals(3, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.INTERSTITIAL));
        idle(1000);
        assertFalse(host.events.contains("timeout"));
    }

    @Test
    public void rewardedAdsShowByTierAndRewardAfterTheDismissal() {
        AdControl2 ads = start("ads-jobs.json", host, true, false);
        assertEquals(Arrays.asList("coins", "lives"), ads.getRewardedTierNames());
        // Rewarded tiers load only once activated. (Unity's SDK, once an earlier test has started it
        // in this process, holds every placement ready without a load, so MoPub's tier is checked.)
        assertFalse(ads.isRewardedAdAvailable("coins"));
        // Activating one tier loads only that tier; the call without a name then loads the rest,
        // here "coins".
        ads.activateRewardedAd("lives");
        idle(1000);
        assertTrue(ads.isRewardedAdAvailable("lives"));
        assertFalse(ads.isRewardedAdAvailable("coins"));
        ads.activateRewardedAd();
        idle(0);
        assertTrue(ads.isRewardedAdAvailable("coins"));

        // With the list cleared, index 0 must be the display event, and the dismissal must come
        // before the reward at positions 1 and 2.
        host.events.clear();
        assertTrue(ads.displayRewardedAdWithTierName("lives"));
        idle(0);
        assertEquals("Unity", ads.getLastRewardedAdNetworkName());
        assertEquals("unity-rv", ads.getLastRewardedAdSourceName());
        assertFalse(ads.getLastRewardedAdClicked());
        assertTrue(host.events.get(0).startsWith("AdDisplay:"));
        assertEquals(Arrays.asList("dismissed", "rewarded"), host.events.subList(1, 3));

        // The first tier in config order shows when no name is given.
        assertTrue(ads.displayRewardedAd());
        idle(0);
        assertEquals("MoPub", ads.getLastRewardedAdNetworkName());
        assertEquals(2, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.REWARDED));
    }

    @Test
    public void consentAndPrivacy() {
        // No consent under GDPR; the CCPA string stays null until an opt-out or opt-in sets it.
        AdControl2 ads = start("ads-jobs.json", host, false, true);
        MWAdNetController c = ads.getController();
        assertTrue(c.subjectToGDPR && !c.consentObtained);
        assertNull(c.getCCPAPrivacyString());
        ads.optOutCCPA();
        assertEquals("1YYN", c.getCCPAPrivacyString());
        ads.optInCCPA();
        assertEquals("1YNN", c.getCCPAPrivacyString());
        assertNull(ads.getGender());
        // Gender and age range read as null until demographic ads are allowed, then come from the
        // params file.
        ads.allowDemographicAds();
        assertEquals("f", ads.getGender());
        assertEquals("25-34", ads.getAgeRange());

        // A controller started with consent records a consent date and already holds the opt-in
        // string.
        AdControl2 consented = start("ads-jobs.json", host, true, true);
        assertEquals("1YNN", consented.getController().getCCPAPrivacyString());
        assertTrue(consented.getController().consentDate > 0);
        consented.revokeConsent();
        assertFalse(consented.getController().consentObtained);
    }

    @Test
    public void statsCountDisplaysAndRevenuePerType() throws Exception {
        AdControl2 ads = start("ads-jobs.json", host, true, false);
        assertEquals("6.10.3", ads.getSDKVersionFromSource("vungle"));
        assertNull(ads.getSDKVersionFromSource("nosuchsource"));
        assertEquals(3000, ads.getMinTime());
        assertTrue(ads.getCachedAdInfo().startsWith("interstitial0: mopub MoPub price=2.0"));
        ads.activateRewardedAd("coins");
        idle(0);
        ads.displayAd();
        idle(0);
        ads.displayRewardedAd("coins");
        idle(0);
        assertEquals(1, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.INTERSTITIAL));
        assertEquals(2, ads.getTotalAdsDisplayed());
        // MoPub reports no revenue, so each display earns its price floor as a CPM.
        assertEquals(0.002, ads.getTotalAdsRevenue(MWAdNetController.AdTypes.INTERSTITIAL), 1e-9);
        assertEquals(0.012, ads.getTotalAdsRevenue(), 1e-9);
        assertEquals("INTERSTITIAL=MoPub,REWARDED=MoPub", ads.getLastAdNets());
        // The advertising id is read off the main thread.
        waitFor(() -> ads.getAdvertisingID() != null);
        assertTrue(ads.getAdvertisingID().length() > 0);
    }

    @Test
    public void internalAdsUseTheParamsUrls() {
        AdControl2 ads = start("ads-jobs.json", host, true, false);
        assertEquals("https://house.example/ad", ads.getCurrentInternalURL());
        assertEquals("https://house.example/backup", ads.getBackupInternalURL());
        assertEquals("https://house.example/kochava", ads.getCurrentInternalKochavaURL());
        // The display delay has passed, yet a showing internal ad still blocks isTimeForAd and
        // displayAd; internalAdDismiss clears the flag and sets the last ad time.
        idle(5000);
        ads.setInternalAdShowing(true);
        assertTrue(ads.getInternalAdShowing());
        assertFalse(ads.isTimeForAd());
        assertFalse(ads.displayAd());
        ads.internalAdDismiss();
        assertFalse(ads.getInternalAdShowing());
        assertTrue(ads.getLastAdTime() > 0);
    }

    @Test
    public void displayEventsAndErrorsReachTheHost() throws Exception {
        AdControl2 ads = start("ads-jobs.json", host, true, false);
        // The AdMob source's empty unit is reported as a config error.
        assertTrue(host.events.get(0).startsWith("ConfigError:netid may be the wrong length source: admob-none"));
        ads.displayAd("level_end");
        idle(0);
        JSONObject event = host.lastDisplay();
        assertEquals("INTERSTITIAL", event.getString("type"));
        assertEquals("mopub", event.getString("source"));
        assertEquals("level_end", event.getString("location"));
        assertEquals("MoPub", event.getString("dsp"));
        assertEquals("3.0.4", event.getString("version"));

        ads.getController().logCriticalError("boom", new IllegalStateException());
        // The recorded method name is that of this test, the caller of logCriticalError.
        assertEquals("crash:displayEventsAndErrorsReachTheHost", host.events.get(host.events.size() - 1));
        ads.getController().logConfigError("bad key");
        assertEquals("ConfigError:bad key", host.events.get(host.events.size() - 1));

        // Params that cannot be read are reported; a rewarded activation then waits for no start.
        AdControl2 none = start("no-such-params.json", host, true, false);
        assertTrue(host.events.get(host.events.size() - 1).startsWith("ConfigError:ad params no-such-params.json could not be read"));
        // Waiting for the id lets the start's background work finish, so the idle looper
        // afterwards shows that the activation posted nothing.
        waitFor(() -> none.getAdvertisingID() != null);
        none.activateRewardedAd("coins");
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
