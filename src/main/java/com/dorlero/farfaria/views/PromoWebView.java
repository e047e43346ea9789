/*
 * A WebView that shows a promotional page. loadPromoUrl builds the page address from promoCache's
 * base Uri, adding store prices, platform, the display mode, build flavor, remaining time and,
 * when eligible, a pass offer. The page asks for a purchase by requesting a URL with a fixed
 * subscription prefix, and the text after the prefix goes to SubscribeListener as a SKU. The
 * chosen mode drives both the query parameters and the initial zoom computed in onSizeChanged.
 * Move touches are swallowed, and the optional loading view is hidden shortly after a page
 * finishes.
 */
package com.dorlero.farfaria.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlero.farfaria.analytics.PromoCache;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.data.internal.PurchaseResult;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;
import com.dorlero.farfaria.support.BuildFlags;

import org.joda.time.DateTime;

public class PromoWebView extends WebView implements View.OnTouchListener {
  /**
   * Static, so one value is shared by every instance. It is appended after a "&" at the end of
   * each promo URL.
   */
  private static String queryString = "";


  public interface SubscribeListener {
    void onSendToApp(String sku);
  }

  public enum PromoWebViewMode {
    NORMAL, TAKEOVER_PORTRAIT, TAKEOVER_LANDSCAPE;

    boolean isLandscape() {
      return this == TAKEOVER_LANDSCAPE;
    }
  }

  private SubscribeListener subscribeListener;
  private View loadingView;
  private PromoWebViewMode mode = PromoWebViewMode.NORMAL;

  public PromoWebView(Context context) {
    super(context);
    initWebView();
  }

  private DateTime getInstallDate() {
    PackageManager pkgManager = getContext().getPackageManager();
    try {
      PackageInfo info = pkgManager.getPackageInfo(getContext().getPackageName(), 0);
      return new DateTime(info.firstInstallTime);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The page is fitted to a 320×480 design, or 480×320 in landscape takeover, using the tighter
    // of the two axis ratios. For example, a portrait 720×1280 view gives min(1280/480, 720/320) =
    // 2.25, so setInitialScale gets 225 percent.
    float scale = Math.min(h / (mode.isLandscape() ? 320f : 480f), w / (mode.isLandscape() ? 480f : 320f));
    int intScale = (int)(scale * 100);

    setInitialScale(intScale);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Returning true for ACTION_MOVE consumes drags before the WebView handles them, so the page
    // cannot be scrolled by touch. Taps still pass through.
    return event.getAction() == MotionEvent.ACTION_MOVE;
  }

  public void setLoadingView(View loadingView) {
    this.loadingView = loadingView;
  }

  public void setOnSubscribeListener(SubscribeListener callback) {
    subscribeListener = callback;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView() {
    // In the layout editor the settings and client setup are skipped.
    if (isInEditMode()) return;

    getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    getSettings().setJavaScriptEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
      // From Lollipop on, a secure page may load insecure resources without being blocked.
      getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    setWebViewClient(new WebViewClient() {
      @Override
      public void onLoadResource(WebView view, String url) {
        // The prefix is caught both here, when the page loads it as a resource, and in
        // shouldOverrideUrlLoading, when it navigates to it. For example,
        // "subscription:##sendToApp##monthly" yields the SKU "monthly". setOnSubscribeListener
        // must be called before the page can reach such a URL.
        if (url.startsWith("subscription:##sendToApp##")) {
          String sku = url.substring("subscription:##sendToApp##".length());
          subscribeListener.onSendToApp(sku);
        }

        super.onLoadResource(view, url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (loadingView != null) {
          // The loading view is hidden 200 ms after the page finishes, posted on that view's own
          // queue.
          loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
              loadingView.setVisibility(GONE);
            }
          }, 200);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("subscription:##sendToApp##")) {
          String sku = url.substring("subscription:##sendToApp##".length());
          subscribeListener.onSendToApp(sku);
          // Returning true stops the WebView from trying to open the subscription URL itself.
          return true;
        }

        return false;
      }
    });

    setOnTouchListener(this);
  }

  public PromoWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWebView();
  }

  public PromoWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initWebView();
  }

  public void loadPromoUrl(PurchaseResult prices, SubscriptionManager manager, PromoCache promoCache, PromoWebViewMode mode) {
    this.mode = mode;
    // Calling onSizeChanged directly recomputes the initial scale for the new mode at the current
    // size. The -1 values only fill the unused old-size slots.
    onSizeChanged(getWidth(), getHeight(), -1, -1);

    // A price with no store item is sent as "-", so the page always receives all three parameters.
    String monthPrice = "-";
    String yearPrice = "-";
    String lifetimePrice = "-";

    if (prices.getMonthlyItem() != null) {
      monthPrice = prices.getMonthlyItem().getPrice();
    }

    if (prices.getYearlyItem() != null) {
      yearPrice = prices.getYearlyItem().getPrice();
    }

    if (prices.getLifetimeItem() != null) {
      lifetimePrice = prices.getLifetimeItem().getPrice();
    }

    // Both takeover modes send context "takeover", and only TAKEOVER_LANDSCAPE sends orientation
    // "landscape". The hours parameter carries the value of manager.getDaysLeft().
    Uri.Builder uriBuilder = promoCache.getUri().buildUpon()
        .appendQueryParameter("month_price", monthPrice)
        .appendQueryParameter("year_price", yearPrice)
        .appendQueryParameter("lifetime_price", lifetimePrice)
        .appendQueryParameter("os", BuildFlags.amazonBuild ? "kindle" : "android")
        .appendQueryParameter("context", mode == PromoWebViewMode.NORMAL ? "home" : "takeover")
        .appendQueryParameter("orientation", mode == PromoWebViewMode.TAKEOVER_LANDSCAPE ? "landscape" : "portrait")
        .appendQueryParameter("flavor", BuildFlags.flavorName())
        .appendQueryParameter("hours", Long.toString(manager.getDaysLeft()));

    if (shouldAppendPass(prices)) {
      uriBuilder.appendQueryParameter("pass_price", prices.getPassItem().getPrice());
      uriBuilder.appendQueryParameter("pass_hours", Integer.toString(SubscriptionCatalog.getInstance().getPassHours()));
    }

    // The extra query text is glued on by hand after the built URI, outside Uri.Builder's
    // encoding.
    String url = uriBuilder.toString() + "&" + queryString;

    loadUrl(url);
  }

  private boolean shouldAppendPass(PurchaseResult prices)
  {
    boolean hasPrice = prices.getPassItem() != null;
    boolean showPass = SubscriptionCatalog.passEnabled;
    // The pass is offered only when it is enabled, has a price, and the install date plus
    // passOfferDelay days already lies in the past. For example, with an install 10 days ago and a
    // delay of 7, the cutoff fell 3 days ago, so the pass is shown. getInstallDate throws a
    // RuntimeException if the app's own package info cannot be read.
    DateTime instalAge = getInstallDate().plusDays(SubscriptionCatalog.passOfferDelay.intValue());

    return showPass && instalAge.isBeforeNow() && hasPrice;
  }
}
