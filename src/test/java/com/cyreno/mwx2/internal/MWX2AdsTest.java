/*
 * Drives the MWX2 ad kinds (interstitial, rewardable, banner, payload ads, session start, OM
 * viewability and the in-app browser) against a local ad server, checking listener events in order
 * and the tracker hits the server records. Each test gets its own server from setUp, which
 * tearDown stops. The events list is shared state that the single Recorder fills for all three
 * listener interfaces. The helpers wait for a creative to be handed to its WebView and then call
 * onPageFinished, because nothing renders here. They also launch whichever activity the code last
 * started, after checking its class.
 */
package com.cyreno.mwx2.internal;

import static com.cyreno.advertising.AdControlJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.cyreno.advertising.AdControl2;
import com.cyreno.common.CyrenoOmidViewabilitySession;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBannerView;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.testserver.MWXAdServer;
import com.iab.omid.library.mobilityware.adsession.AdSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The MWX2 ads against the ad server stand-in on loopback. Under Robolectric a WebView renders
 * nothing, so page loads and link clicks are driven through the WebViewClient the code installs.
 */
@RunWith(RobolectricTestRunner.class)
public class MWX2AdsTest {

    /**
     * Replaced in every setUp, so hits and requests never carry over between tests.
     */
    private MWXAdServer server;
    private Application app;
    /**
     * Interstitial and rewardable callbacks write the same words ("loaded", "shown"…), so
     * assertions check the order of events, not which ad kind sent them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One instance serves as the interstitial, rewardable and banner listener.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // A free port for each test, so a late tracker hit never reaches the next test's server.
        server = MWXAdServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server's port and threads are released.
        server.stop();
    }

    @Test
    public void interstitialLoadsShowsTracksClickOpensBrowserAndDismisses() throws Exception {
        server.addAdUnit("inter1");
        // The cast to the internal Interstitial reaches getMraidViewController, omManager and
        // setHostname, which the public type does not offer.
        final Interstitial ad = (Interstitial) MWXInterstitial.getInterstitial(app, "inter1");
        // Points the ad's requests at this test's server instead of a default host.
        ad.setHostname(server.getAdUrl());
        ad.setListener(recorder);
        ad.loadAd();

        // The loaded event is only expected after onPageFinished, which pageLoaded calls once the
        // creative is in the WebView.
        final WebView webView = pageLoaded(ad.getMraidViewController());
        assertEquals(List.of("loaded"), events);
        assertTrue(ad.isAdReady());
        assertEquals("creative-inter1", ad.getAdResponse().getCreativeId());
        // The reply for inter1 carries no OM flag, so no viewability session is made; compare
        // omEnabledUnitRunsItsDisplaySession.
        assertNull("OM stays off unless the reply enables it", ad.omManager.session);

        ad.showAd();
        // showAd only asks for the activity; the events are checked after startNext has built and
        // set up that InterstitialActivity.
        final ActivityController<?> shown = startNext(MraidInterstitialViewController.InterstitialActivity.class);
        assertEquals(List.of("loaded", "show", "shown"), events);
        // Tracker hits are named kind:unit; awaitHit waits up to 5000 ms and reports whether the
        // hit came.
        assertTrue(server.awaitHit("imp:inter1", 5000));

        final String landing = "https://" + server.getHost() + "/landing?unit=inter1";
        // A true return means the WebView does not load the landing page itself; the click is
        // reported and MWXBrowser is started with that URL instead.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, landing));
        assertEquals("clicked", last());
        assertTrue(server.awaitHit("click:inter1", 5000));
        final ActivityController<MWXBrowser> browser = startNext(MWXBrowser.class);
        assertEquals(landing, shadowOf(browserWebView(browser.get())).getLastLoadedUrl());
        // Takes the browser through its lifecycle before the close, so the ad's dismissal is
        // tested on its own.
        browser.pause().stop().destroy();

        // The close button dismisses the ad, clears its ready state, sends the dismiss tracker and
        // finishes the shown activity.
        ad.getMraidViewController().getCloseButton().performClick();
        assertEquals("dismissed", last());
        assertFalse(ad.isAdReady());
        assertTrue(server.awaitHit("dismiss:inter1", 5000));
        assertTrue(shown.get().isFinishing());

        // The next request reports the shown and clicked ad in its device context.
        ad.loadAd();
        // Reloading the same object sends a new request, which is the server's last recorded one.
        pageLoaded(ad.getMraidViewController());
        final MWXAdServer.Request request = server.getRequests().get(server.getRequests().size() - 1);
        final JSONObject ext = new JSONObject(request.body).getJSONObject("ext");
        assertEquals("POST", request.method);
        // lastclick is 1 because the previous ad was clicked; impdepth and clickrate are only
        // checked as lower bounds.
        assertEquals(1, ext.getInt("lastclick"));
        assertTrue(ext.getInt("impdepth") >= 1 && ext.getInt("clickrate") >= 1);
    }

    @Test
    public void rewardableRewardsTheCurrencyTheServerSent() throws Exception {
        // rewarded("Coins", "5") makes the reply carry that currency and amount.
        server.addAdUnit("rew1").rewarded("Coins", "5");
        final Rewardable ad = (Rewardable) MWXRewardable.getRewardable(app, "rew1");
        ad.setHostname(server.getAdUrl());
        ad.setListener(recorder);
        ad.loadAd();
        final WebView webView = pageLoaded(ad.getMraidViewController());
        ad.showAd();
        startNext(MraidInterstitialViewController.InterstitialActivity.class);

        // The reward link reports the currency at once, but the user is rewarded only after the
        // close, so "reward:Coins:5" comes last, after dismiss and dismissed.
        client(webView).shouldOverrideUrlLoading(webView, "mraid://MWX2Reward");
        assertEquals("currency:Coins:5", last());
        client(webView).shouldOverrideUrlLoading(webView, "mraid://close");
        assertEquals(List.of("loaded", "show", "shown", "currency:Coins:5", "dismiss", "dismissed", "reward:Coins:5"), events);
        assertTrue(server.awaitHit("imp:rew1", 5000));

        // A Unity ad watched to the end rewards with its own reward; the HTML ad after it shows,
        // and closed before its reward, rewards nothing.
        server.addAdUnit("rew1").customEvent("unity", "{\"placement_id\":\"u1\"}");
        // Matches the placement_id in the custom event the server now returns for rew1.
        ad.setUnityPlacement("u1");
        ad.loadAd();
        // This path has no creative page to finish, so the test waits on the listener instead of
        // calling pageLoaded.
        waitFor(() -> last().equals("loaded"));
        ad.showAd();
        waitFor(() -> last().startsWith("reward"));
        // The reward comes from the Unity path, Dollar 1, not the Coins 5 the earlier HTML reply
        // carried.
        assertEquals("reward:Dollar:1", last());
        // Registering rew1 again with no options makes the next reply a plain HTML ad.
        server.addAdUnit("rew1");
        ad.loadAd();
        final WebView second = pageLoaded(ad.getMraidViewController());
        ad.showAd();
        startNext(MraidInterstitialViewController.InterstitialActivity.class);
        // Closing without the reward link first leaves "dismissed" last, with no reward event
        // after it.
        client(second).shouldOverrideUrlLoading(second, "mraid://close");
        assertEquals("dismissed", last());
    }

    @Test
    public void bannerViewLoadsAndReportsAClick() throws Exception {
        server.addAdUnit("ban1");
        // The banner view gets an activity with it set as the content view.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MWXBannerView view = new MWXBannerView(activity);
        activity.setContentView(view);
        view.setAdUnitIdentifier("ban1");
        view.setHostname(server.getAdUrl());
        view.setListener(recorder);
        view.loadAd();

        // The WebView is reached as the first child of the Banner, which is the view's first
        // child.
        final WebView webView = (WebView) ((Banner) view.getChildAt(0)).getChildAt(0);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // Finishing the page is what makes the banner report loaded.
        client(webView).onPageFinished(webView, "about:blank");
        assertEquals(List.of("banner-loaded"), events);
        assertEquals("creative-ban1", view.getAdResponse().getCreativeId());
        assertTrue(server.awaitHit("imp:ban1", 5000));

        client(webView).shouldOverrideUrlLoading(webView, "https://" + server.getHost() + "/landing?unit=ban1");
        // One landing link gives both clicked and expanded, in that order.
        assertEquals(List.of("banner-loaded", "banner-clicked", "banner-expanded"), events);
        assertTrue(server.awaitHit("click:ban1", 5000));
        // The click opened MWXBrowser; it is checked to be the next activity and destroyed.
        startNext(MWXBrowser.class).destroy();
    }

    @Test
    public void unknownAdUnitGetsNoFillAndTheListenerHearsOfIt() throws Exception {
        // unknown1 is never added to the server, so the request gets no fill.
        final MWXInterstitial ad = MWXInterstitial.getInterstitial(app, "unknown1");
        ad.setHostname(server.getAdUrl());
        ad.setListener(recorder);
        ad.loadAd();
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("failed"), events);
        // The ad request is the only hit, so no tracker is called for a failed request.
        assertEquals(List.of("ad:unknown1"), server.getHits());
        assertFalse(ad.isAdReady());
    }

    @Test
    public void failTimerFailsASlowAdAndHitsTheFailUrl() throws Exception {
        // The timeout is in seconds: "1" gives a 1000 ms fail timer, as "5" gives 5000 in the
        // payload test.
        server.addAdUnit("slow1").adTimeout("1");
        final Interstitial ad = (Interstitial) MWXInterstitial.getInterstitial(app, "slow1");
        ad.setHostname(server.getAdUrl());
        ad.setListener(recorder);
        ad.loadAd();
        waitFor(() -> ad.getMraidViewController() != null
                && shadowOf(ad.getMraidViewController().getWebView()).getLastLoadDataWithBaseURL() != null);

        // The page is never finished, so the timer is left to run: 999 ms of main-looper time fire
        // nothing, and the 1000th ms fails the ad.
        ShadowLooper.idleMainLooper(999, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of("failed"), events);
        // A failed ad drops its controller, so a later load builds a new one.
        assertNull(ad.getMraidViewController());
        assertTrue(server.awaitHit("fail:slow1", 5000));
    }

    @Test
    public void payloadLoadsItsFirstAdAndABadPayloadFails() throws Exception {
        // No hostname is set: a payload ad is loaded from the string given and needs no request.
        final MWXInterstitial ad = MWXInterstitial.getInterstitial(app, "payload1");
        ad.setListener(recorder);
        // The payload holds an ads list; each ad has headers as single-key objects and the
        // creative HTML as payload. Only the first ad is used.
        ad.loadAdPayload("{\"ads\":[{\"headers\":[{\"X-Adtype\":\"html\"},{\"X-CreativeId\":\"77\"},"
                + "{\"X-AdTimeout\":\"5\"}],\"payload\":\"<html>payload ad</html>\"}]}");
        final MraidInterstitialViewController controller = ((Interstitial) ad).getMraidViewController();
        // The creative is already in the WebView when loadAdPayload returns, so it can be read
        // without waiting.
        assertEquals("<html>payload ad</html>", shadowOf(controller.getWebView()).getLastLoadDataWithBaseURL().data);
        pageLoaded(controller);
        assertEquals(List.of("loaded"), events);
        assertEquals("77", ad.getAdResponse().getCreativeId());
        // X-AdTimeout "5" becomes 5000 ms.
        assertEquals(5000, ad.getAdResponse().getMWX2AdTimeout());

        // An empty ads list reports failure and clears the ready state of the ad loaded before it.
        ad.loadAdPayload("{\"ads\":[]}");
        assertEquals(List.of("loaded", "failed"), events);
        assertFalse(ad.isAdReady());
    }

    @Test
    public void startSessionStoresTheDeviceIdThatAdControl2Returns() throws Exception {
        // startSessionSent is a static flag; it is cleared so this call sends the session start.
        MWXSettings.startSessionSent = false;
        MWXSettings.startSession(app, server.getHost());
        // Waits until the global ID AdControl2 returns equals the device ID the server handed out.
        waitFor(() -> server.getDeviceId().equals(AdControl2.getMWXGlobalID()));
        final JSONObject body = new JSONObject(server.getRequests().get(0).body);
        // The session start is the server's first hit and its first request body.
        assertEquals("startsession", server.getHits().get(0));
        // The session start time is set, so the duration counts from it and not from 1970.
        assertTrue(Long.parseLong(body.getJSONObject("ext").getString("sessionduration")) < 60);
    }

    @Test
    public void omEnabledUnitRunsItsDisplaySession() throws Exception {
        // omViewability makes the reply turn OM on for this unit.
        server.addAdUnit("om1").omViewability();
        final Interstitial ad = (Interstitial) MWXInterstitial.getInterstitial(app, "om1");
        ad.setHostname(server.getAdUrl());
        ad.setListener(recorder);
        ad.loadAd();
        final WebView webView = pageLoaded(ad.getMraidViewController());

        // The OMID session is private to CyrenoOmidViewabilitySession, so it is read through
        // reflection.
        final Field field = CyrenoOmidViewabilitySession.class.getDeclaredField("webAdSession");
        field.setAccessible(true);
        final AdSession session = (AdSession) field.get(ad.omManager.session);
        assertTrue(session.isStarted());
        // The session is measuring the ad's own WebView.
        assertEquals(webView, session.getAdView());
        ad.showAd();
        startNext(MraidInterstitialViewController.InterstitialActivity.class);
        // The impression is recorded once the ad's activity has been set up.
        assertTrue(session.isImpressionOccurred());
    }

    @Test
    public void browserOpensItsButtonsWorkAndItCloses() throws Exception {
        // open starts MWXBrowser through the application; startNext builds it from that intent.
        MWXBrowser.open(app, "https://example.test/one");
        final ActivityController<MWXBrowser> controller = startNext(MWXBrowser.class);
        final MWXBrowser browser = controller.get();
        final WebView webView = browserWebView(browser);
        assertEquals("https://example.test/one", shadowOf(webView).getLastLoadedUrl());

        // canGoBack is set before onPageFinished, since the bar's buttons are updated from it:
        // child 0 turns on and child 1 stays off.
        shadowOf(webView).setCanGoBack(true);
        client(webView).onPageFinished(webView, "https://example.test/two");
        // The browser's button bar has the view ID 1.
        final android.view.ViewGroup bar = browser.findViewById(1);
        assertTrue(bar.getChildAt(0).isEnabled());
        assertFalse(bar.getChildAt(1).isEnabled());
        // Child 0 calls goBack and child 2 calls reload, each once.
        bar.getChildAt(0).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        bar.getChildAt(2).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // An intent link that no installed app takes loads its fallback URL.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "intent://x#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Fexample.test%2Ffb;end"));
        // The percent-encoded browser_fallback_url is decoded and loaded in the same WebView.
        assertEquals("https://example.test/fb", shadowOf(webView).getLastLoadedUrl());
        // Child 3 closes the browser by finishing its activity.
        bar.getChildAt(3).performClick();
        assertTrue(browser.isFinishing());

        // Once closed, the browser can open again.
        controller.pause().stop().destroy();
        // A second open after destroy must start the activity again.
        MWXBrowser.open(app, "https://example.test/three");
        startNext(MWXBrowser.class).destroy();
    }

    // Helpers

    private WebView pageLoaded(final MraidInterstitialViewController controller) throws Exception {
        // Runs the looper until the creative reaches loadDataWithBaseURL; calling onPageFinished
        // before that would have no content to finish.
        waitFor(() -> shadowOf(controller.getWebView()).getLastLoadDataWithBaseURL() != null);
        final WebView webView = controller.getWebView();
        client(webView).onPageFinished(webView, "about:blank");
        return webView;
    }

    private static WebViewClient client(final WebView webView) {
        // The client the ad code installed, through which link clicks and page ends are sent.
        return shadowOf(webView).getWebViewClient();
    }

    private <T extends Activity> ActivityController<T> startNext(final Class<T> activityClass) {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        // Checks the target class first, so a wrong activity fails here rather than being built as
        // the wrong type.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    private static WebView browserWebView(final MWXBrowser browser) {
        // The WebView is found among the siblings of the button bar, in the bar's parent.
        final android.view.ViewGroup container = (android.view.ViewGroup) ((android.view.ViewGroup) browser.findViewById(1).getParent());
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) return (WebView) container.getChildAt(i);
        }
        // Thrown when no child of that parent is a WebView.
        throw new AssertionError("no WebView");
    }

    private String last() {
        // Throws when events is empty, so callers use it only after at least one event has
        // arrived.
        return events.get(events.size() - 1);
    }

    /**
     * Records each callback as a short word; rewards and currency are recorded as type:amount so
     * their values are checked too.
     */
    private class Recorder implements MWXInterstitialListener, MWXRewardableListener, MWXBannerListener {
        @Override public void onInterstitialLoaded(MWXInterstitial i) { events.add("loaded"); }
        @Override public void onInterstitialFailed(MWXInterstitial i) { events.add("failed"); }
        @Override public void onInterstitialShow(MWXInterstitial i) { events.add("show"); }
        @Override public void onInterstitialShown(MWXInterstitial i) { events.add("shown"); }
        @Override public void onInterstitialClicked(MWXInterstitial i) { events.add("clicked"); }
        @Override public void onInterstitialDismissed(MWXInterstitial i) { events.add("dismissed"); }
        /**
         * A FAN payload would show up as "fan"; no test expects it.
         */
        @Override public void interstitialHasFANPayload(String payload, String placement) { events.add("fan"); }
        @Override public void onRewardableLoaded(MWXRewardable r) { events.add("loaded"); }
        @Override public void onRewardableFailed(MWXRewardable r) { events.add("failed"); }
        @Override public void onRewardableShow(MWXRewardable r) { events.add("show"); }
        @Override public void onRewardableShown(MWXRewardable r) { events.add("shown"); }
        @Override public void onRewardableClicked(MWXRewardable r) { events.add("clicked"); }
        @Override public void onRewardableDismiss(MWXRewardable r) { events.add("dismiss"); }
        @Override public void onRewardableDismissed(MWXRewardable r) { events.add("dismissed"); }
        @Override public void onRewardableRewardUser(MWXRewardable r, MWXReward reward) { events.add("reward:" + reward.type + ":" + reward.amount); }
        @Override public void setRewardedCurrencyData(String currency, String amount) { events.add("currency:" + currency + ":" + amount); }
        @Override public void onBannerLoaded(MWXBanner b) { events.add("banner-loaded"); }
        @Override public void onBannerFailed(MWXBanner b) { events.add("banner-failed"); }
        @Override public void onBannerClicked(MWXBanner b) { events.add("banner-clicked"); }
        @Override public void onBannerExpanded(MWXBanner b) { events.add("banner-expanded"); }
        @Override public void onBannerCollapsed(MWXBanner b) { events.add("banner-collapsed"); }
    }
}
