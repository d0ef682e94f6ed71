package com.cyreno.mwx2.internal.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * An HTML ad shown full screen in a WebView, with a close button, from an application context.
 * The page loads at once in loadHtml; its end reports onLoaded, and the fail timer reports
 * onFailed when that takes longer than the ad timeout. A link the ad follows is a click. A link
 * with the "mraid" scheme is a bridge command, named by its host and carrying its query
 * parameters: "mraid://close" closes the ad, and any other, e.g. "mraid://MNHideClose" or
 * "mraid://MNReward?type=Coins&amount=5", goes to onBridge. All of this runs on the main thread.
 */
public class MraidInterstitialViewController {

    private static final String BRIDGE_SCHEME = "mraid";

    /**
     * The controller whose ad the activity is to show. One full-screen ad is shown at a time.
     */
    private static MraidInterstitialViewController showing;

    private final Context context;
    private final MraidInterstitialListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView webView;
    private final ImageButton closeButton;
    private final Runnable failTimer = new Runnable() {
        @Override
        public void run() {
            fail();
        }
    };

    private String mwxNativeBrowserClick = "0";
    private String failUrl;
    private boolean loaded;
    private boolean dismissed;
    private boolean destroyed;
    private Activity activity;

    /**
     * The OM manager is driven by the ad that owns this controller, through getWebView and
     * getCloseButton, so it is not kept here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public MraidInterstitialViewController(final Context context, final MraidInterstitialListener listener, final MWX2OMManager omManager) {
        this.context = context;
        this.listener = listener;

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                handleUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (!loaded && !destroyed) {
                    loaded = true;
                    listener.onLoaded(MraidInterstitialViewController.this);
                }
            }
        });

        closeButton = new ImageButton(context);
        closeButton.setImageResource(R.drawable.ic_close_white_24dp);
        closeButton.setBackgroundColor(0x80000000);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public View getCloseButton() {
        return closeButton;
    }

    /**
     * "1" opens a clicked link in the device's browser; anything else in MWXBrowser.
     */
    public void setMwxNativeBrowserClick(final String mwxNativeBrowserClick) {
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;
    }

    /**
     * The page loads at once whether or not precacheRequired asks for it, so the ad is cached
     * before it can be shown either way. The fail URL is hit when the timer runs out.
     */
    public void loadHtml(final String html, final String baseUrl, final String failUrl, final long adTimeoutMs, final boolean precacheRequired) {
        this.failUrl = failUrl;
        loaded = false;
        handler.postDelayed(failTimer, adTimeoutMs);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Safe to call when no timer runs.
     */
    public void stopFailTimer() {
        handler.removeCallbacks(failTimer);
    }

    private void fail() {
        if (loaded || destroyed) {
            return;
        }
        if (failUrl != null && !failUrl.isEmpty()) {
            TrackerRequestHandler.track(failUrl + "&failreason=" + Uri.encode("MWX2 timeout"), RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                }

                @Override
                public void processTrackerError(final Throwable error) {
                    Log.e("MWX2", "Error sending fail url: " + error);
                }
            });
        }
        listener.onFailed(this);
    }

    /**
     * Reports onShow, then starts the activity, which reports onShown once the ad is on screen.
     */
    public void show() {
        showing = this;
        listener.onShow(this);
        final Intent intent = new Intent(context, InterstitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the activity and frees the WebView. Listeners call it from inside onFailed and
     * onDismiss, and again after it has run.
     */
    public void destroy() {
        destroyed = true;
        stopFailTimer();
        if (activity != null) {
            activity.finish();
            activity = null;
        }
        if (showing == this) {
            showing = null;
        }
        detach(webView);
        detach(closeButton);
        webView.destroy();
    }

    private static void detach(final View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * onDismiss, then onDismissed, once.
     */
    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        listener.onDismiss(this);
        listener.onDismissed(this);
    }

    private void handleUrl(final String url) {
        final Uri uri = Uri.parse(url);
        if (BRIDGE_SCHEME.equals(uri.getScheme())) {
            final String command = uri.getHost();
            final Map<String, String> parameters = new HashMap<>();
            for (final String name : uri.getQueryParameterNames()) {
                parameters.put(name, uri.getQueryParameter(name));
            }
            if ("close".equals(command)) {
                dismiss();
            } else {
                listener.onBridge(this, command, parameters);
            }
            return;
        }

        listener.onClick(this);
        if ("1".equals(mwxNativeBrowserClick)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (final ActivityNotFoundException e) {
                Log.e("MWX2", "no activity for " + url);
            }
        } else {
            MWXBrowser.open(context, url);
        }
    }

    /**
     * The full-screen window of the controller being shown. Leaving it by the back key closes the
     * ad only while the close button is visible.
     */
    public static class InterstitialActivity extends Activity {

        private MraidInterstitialViewController controller;

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            controller = showing;
            if (controller == null || controller.destroyed) {
                finish();
                return;
            }
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final FrameLayout layout = new FrameLayout(this);
            detach(controller.webView);
            detach(controller.closeButton);
            layout.addView(controller.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            layout.addView(controller.closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            setContentView(layout);

            controller.activity = this;
            controller.listener.onShown(controller);
        }

        @Override
        public void onBackPressed() {
            if (controller != null && controller.closeButton.getVisibility() == View.VISIBLE) {
                controller.dismiss();
            }
        }

        /**
         * An activity that goes away by other means still dismisses its ad.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            if (controller != null && controller.activity == this) {
                controller.activity = null;
                controller.dismiss();
            }
        }
    }
}
