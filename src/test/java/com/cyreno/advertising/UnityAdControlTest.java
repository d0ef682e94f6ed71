/*
 * Starts the ad stack the way a Unity game does and checks what the game hears. It calls
 * UnityAdControl.start with a listener, checks that the static activity, the instance and the
 * SFLUtils context are set, and checks that the controller is marked as Unity with the version
 * passed in. It then shows a rewarded ad and checks the order of listener callbacks. The listener
 * is a dynamic proxy that records each call except logEvent.
 */
package com.cyreno.advertising;

import static com.cyreno.advertising.AdControlJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyreno.sflnativeandroidutils.SFLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's start as a Unity game makes it: UnityAdControl started with the game's listener,
 * then a rewarded ad shown.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest {

    @Test
    public void theGameHearsOfTheDismissalAndTheReward() {
        final List<String> heard = new ArrayList<>();
        // A proxy answers every listener method through one handler, so new methods on
        // UnityAdControlListener need no change here.
        UnityAdControlListener game = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityAdControlListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Arrays.toString turns the reward call's single argument into "[1]",
                        // giving "adRewarded[1]"; a call with no arguments has null args and
                        // records only its name.
                        if (!method.getName().equals("logEvent")) heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return null;
                    }
                });
        MWActivity activity = Robolectric.buildActivity(MWActivity.class).setup().get();
        UnityAdControl unity = UnityAdControl.start(activity, "unity-start.json", true, false, "2021.3.1", game);
        assertSame(activity, UnityAdControl.activity);
        assertSame(unity, UnityAdControl.instance);
        assertSame(activity.getApplicationContext(), SFLUtils.GetContext());
        // Runs the posted start work so the params are read and adParamsReady has fired before the
        // controller is inspected.
        idle(0);
        AdControl2 ads = unity.getAdControl();
        assertTrue(ads.getController().unity);
        assertEquals("2021.3.1", ads.getController().unityVersion);

        ads.activateRewardedAd();
        idle(0);
        assertTrue(ads.displayRewardedAd());
        idle(0);
        // An exact list, so the dismissal must come before the reward, and adParamsReady must be
        // heard once only.
        assertEquals(Arrays.asList("adParamsReady", "adDismissed", "adRewarded[1]"), heard);
    }
}
