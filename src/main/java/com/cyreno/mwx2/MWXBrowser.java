package com.cyreno.mwx2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyreno.mwx2.internal.util.IntentUtil;
import com.cyreno.mwx2.internal.util.WebViewUtil;

/**
 * Implementation of an embedded browser for ads.
 */
public class MWXBrowser extends Activity
{
  /**
   * Intent extra key; open() writes the destination URL under it and init() reads it back.
   */
  private static final String DESTINATION_URL_KEY = "MNECTAR_DESTINATION_URL_KEY";

  /**
   * Lets the web view's ABOVE rule refer to the navigation bar, since RelativeLayout rules point
   * at views by id.
   */
  private static final int INNER_LAYOUT_ID = 1;

  private static boolean alreadyPresent = false;

  /**
   * These views are created in getContentView(); init() and the client callbacks assume they are
   * non-null.
   */
  private WebView webView;
  private ImageButton backButton;
  private ImageButton forwardButton;
  private ImageButton refreshButton;
  private ImageButton closeButton;
  private ProgressBar spinner;

  /*
    Generic method to open an internal web browser that can show a landing page.
   */
  public static void open(final Context context, String url) {
    // if are opening an external app, don't do anything webView related
    if ( url.startsWith("intent://") ) {
      // Any parse or launch failure is logged, and the URL still goes on to the in-app browser.
      try {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        if (intent != null) {
          restrictToBrowsable(intent);
          PackageManager packageManager = context.getPackageManager();
          // MATCH_DEFAULT_ONLY counts only activities that declare the DEFAULT category, the same
          // ones startActivity can reach.
          ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
          if (info != null) {
            // Returns without touching alreadyPresent, so an app can open even while the browser
            // is up.
            context.startActivity(intent);
            return;
          } else {
            // Activity not found, check for a fallback URL
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            Log.d("MWX2", "browserf=" + fallbackUrl);
            if (fallbackUrl != null) {
              url = fallbackUrl;
            }
          }
        }
      } catch (Throwable e) {
        Log.e("MWX2", "exception resolve intent://", e);
      }
    }

    // only one browser instance is opened at a time
    if (alreadyPresent) return;
    alreadyPresent = true;
    Intent intent = new Intent(context, MWXBrowser.class);
    intent.putExtra(DESTINATION_URL_KEY, url);
    // NEW_TASK is needed because the caller may pass a non-Activity context, such as the
    // application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Limits an intent parsed from a URI to activities that accept browsable links.
   */
  private static void restrictToBrowsable(final Intent intent) {
    // Adding BROWSABLE limits matches to activities that accept links. Clearing the component and
    // selector keeps the URI from naming a specific target, so resolution goes through intent
    // filters only.
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setComponent(null);
    intent.setSelector(null);
  }

  /*
    Framework Interface Implementations
   */

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_OK);

    // Set full-screen
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Together with the system UI flags below, this hides the status bar so the browser covers the
    // whole screen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // LAYOUT_STABLE keeps the layout insets fixed while the system bars are hidden.
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

    // Configure the layout.
    final View content = getContentView();
    // requestWindowFeature above must come before this call, because it throws once content is
    // set. init() runs after it because it needs the views built here.
    setContentView(content);

