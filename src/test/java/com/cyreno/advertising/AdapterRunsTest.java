package com.cyreno.advertising;

import static com.cyreno.advertising.AdControlJobsTest.idle;
import static com.cyreno.advertising.AdControlJobsTest.start;
import static com.cyreno.advertising.AdControlJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.testserver.MWXAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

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

    /** What an SDK reports on the way: a click on a rewarded video, and a show that fails. */
    @Test
    public void aRewardedClickIsReportedAndAFailedShowEndsTheAd() throws Exception {
        AdControl2 ads = start("ads-all.json", host, true, false);
        ads.activateRewardedAd();
        idle(10000);
        // The user clicks the video of the Chartboost rewarded placement; the SDK tells its delegate.
        assertTrue(ads.displayRewardedAdWithTierName("Chartboost"));
        Field delegate = Chartboost.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        ((ChartboostDelegate) delegate.get(null)).didClickRewardedVideo("Rewarded");
        idle(0);
        assertTrue(ads.getLastRewardedAdClicked());
        // AdMob can't show on a finishing activity: the host hears the ad end, unrewarded.
        ads.getController().getActivity().finish();
        host.events.clear();
        assertTrue(ads.displayRewardedAdWithTierName("AdMob"));
        idle(0);
        assertEquals("dismissed", host.events.get(host.events.size() - 1));
        assertFalse(host.events.contains("rewarded"));
    }

    /**
     * MWX2 against the ad server stand-in on the port that the run sets (mwx.server.port, the
     * params' primaryhost), started as the Unity host starts it. A WebView renders nothing under
     * Robolectric, so each ad's page load is finished through its WebViewClient.
     */
    @Test
    public void mwx2LoadsShowsIsDismissedAndRewardsThroughTheAdServer() throws Exception {
        MWXAdServer server = MWXAdServer.start();
        try {
            server.addAdUnit("mwx2inter");
            server.addAdUnit("mwx2reward").rewarded("Gems", "3");
            final Application app = RuntimeEnvironment.getApplication();
            MWXSettings.startSessionSent = false;
            AdControl2 ads = new AdControl2(Robolectric.buildActivity(MWActivity.class).setup().get(), "ads-mwx2.json", host, true, false);
            ads.setUnity(true, "2022.3");
            ads.activateRewardedAd();
            MraidInterstitialViewController inter = pageLoaded(() -> Interstitial.exists("mwx2inter")
                    ? Interstitial.getInterstitial(app, "mwx2inter", null).getMraidViewController() : null);
            MraidInterstitialViewController reward = pageLoaded(() -> Rewardable.exists("mwx2reward")
                    ? Rewardable.getRewardable(app, "mwx2reward", null).getMraidViewController() : null);
            // The session start too, when this run sends it, goes out after setUnity: the networks
            // start once the constructor has returned.
            for (MWXAdServer.Request r : server.getRequests()) {
                assertEquals("unity", new JSONObject(r.body).getJSONObject("ext").getString("fmwname"));
            }

            host.events.clear();
            assertTrue(ads.displayAd());
            showNext(app);
            inter.getCloseButton().performClick();
            idle(0);
            assertEquals("MWX2", ads.getLastDisplayAdNetworkName());
            assertEquals("creative-mwx2inter", host.lastDisplay().getString("adid"));
            assertEquals("dismissed", host.events.get(host.events.size() - 1));

            ads.revokeConsent();
            ads.optOutCCPA();
            host.events.clear();
            assertTrue(ads.displayRewardedAdWithTierName("MWX2"));
            showNext(app);
            WebView webView = reward.getWebView();
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://MWX2Reward");
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://close");
            idle(0);
            assertEquals("MWX2", ads.getLastRewardedAdNetworkName());
            assertEquals(Arrays.asList("dismissed", "rewarded"), host.events.subList(host.events.size() - 2, host.events.size()));
            assertTrue(server.awaitHit("imp:mwx2reward", 5000));
            // The reload after the dismissal asks with the consent and privacy of now.
            waitFor(() -> server.getRequests().stream().anyMatch(r -> r.query != null && r.query.contains("id=mwx2reward") && r.query.contains("consent:0") && r.query.contains("us_privacy:1YYN")));
        }
        finally {
            server.stop();
        }
    }

    /** Runs the main looper while the request goes on, until the ad's page is in its WebView; then finishes that page. */
    static MraidInterstitialViewController pageLoaded(Callable<MraidInterstitialViewController> ad) throws Exception {
        waitFor(() -> ad.call() != null && shadowOf(ad.call().getWebView()).getLastLoadDataWithBaseURL() != null);
        MraidInterstitialViewController c = ad.call();
        shadowOf(c.getWebView()).getWebViewClient().onPageFinished(c.getWebView(), "about:blank");
        return c;
    }

    /** Starts the ad activity that the display asked for. */
    static void showNext(Application app) {
        Robolectric.buildActivity(MraidInterstitialViewController.InterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }
}
