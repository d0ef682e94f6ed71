/*
 * Shows one HTML banner ad at a time and reports its life cycle to an optional listener. loadAd
 * turns the factory parameters into keywords and posts the request through DefaultRequestHandler,
 * and the reply's HTML goes into the WebView. The WebView client then turns the first page finish
 * into the impression and any navigation into a click. The refresh runnable, the main-thread
 * handler and the stored extraParameters link each result to the next request, while
 * MWXContextualParamsUtil's banner counters are updated on each impression and click.
 */
package com.cyreno.mwx2.internal;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.Locale;
import java.util.Map;

/**
 * A banner: the HTML ad in a WebView inside this view. The page's end reports loaded and fires the
 * impression tracker; a link the ad follows is a click, which fires the click tracker and opens
 * the landing page over the app (expanded) until the banner's window has the focus again
 * (collapsed). With an interval above 0, the next ad is requested that many seconds after each
 * result. All on the main thread.
 */
@SuppressLint("ViewConstructor")
public class Banner extends MWXBanner {

    private final String adUnitId;
    private final Map<String, String> parameters;
    /**
     * Bound to the main looper, so the refresh runs on the main thread whatever thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView webView;
    /**
     * Passed to AdRequestUrlBuilder as its base URL, so it must be a full URL with scheme and
     * path; while it is null, the request fails and processError runs.
     */
    private String hostname;
    private int autoRefreshInterval;
    private MWXBannerListener listener;
    /**
     * Null until the first reply with an ad, which keeps onPageFinished from reporting a page
     * before any ad.
     */
    private AdResponse adResponse;
    private Map<String, String> extraParameters;
    /**
     * Reset to false by each new reply, so only the first page finish of each ad counts as its
     * impression.
     */
    private boolean loaded;
    private boolean expanded;

    /**
     * Repeats the last load with the same extra parameters it was given.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadAd(extraParameters);
        }
    };

    public static Banner getBanner(final Context context, final String adUnitId, final int autoRefreshInterval, final Map<String, String> parameters) {
        return new Banner(context, adUnitId, autoRefreshInterval, parameters);
    }

    public static Banner getBanner(final Context context, final String adUnitId, final int autoRefreshInterval) {
        return getBanner(context, adUnitId, autoRefreshInterval, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private Banner(final Context context, final String adUnitId, final int autoRefreshInterval, final Map<String, String> parameters) {
        super(context);
        this.adUnitId = adUnitId;
        this.autoRefreshInterval = autoRefreshInterval;
        this.parameters = parameters;

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning true keeps the ad page in the WebView; the link opens outside it
                // through click instead.
                click(url);
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // A page can report finished more than once; the guard makes each ad fire its
                // impression tracker and onBannerLoaded only once.
                if (!loaded && adResponse != null) {
                    loaded = true;
                    shown();
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    /**
     * Null is allowed, and silences the banner.
     */
    @Override
    public void setListener(final MWXBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAutoRefreshInterval(final int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    /**
     * The factory's parameters are sent as "k:v,k:v" keywords, and this method's map as extra
     * params, as the interstitial does.
     */
    @Override
    public void loadAd(final Map<String, String> extraParameters) {
        this.extraParameters = extraParameters;
        // A manual load cancels a pending refresh, so two refresh chains never run at once.
        handler.removeCallbacks(refresh);

        final StringBuilder keywords = new StringBuilder();
        if (parameters != null) {
            for (final String key : parameters.keySet()) {
                // For example, parameters {gdpr=0, age=30} give "gdpr:0,age:30", in the map's key
                // order. Keys and values are not escaped here; the URL builder encodes the whole q
                // value.
                keywords.append(String.format(Locale.US, "%s%s:%s", keywords.length() > 0 ? "," : "", key, parameters.get(key)));
            }
        }
        final AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(getContext(), hostname, adUnitId, keywords.toString());
        adRequestUrlBuilder.setExtraParams(extraParameters);

        new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {
            @Override
            public void processResponse(final AdResponse response) {
                adResponse = response;
                loaded = false;
                final Uri url = Uri.parse(response.getUrl());
                webView.loadDataWithBaseURL(String.format(Locale.US, "%s://%s", "http", url.getHost()), response.getResponse(), "text/html", "UTF-8", null);
            }

            @Override
            public void processError(final AdResponse response) {
                Log.d("MWX2", String.format(Locale.US, "failed to request banner %s", response.getUrl()));
                if (listener != null) {
                    listener.onBannerFailed(Banner.this);
                }
                // A failed request also schedules the next one, so a banner with an interval keeps
                // retrying after a no-fill.
                scheduleRefresh();
            }
        }, MWXContextualParamsUtil.AdType.MWX_BANNER).execute(RequestData.getInstance(getContext()));
    }

    /**
     * Payloads are not used for banners.
     */
    @Override
    public void loadAdPayload(final String payload) {
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    private void shown() {
        // Raises the banner impression depth by 1 and clears the last-click flag that a click sets
        // to 1.
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER) + 1);
        MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
        track(adResponse.getImpressionTrackingUrl());
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
        // The interval counts from the impression, not from the request.
        scheduleRefresh();
    }

    private void click(final String url) {
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
        MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 1);
        if (adResponse != null) {
            track(adResponse.getClickTrackingUrl());
        }
        if (listener != null) {
            listener.onBannerClicked(this);
        }
        if (adResponse != null && "1".equals(adResponse.getMWXNativeBrowserClick())) {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (final ActivityNotFoundException e) {
                Log.e("MWX2", "no activity for " + url);
                // Without an activity for the URL, the banner stays collapsed and no expanded
                // event fires.
                return;
            }
        } else {
            MWXBrowser.open(getContext(), url);
        }
        expanded = true;
        if (listener != null) {
            listener.onBannerExpanded(this);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only the first focus gain after an expansion reports collapsed.
        if (hasWindowFocus && expanded) {
            expanded = false;
            if (listener != null) {
                listener.onBannerCollapsed(this);
            }
        }
    }

    /**
     * A banner taken off the screen stops refreshing.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Reattaching does not restart the refresh; only the next loadAd does.
        handler.removeCallbacks(refresh);
    }

    private void scheduleRefresh() {
        if (autoRefreshInterval > 0) {
            // For example, an interval of 30 posts the refresh after 30000 ms. The long factor
            // keeps large intervals from overflowing int, and 0 or less turns refresh off.
            handler.postDelayed(refresh, autoRefreshInterval * 1000L);
        }
    }

    private void track(final String url) {
        // The callbacks only log the result; a reply without the tracker header gives a null URL,
        // and then nothing is sent.
        TrackerRequestHandler.track(url, RequestData.getInstance(getContext()).getUserAgent(), new TrackerResponseHandler() {
            @Override
            public void processTrackerResponse(final String response) {
                Log.d("MWX2", String.format(Locale.US, "banner tracker %s", url));
            }

            @Override
            public void processTrackerError(final Throwable error) {
                Log.d("MWX2", String.format(Locale.US, "failed banner tracker %s", url));
            }
        });
    }
}
