/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Initialization completes at once and is reported on the main looper. */
public class AudienceNetworkAds {

    private static boolean initialized;

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    /**
     * InitResult holds nothing in this stub, unlike the SDK's, which reports isSuccess and a
     * message; here every initialization simply succeeds.
     */
    public static class InitResult {
        InitResult() {
        }
    }

    public static class InitSettingsBuilder {
        private InitListener initListener;

        InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener initListener) {
            this.initListener = initListener;
            return this;
        }

        public void initialize() {
            final InitListener listener = initListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    initialized = true;
                    if (listener != null) listener.onInitialized(new InitResult());
                }
            });
        }
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }
}
