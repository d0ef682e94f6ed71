package com.cyreno.advertising;

import static com.cyreno.advertising.AdControlJobsTest.idle;
import static com.cyreno.advertising.AdControlJobsTest.start;
import static com.cyreno.advertising.AdControlJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyreno.mwx2.testserver.MWXAdServer;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Banners and native ads through AdControl2, on the SDK stand-ins: a banner from each banner
 * adapter, a native ad from each native adapter, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerNativeTest {

    AdControlJobsTest.Host host = new AdControlJobsTest.Host();

    /** A host's request: its own layout (a framework two-line item) and hooks that count. */
    static class Request extends ACNativeAdRequest {
        int readyCalls, errorCalls;

        Request() {
            super(android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.text2, 0, 0, 0, 0);
        }

        @Override public void nativeAdReady() { readyCalls++; }
        @Override public void nativeAdError() { errorCalls++; }
    }

    int displayEvents() {
        int n = 0;
        for (String e : host.events) if (e.startsWith("AdDisplay:")) n++;
        return n;
    }

    /**
     * A WebView renders nothing under Robolectric, so the MWX2 banner that is loading has its page
     * finished through its WebViewClient once the ad server's ad is in it.
     */
    static void finishMWX2Page(AdControl2 ads) throws Exception {
        Field f = MWMWX2Adapter.class.getDeclaredField("bannerView");
        f.setAccessible(true);
        Callable<ViewGroup> banner = () -> (ViewGroup) f.get(ads.getController().getSourceAdapter("b"));
        waitFor(() -> banner.call() != null && shadowOf((WebView) banner.call().getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        WebView webView = (WebView) banner.call().getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }

    @Test
    public void everyBannerAdapterShowsClearsAndRefreshes() throws Exception {
        MWXAdServer server = MWXAdServer.start();
        server.addAdUnit("mwx2banner");
        try {
            for (String net : new String[] {"AdMob", "Chartboost", "FAN", "InMobi", "MoPub", "Unity", "MWX2"}) {
                boolean mwx2 = net.equals("MWX2");
                host = new AdControlJobsTest.Host();
                AdControl2 ads = start("ads-banner-" + net + ".json", host, true, false);
                Activity act = ads.getController().getActivity();
                if (mwx2) finishMWX2Page(ads);
                assertTrue(net, host.events.contains("bannerReady"));
                FrameLayout parent = new FrameLayout(act);
                View banner = ads.getBanner(act);
                parent.addView(banner);
                ads.clearBanner();
                assertNull(net, banner.getParent());
                JSONObject event = host.lastDisplay();
                assertEquals(net, net + " BANNER", event.getString("network") + " " + event.getString("type"));
                assertTrue(net, event.getLong("responsetime") < 10000);

                // The next banner loaded while the first one showed; a refresh puts a new one in its place.
                idle(0);
                if (mwx2) finishMWX2Page(ads);
                parent.addView(banner = ads.getBanner(act));
                ads.setBannerRefreshTime(30);
                if (mwx2) finishMWX2Page(ads);
                idle(29000);
                assertSame(net, banner, parent.getChildAt(0));
                idle(1000);
                assertEquals(net, 1, parent.getChildCount());
                assertFalse(net, banner == parent.getChildAt(0));
                ads.clearBanner();
                assertEquals(net, 0, parent.getChildCount());
                assertEquals(net, 3, displayEvents());
                assertEquals(net, 3, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.BANNER));
                assertEquals(net, "BANNER=" + net, ads.getLastAdNets());
                // The banner loading at the end is finished too, so no request is left running.
                if (mwx2) finishMWX2Page(ads);
            }
            waitFor(() -> Collections.frequency(server.getHits(), "imp:mwx2banner") >= 4);
            assertEquals(4, Collections.frequency(server.getHits(), "imp:mwx2banner"));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void everyNativeAdapterGivesAnAdToShowClickAndFinish() throws Exception {
        for (String[] row : new String[][] {{"MoPubNative", "MoPub"}, {"MWXNative", "MWX"}}) {
            host = new AdControlJobsTest.Host();
            AdControl2 ads = start("ads-native-" + row[0] + ".json", host, true, false);
            Activity act = ads.getController().getActivity();
            // The location of an interstitial asked for before (there is none) is not the native ad's.
            ads.displayAd("level_end");
            Request req = new Request();
            assertTrue(row[0], ads.getNative(act, req));
            idle(0);
            assertTrue(row[0], req.ready && req.readyCalls == 1 && !req.error);
            assertEquals(row[1], req.unityAdNetName());

            View view = req.getViewForDisplay(new FrameLayout(act));
            assertEquals(req.getNativeAdAttribute("Title"), ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
            assertEquals(req.getNativeAdAttribute("Text"), ((TextView) view.findViewById(android.R.id.text2)).getText().toString());
            assertTrue(req.getNativeAdAttribute("CallToAction").startsWith("Open"));

            req.readyToDisplayNativeAd();
            assertTrue(req.shown);
            assertEquals(1, ads.getTotalAdsDisplayed(MWAdNetController.AdTypes.NATIVE));
            assertEquals("NATIVE=" + row[1], ads.getLastAdNets());
            req.clickOnUIThread();
            idle(0);
            assertTrue(req.clicked);
            req.displayFinished();
            req.displayFinished();
            assertEquals(1, displayEvents());
            JSONObject event = host.lastDisplay();
            assertEquals(row[1] + " NATIVE Y", event.getString("network") + " " + event.getString("type") + " " + event.getString("clicked"));
            assertFalse(event.has("location"));
        }
    }

    @Test
    public void bannerSourceIsDisabledAfterMoreFailuresThanAttemptsAndMoPubUsesTheAmazonBid() throws Exception {
        AdControl2 ads = start("ads-bn-rules.json", host, true, false);
        MWAdNetController c = ads.getController();
        Activity act = c.getActivity();
        Field keywords = MoPubView.class.getDeclaredField("keywords");
        keywords.setAccessible(true);
        // AdMob's empty unit failed once, with attempts 1: it stays, and MoPub, next in order, loaded.
        assertNotNull(c.getSourceAdapter("admob-none"));
        MoPubView banner = (MoPubView) ads.getBanner(act);
        ((MWMoPubAdapter) c.getSourceAdapter("mopub")).onBannerClicked(banner);
        ads.clearBanner();
        assertEquals("Y", host.lastDisplay().getString("clicked"));
        // The Amazon bid asked for with that load came back after it, so only the source's own
        // keywords went out.
        assertEquals("k:v", keywords.get(banner));
        // The next load starts with AdMob again; its second failure disables it.
        idle(0);
        assertNull(c.getSourceAdapter("admob-none"));
        banner = (MoPubView) ads.getBanner(act);
        assertEquals("amznb:bslot,amznp:bslot,k:v", keywords.get(banner));
        ads.clearBanner();
        // The click belonged to the first banner only.
        assertEquals("N", host.lastDisplay().getString("clicked"));
        assertEquals("BANNER=MoPub", ads.getLastAdNets());
    }

    @Test
    public void nativeRequestFallsThroughToAnErrorAndOnlyOneIsOutstanding() {
        AdControl2 ads = start("ads-bn-rules.json", host, true, false);
        MWAdNetController c = ads.getController();
        Activity act = c.getActivity();
        Request first = new Request(), second = new Request();
        assertTrue(ads.getNative(act, first));
        assertFalse(ads.getNative(act, second));
        assertTrue(second.error && second.errorCalls == 1);
        // The first request fails at MWX, then at MoPub, and only then is it flagged.
        idle(0);
        assertEquals(2, c.getSourceAdapter("mwxn-none").attempts);
        assertEquals(2, c.getSourceAdapter("mopubn-none").attempts);
        assertTrue(first.error && !first.ready);
        assertEquals(1, first.errorCalls);
        // A failed request is no longer outstanding.
        assertTrue(ads.getNative(act, second));
        assertFalse(second.error);
    }

    @Test
    public void anMWXNativeRequestWaitsForTheSdkToFinishStarting() {
        MWMWXAdapter.initialized = false;
        MWMWXAdapter.sdkReady = false;
        final AdControl2 ads = new AdControl2(Robolectric.buildActivity(MWActivity.class).setup().get(), "ads-native-MWXNative.json", host, true, false);
        final Request request = new Request();
        // The host's request runs after the networks start and before the SDK says it has started.
        ads.getController().handler.post(() -> ads.getNative(ads.getController().getActivity(), request));
        idle(0);
        assertTrue(request.error && request.readyCalls == 0);
    }
}
