/*
 * Hosts a promo web page inside a frame and drives purchases from it. bind must be called first:
 * it stores the billing, state and cache objects, then either loads the promo at once or, while
 * the store is pending, waits for onPurchaseResult to load it. The page reports a chosen plan
 * through onSendToApp, which maps the type to a store item and starts a purchase with this view as
 * callback. A completed purchase, or a state already paid at load time, swaps the page for a
 * thanks view and runs the optional subscribed runnable.
 */
package com.dorlero.farfaria.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.PromoCache;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.PurchaseItem;
import com.dorlero.farfaria.data.internal.PurchaseResult;
import com.dorlero.farfaria.support.PurchaseCallback;
import com.dorlero.farfaria.support.PurchaseManager;

public class SubscriptionPromoView extends FrameLayout implements PromoWebView.SubscribeListener, PurchaseCallback, PurchaseResult.PurchaseListener {
    private PurchaseManager billingManager;

    private PromoWebView webView;

    private View loadingOverlay;
    private View thanksView;

    private PromoCache promoCache;
    private PromoWebView.PromoWebViewMode promoMode;
    private SubscriptionManager promoState;

    private Runnable subscribedRunnable;

    public SubscriptionPromoView(Context context) {
        super(context);
        this.initViews();
    }

    /**
     * Paid users never see the page and go straight to the thanks state; others get the page built
     * from the current store, state, cache and mode.
     */
    private void loadPromo() {

        if (promoState.isPaid()) {
            onPurchaseComplete();
        }
        else {
            webView.loadPromoUrl(billingManager.getStore(), promoState, promoCache, promoMode);
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attach set to true, so the layout's children join this frame and the
        // returned view is this frame itself.
        View view = inflater.inflate(R.layout.subscription_promo, this, true);

        webView = (PromoWebView)view.findViewById(R.id.web_view);

        // The setter exists only from API 21; always allowing mixed content lets the promo page
        // load http content inside https.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        loadingOverlay = view.findViewById(R.id.loading_overlay);

        thanksView = view.findViewById(R.id.thanks);

        webView.setOnSubscribeListener(this);
        // The web view is handed the overlay to manage while pages load; onPurchaseComplete also
        // hides it directly.
        webView.setLoadingView(loadingOverlay);
    }

    /**
     * Sets the fields that loadPromo and onSendToApp read, so neither may run before this.
     */
    public void bind(SubscriptionManager promoState, PurchaseManager billingManager, PromoCache promoCache, PromoWebView.PromoWebViewMode promoMode) {
        this.billingManager = billingManager;
        this.promoState = promoState;
        this.promoCache = promoCache;

        this.promoMode = promoMode;

        // A pending store gets this view as purchase listener, and the promo loads only once
        // onPurchaseResult arrives. Otherwise it loads at once.
        if (this.billingManager.getStore().isPending()) {
            this.billingManager.getStore().setPurchaseListener(this);
        }
        else {
            loadPromo();
        }
    }

    /**
     * If bind finds the state already paid, onPurchaseComplete runs inside bind, so a runnable set
     * after that call is not run for it.
     */
    public void setOnSubscribedRunnable(Runnable runnable) {
        this.subscribedRunnable = runnable;
    }

    @Override
    public void onSendToApp(String type) {
        PurchaseItem item = null;

        Log.d("SPV", "Subscribe type: " + type);

        // Matching ignores case, so "Yearly" and "YEARLY" both pick the yearly item.
        if (type.equalsIgnoreCase("yearly")) {
            item = billingManager.getStore().getYearlyItem();
        }
        else if (type.equalsIgnoreCase("monthly")) {
            item = billingManager.getStore().getMonthlyItem();
        }
        else if (type.equalsIgnoreCase("lifetime")) {
            item = billingManager.getStore().getLifetimeItem();
        }
        else if (type.equalsIgnoreCase("pass")) {
            item = billingManager.getStore().getPassItem();
        }
        else {
            Log.e("SPV", "Unrecognised subscription type in onSubscribe(): " + type);
        }


        // Reached both for unrecognised types and for recognised types whose store item is null;
        // both cases show the same unavailable alert.
        if (item == null) {
            new AlertDialog.Builder(this.getContext())
                    .setTitle(this.getContext().getString(R.string.purchase_not_available_title))
                    .setMessage(this.getContext().getString(R.string.purchase_not_available_message))
                    .setNegativeButton(this.getContext().getString(R.string.button_okay), null)
                    .show();
        } else {
            AnalyticsTracker.instance.trackSubscriptionTypeClicked(item);
            // This view is passed as the PurchaseCallback, so its onPurchaseComplete override is
            // the one that hides the page.
            billingManager.purchase(item, this);
        }
    }

    @Override
    public void onPurchaseComplete() {
        // Cancel loading whatever we might be loading
        webView.stopLoading();

        // The page is stopped first, then both the page and the overlay are hidden so only the
        // thanks view remains.
        webView.setVisibility(GONE);
        loadingOverlay.setVisibility(GONE);
        thanksView.setVisibility(VISIBLE);

        if (subscribedRunnable!=null) {
            subscribedRunnable.run();
        }
    }

    @Override
    public void onPurchaseResult(PurchaseResult result) {
        // The listener is cleared first so this runs once per bind; the result object itself is
        // not read, and loadPromo re-checks the paid state.
        billingManager.getStore().setPurchaseListener(null);

        loadPromo();
    }
}
