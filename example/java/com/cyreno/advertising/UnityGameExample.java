package com.cyreno.advertising;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.testserver.MWXAdServer;
import com.cyreno.solitairenativeandroidutils.SolitaireNativeDataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: plays the Unity game's part, under Robolectric, on the ad networks' stand-ins, with
 * the ad params in src/test/assets/ads-example.json, and the MWX ad server stand-in on the loopback
 * port that the start profile sets (mwx.server.port, the params' primaryhost). It prints what the game hears and what its
 * calls give back, and asserts nothing. Run by  mvn -Pstart test  (not part of the tests).
 * The game calls through JNI, which ignores Java access, so the example sits in the package to
 * reach the native request's members.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /** The game's own activity. */
    public static class GameActivity extends MWActivity {
    }

    /** The game's listener: prints each callback. */
    static class GameListener implements UnityAdControlListener {
        boolean nativeDone;

        public void adClick(String buttonText, String imageName, String imageURL) { print("heard adClick " + buttonText + " " + imageName + " " + imageURL); }
        public void adDismissed() { print("heard adDismissed"); }
        public void adRewarded(int reward) { print("heard adRewarded " + reward); }
        public void adParamsReady() { print("heard adParamsReady"); }
        public void firstInterstitialLoaded() { print("heard firstInterstitialLoaded"); }
        public void adBannerReady() { print("heard adBannerReady"); }
        public void adDisplayTimeout() { print("heard adDisplayTimeout"); }
        public void requestSuccess() { print("heard requestSuccess"); nativeDone = true; }
        public void requestError() { print("heard requestError"); nativeDone = true; }
        public void logAdData(String data) { print("heard logAdData " + data); }
        public void logEvent(String key, String data) { print("heard logEvent " + key + " " + data); }
        public void adCrashData(String className, String methodName) { print("heard adCrashData " + className + "." + methodName); }
    }

    static void print(String line) {
        System.out.println("game: " + line);
    }

    static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void play() throws Exception {
        MWXAdServer server = MWXAdServer.start();
        server.addAdUnit("example-inter");
        Application app = RuntimeEnvironment.getApplication();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameListener game = new GameListener();
        UnityAdControl unity = UnityAdControl.start(activity, "ads-example.json", true, true, "2021.3.1f1", game);
        AdControl2 ads = unity.getAdControl();
        run(0);
        ads.activateRewardedAd();
        run(1000);

        // Android's part, which Robolectric leaves out: the MWX2 ad's page finishes loading in
        // its WebView, and its activity starts; then the player closes the ad.
        MraidInterstitialViewController mwx2Ad = AdapterRunsTest.pageLoaded(() -> Interstitial.exists("example-inter")
                ? Interstitial.getInterstitial(app, "example-inter", null).getMraidViewController() : null);
        print("displayAd: " + ads.displayAd());
        AdapterRunsTest.showNext(app);
        mwx2Ad.getCloseButton().performClick();
        run(0);
        print("last interstitial network: " + ads.getLastDisplayAdNetworkName());

        print("displayRewardedAd: " + ads.displayRewardedAd());
        run(0);
        print("last rewarded network: " + ads.getLastRewardedAdNetworkName());

        View banner = ads.getBanner(activity);
        print("getBanner: " + banner);
        FrameLayout bannerSpace = new FrameLayout(activity);
        bannerSpace.addView(banner);
        activity.setContentView(bannerSpace);
        ads.clearBanner();
        run(0);

        ACNativeAdRequest nativeAd = unity.getNativeAd();
        for (int i = 0; i < 100 && !game.nativeDone; i++) {
            run(0);
            Thread.sleep(50);
        }
        print("native ad from " + nativeAd.unityAdNetName() + ": " + nativeAd.getNativeAdAttribute("Title") + " | "
                + nativeAd.getNativeAdAttribute("Text") + " | " + nativeAd.getNativeAdAttribute("CallToAction"));
        print("native images: icon " + unity.getNativeImageFile("IconImage") + ", main " + unity.getNativeImageFile("MainImage"));
        nativeAd.readyToDisplayNativeAd();
        print("native impression: shown=" + nativeAd.shown);
        nativeAd.clickOnUIThread();
        run(0);
        print("native click: clicked=" + nativeAd.clicked);
        nativeAd.displayFinished();

        ads.revokeConsent();
        ads.optOutCCPA();
        run(0);
        print("consent revoked, sale of data opted out, CCPA string " + ads.getController().getCCPAPrivacyString());
        print("totals: " + ads.getTotalAdsDisplayed() + " ads, revenue " + ads.getTotalAdsRevenue() + ", last " + ads.getLastAdNets());

        print("save data, scores: " + SolitaireNativeDataLoader.GetWinningDealScoresData());
        print("save data, daily challenges: " + SolitaireNativeDataLoader.GetDailyChallengeData());
        print("MWX ad server hits: " + server.getHits());
        server.stop();
    }
}
