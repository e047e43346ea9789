/*
 * Loads the page for the grade selected on a RainBar into a WebView. A bundled asset is used when
 * an asset name starts with the page name. Otherwise an online page sized to the view's width in
 * dp is used if a network is connected, and an offline notice if not. Each load hides the WebView
 * behind a progress bar. When the page finishes, the view is revealed 150 ms later, and load
 * errors switch to a bundled error page. The first load waits for the WebView's first global
 * layout, so its width is known.
 */
package com.dorlero.farfaria.views.rainbar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorlero.farfaria.data.internal.BadgeStyle;
import com.dorlero.farfaria.support.LayoutUtils;
import com.dorlero.farfaria.support.LevelBadges;

import java.io.IOException;

/**
 * Shows the page of the grade selected on a {@link RainBar} in a WebView, from bundled assets
 * when available, otherwise online.
 */
public class TabPageController implements GradeListener, Runnable,
                                          ViewTreeObserver.OnGlobalLayoutListener {


  private BadgeStyle grade;
  private final WebView webView;
  private final ProgressBar progressBar;
  /**
   * Asset listing cached across all instances after the first lookup.
   */
  private static String[] assetFiles;

  public TabPageController(RainBar bar, WebView webView, ProgressBar progressBar) {
    // Uses the grade LevelBadges returns for the level '<' as the starting selection.
    this(bar, webView, progressBar, LevelBadges.styleForLevel('<'));
  }

  private void showLoading() {
    // Drops a reveal still pending from the previous page, so the new load is not shown early.
    this.webView.removeCallbacks(this);
    this.progressBar.setVisibility(View.VISIBLE);
    this.webView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onGlobalLayout() {
    // Runs once only; later loads come from RainBar selections.
    LayoutUtils.removeOnGlobalLayoutListener(this, webView);
    onGradeSelected(grade);
  }

  @Override
  public void run() {
    this.progressBar.setVisibility(View.GONE);
    this.webView.setVisibility(View.VISIBLE);
  }

  public TabPageController(RainBar bar, WebView webView, ProgressBar progressBar,
                           BadgeStyle grade) {
    this.webView = webView;
    this.progressBar = progressBar;
    this.grade = grade;
    bar.setTabListener(this);
    // Scrolls the bar to the starting grade without triggering the listener; the page load waits
    // for onGlobalLayout.
    bar.setGrade(this.grade);
    this.webView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    this.webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView webView, String s) {
        super.onPageFinished(webView, s);
        scheduleReveal();
      }

      @Override
      public void onReceivedError(WebView webView, int errorCode, String description,
                                  String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        TabPageController.this.webView.loadUrl("file:///android_asset/faz/faz_error.html");
      }
    });
  }

  private void scheduleReveal() {
    this.webView.postDelayed(this, 150);
  }

  @Override
  public void onGradeSelected(BadgeStyle grade) {
    String gradePage = grade.getPageName();
    Context ctx = webView.getContext();
    if (hasBundledPage(grade, ctx)) {
      webView.loadUrl("file:///android_asset/faz/" + gradePage + ".html");
    } else if (isNetworkAvailable()) {
      DisplayMetrics displayMetrics  = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getMetrics(displayMetrics);
      // Converts pixels to density-independent pixels. For example, 1080 px at density 3 gives
      // 360.
      int width = (int) (webView.getWidth() / displayMetrics.density);
      String url = "https://www.storynook.example/faz/" + gradePage + "?client=android&v=1&width="
                   + width;
      webView.loadUrl(url);
    } else {
      webView.loadUrl("file:///android_asset/faz/faz_no_connection_page.html");
    }
    // Called after loadUrl; the finished callback arrives later, so the progress bar is already up
    // when the reveal is scheduled.
    showLoading();
  }

  private static boolean hasBundledPage(BadgeStyle grade, Context ctx) {
    String gradePage = grade.getPageName();
    if (assetFiles == null) {
      try {
        assetFiles = ctx.getAssets().list("faz");
      } catch (IOException e) {
        e.printStackTrace();
        // An unreadable asset folder is cached as empty, so every grade then falls back to the
        // network or offline page.
        assetFiles = new String[]{};
      }
    }
    for (String asset : assetFiles) {
      // A prefix match, so any asset whose name begins with the page name counts.
      if (asset.startsWith(gradePage)) {
        return true;
      }
    }
    return false;
  }

  public boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager)webView.getContext().getSystemService(
      Context.CONNECTIVITY_SERVICE
    );
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // No active network yields null, which counts as unavailable.
    return activeNetwork != null && activeNetwork.isConnected();
  }

}