    // Initialize controls.
    init();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // CookieSyncManager.getInstance() relies on createInstance having been called in init(), which
    // onCreate runs before any pause or resume.
    CookieSyncManager.getInstance().stopSync();
    WebViewUtil.onPause( webView, isFinishing() );
  }

  @Override
  protected void onResume() {
    super.onResume();
    CookieSyncManager.getInstance().startSync();
    WebViewUtil.onResume( webView );
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Lets the next open() call launch a new browser.
    alreadyPresent = false;
    if ( webView != null ) {
      webView = null;
    }
  }
  
  
  /*
    Private Implementation
   */

  /**
   * Hand built layout for the browser: navigation bar at the bottom, web view above it.
   */
  @SuppressWarnings("ResourceType")
  private View getContentView() {
    // base view
    final LinearLayout content = new LinearLayout(this);
    content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
    // Root column holding the container, which stacks the web view over the navigation bar.
    content.setOrientation(LinearLayout.VERTICAL);

    // element to contain navigation buttons and web view
    final RelativeLayout container = new RelativeLayout(this);
    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    content.addView(container);

    // element to contain navigation buttons
    final LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setId( INNER_LAYOUT_ID );
    final RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT );
    // Pins the navigation bar to the bottom of the container.
    lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
    linearLayout.setLayoutParams(lp);
    linearLayout.setBackgroundColor(Color.DKGRAY);
    container.addView( linearLayout );

    // back button
    backButton = getButton(
        getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp),
        getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));

    // forward button
    forwardButton = getButton(
            getResources().getDrawable(R.drawable.ic_arrow_forward_white_24dp),
            getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp));

    // refresh button
    refreshButton = getButton(
            getResources().getDrawable(R.drawable.ic_refresh_white_24dp),
            getResources().getDrawable(R.drawable.ic_refresh_black_24dp));

    // close button
    closeButton = getButton(
            getResources().getDrawable(R.drawable.ic_close_white_24dp),
            getResources().getDrawable(R.drawable.ic_close_black_24dp));

    // Buttons appear left to right in this order. Each has weight 1 from getButton, so the four
    // share the width equally.
    linearLayout.addView( backButton );
    linearLayout.addView( forwardButton );
    linearLayout.addView( refreshButton );
    linearLayout.addView( closeButton );

    // browser window
    webView = new WebView(this);
    RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT );
    // The web view fills the space above the navigation bar, whose id is INNER_LAYOUT_ID.
    webParams.addRule( RelativeLayout.ABOVE, INNER_LAYOUT_ID );
    webView.setLayoutParams(  webParams  );
    container.addView(webView);

    // spinner
    LayoutInflater inflater = getLayoutInflater();
    // With attachToRoot true, inflate returns the container itself, not the inflated view, so
    // findViewById searches the whole container.
    View spinnerH = inflater.inflate( R.layout.layout_mnectar_progress_bar, container, true );
    spinner = (ProgressBar) spinnerH.findViewById( R.id.progressBar );

    // Stays visible until the first page finishes or its progress reaches 100.
    spinner.setVisibility( View.VISIBLE );

    return content;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void init() {
    final WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setUseWideViewPort(true);
    try {
      // setMixedContentMode exists only from API 21 (LOLLIPOP), hence the version check; any
      // failure here is ignored and the defaults stay.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // allow mixed http and https content in the same page
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      }
    } catch (Throwable t) {}

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
          // Closes only if the lost renderer belonged to this activity's web view. Returning true
          // tells the WebView the app handled the loss, so the app is not killed.
          if (view == webView) {
            finish();
          }
        } catch (Throwable err) {
          err.printStackTrace();
        }

        // The app continues executing.
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning false lets the WebView load the URL itself.
        if (url == null) { return false; }
        String cl = "MWX2";
        Log.d(cl, "browser=" + url);

        // VIEW intent for the URL, used to check whether an installed app can handle a deep link.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Deep links that an installed app can handle are opened in that app
        if (IntentUtil.isDeepLinkUrl(url) && IntentUtil.isIntentPresent(MWXBrowser.this, intent)) {
          // The browser finishes after handing off, so the user returns to where they were, not to
          // this page.
          startActivity(intent);
          finish();
          return true;
        } else if (url.startsWith("intent://")) {
          try {
            Context context = view.getContext();
            Intent intenth = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intenth != null) {
              restrictToBrowsable(intenth);
              // Stops the WebView from loading the intent URL itself while the intent is handled.
              view.stopLoading();
              PackageManager packageManager = context.getPackageManager();
              ResolveInfo info = packageManager.resolveActivity(intenth, PackageManager.MATCH_DEFAULT_ONLY);
              if (info != null) {
                context.startActivity(intenth);
              } else {
                // Activity not found, check for a fallback URL
                String fallbackUrl = intenth.getStringExtra("browser_fallback_url");
                Log.d(cl, "browserf=" + fallbackUrl);
                view.loadUrl(fallbackUrl);
              }
              return true;
            }
          } catch (Throwable e) {
            // On failure, control falls through to return false and the WebView handles the URL.
            Log.e(cl, "Can't resolve intent://", e);
          }
        }

        return false;
      }

      @Override
      public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Forward is off while a page loads; onPageFinished sets it again from the history.
        forwardButton.setEnabled(false);
        forwardButton.setClickable(false);
        spinner.setVisibility( View.VISIBLE );
      }

      @Override
      public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // Enabled and clickable are both set from the history, so buttons with nothing to go back
        // or forward to are inactive.
        backButton.setEnabled(view.canGoBack());
        backButton.setClickable(view.canGoBack());
        forwardButton.setEnabled(view.canGoForward());
        forwardButton.setClickable(view.canGoForward());
        spinner.setVisibility( View.GONE );
      }

      // Empty override; the WebView shows its own error page.
      @Override
      public void onReceivedError(final WebView view, final int errorCode,
              final String description, final String failingUrl) {}
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(final WebView view, final int progress) {
        // Activities and WebViews measure progress with different scales.
        MWXBrowser.this.setTitle("Loading...");
        // WebView reports 0 to 100, while Activity progress runs 0 to 10000. For example, 45
        // becomes 4500.
        MWXBrowser.this.setProgress(progress * 100);
        // At 100, the spinner is hidden and the title switches from "Loading..." to the page URL.
        if ( progress == 100 ) {
          spinner.setVisibility( View.INVISIBLE );
          MWXBrowser.this.setTitle(view.getUrl());
        }
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // canGoBack is checked on each click because the button states are refreshed only when a
        // page finishes.
        if (webView.canGoBack()) {
          webView.goBack();
        }

      }
    });

    forwardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (webView.canGoForward()) {
          webView.goForward();
        }

      }
    });

    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        webView.reload();
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        finish();
      }
    });

    // Creates the singleton that onPause and onResume fetch with getInstance().
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().startSync();

    // Launch the website from the intent passed in
    final Intent launchIntent = this.getIntent();
    // Loads the URL that open() put in the launch intent.
    webView.loadUrl(launchIntent.getStringExtra(DESTINATION_URL_KEY));
  }
  
  /*
    UI Helpers
   */

   /**
    * Builds a navigation button with a transparent background and state-dependent image.
    */
  @SuppressWarnings("deprecation")
  private ImageButton getButton(final Drawable d, final Drawable dp) {
    final ImageButton ib = new ImageButton(this);
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    // Weight 1.0 lets the buttons split the bar's width evenly.
    lp.gravity = Gravity.CENTER_VERTICAL;
    ib.setLayoutParams(lp);
    final StateListDrawable states = new StateListDrawable();
    // States are matched in order: an enabled button shows d, and a disabled button that is not
    // pressed shows dp.
    states.addState(new int[] { android.R.attr.state_enabled }, d);
    states.addState(new int[] { -android.R.attr.state_pressed}, dp);
    // A transparent background leaves only the state-dependent image visible on the dark gray bar.
    ib.setBackgroundColor(Color.TRANSPARENT);
    ib.setImageDrawable( states );
    return ib;
  }

}
