/*
 * Connects the Amazon in-app purchasing service to the app's PurchaseManager contract. refresh()
 * asks for purchase updates and product data, and the service answers later through the listener
 * callbacks. Those callbacks fill the shared PurchaseResult with the monthly, yearly and lifetime
 * items and report the first active subscription receipt to the app's subscription manager. The
 * result is marked ready once a product response of any status and either a failed or a last
 * successful page of purchase updates have both arrived. purchase() keeps a weak callback and
 * starts a buy; a successful response then records, confirms and fulfills the receipt.
 */
package com.dorlero.farfaria.support;

import android.app.AlertDialog;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.data.internal.AmazonReceipt;
import com.dorlero.farfaria.data.internal.PurchaseItem;
import com.dorlero.farfaria.data.internal.PurchaseResult;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;

public class AmazonPurchaseManager implements PurchasingListener, PurchaseManager {
    /**
     * Weak reference, so a pending purchase does not keep the caller reachable; if it has been
     * collected, the completion notice is skipped.
     */
    private WeakReference<PurchaseCallback> callbackRef;

    /**
     * Filled in place by the callbacks and handed out by getStore(); it is never replaced.
     */
    private PurchaseResult store = new PurchaseResult();

    private BaseFarFariaActivity activity;
    /**
     * The two flags are set once each response stream ends and are never cleared here, so after
     * the first full load every later product response or last update page calls markReady again.
     */
    private boolean productsLoaded = false;
    private boolean subscriptionsLoaded = false;

    public AmazonPurchaseManager(BaseFarFariaActivity activity) {
        this.activity = activity;
    }

    private PurchaseItem toPurchaseItem(Product product) {
        return new PurchaseItem(product.getPrice(), product.getSku());
    }

    private static void logProduct(Product product) {
        Log.d("ABH", String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                product.getTitle(),
                product.getProductType(),
                product.getSku(),
                product.getPrice(),
                product.getDescription()));
    }

    /**
     * Both response handlers call this, so whichever of the two streams finishes last triggers
     * readiness.
     */
    private void notifyIfReady() {
        if (subscriptionsLoaded && productsLoaded) {
            store.markReady();
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
        Log.d("ABH", "+++ onProductDataResponse");
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        // Only SUCCESSFUL and FAILED are matched; any other status skips straight to setting
        // productsLoaded.
        switch (status) {
            case SUCCESSFUL:
                for (final String s : response.getUnavailableSkus()) {
                    Log.d("ABH", "Unavailable SKU:" + s);
                }

                final Map<String, Product> products = response.getProductData();
                // Products are matched to catalog entries by exact SKU; a SKU matching none of the
                // three catalog entries is logged and otherwise ignored.
                for (final String key : products.keySet()) {
                    final Product product = products.get(key);
                    logProduct(product);
                    final String sku = product.getSku();

                    if (SubscriptionCatalog.AMAZON_MONTHLY.getSku().equals(sku)) {
                        store.setMonthlyItem(toPurchaseItem(product));
                    } else if (SubscriptionCatalog.AMAZON_YEARLY.getSku().equals(sku)) {
                        store.setYearlyItem(toPurchaseItem(product));
                    } else if (SubscriptionCatalog.AMAZON_LIFETIME.getSku().equals(sku)) {
                        store.setLifetimeItem(toPurchaseItem(product));
                    }
                }
                break;
            case FAILED:
                Log.d("ABH", "ProductDataRequestStatus: FAILED");
                break;
        }

        // Set whatever the status, so a failed product fetch does not hold back readiness.
        productsLoaded = true;
        notifyIfReady();
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {
        Log.d("ABH", "+++ onPurchaseResponse");

        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        // Only SUCCESSFUL is handled; for any other status there is no dialog, no callback and no
        // fulfillment.
        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                Log.d("ABH", "receipt json:" + receipt.toJSON());
                handlePurchase(receipt, purchaseResponse.getUserData());
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d("ABH", "+++ onPurchaseUpdatesResponse");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Stays null when no non-cancelled receipt on this page maps to a real
                // subscription type, and null is passed on as is.
                AmazonReceipt subscription = null;
                // The first qualifying receipt in page order wins; the break stops the scan there.
                for (final Receipt receipt : response.getReceipts()) {
                    if (!receipt.isCanceled()) {
                        final AmazonReceipt purchase = toSubscription(receipt, response.getUserData());

                        if (purchase.getProduct().getType() != SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION) {
                            subscription = purchase;
                            break;
                        }
                    }
                }

                // Runs once per page with that page's result and false, whereas handlePurchase
                // passes true.
                activity.getFarFariaApp().getCrashReporter().onPurchaseUpdate(subscription, false);
                // More pages are fetched with false so the service continues from the current
                // position, and subscriptionsLoaded stays false until the last page arrives.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    // handled remaining (and last) subscriptions
                    subscriptionsLoaded = true;
                    notifyIfReady();
                }

                break;
            case FAILED:
                // A failed update request still unblocks readiness, just as a failed product
                // request does.
                subscriptionsLoaded = true;
                notifyIfReady();
                break;
        }
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d("ABH", "+++ onUserDataResponse");
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                break;
        }
    }

    /**
     * A cancelled receipt is ignored entirely: no record, no dialog, no callback and no
     * fulfillment notice.
     */
    private void handlePurchase(final Receipt receipt, final UserData userData) {
        if (!receipt.isCanceled()) {
            final AmazonReceipt subscription = toSubscription(receipt, userData);
            Log.i("ABH", "Purchase complete for sku: " + subscription.getProduct().getSku());
            activity.getFarFariaApp().getCrashReporter().onPurchaseUpdate(subscription, true);
            AnalyticsTracker.instance.trackSubscribed(activity, subscription, null);
            (new AlertDialog.Builder(activity))
                    .setTitle(activity.getString(R.string.subscribed_title))
                    .setMessage(activity.getString(R.string.subscribed_message))
                    .setPositiveButton(activity.getString(R.string.subscribed_button), null)
                    .show();

            if(callbackRef != null) {
                PurchaseCallback cb = callbackRef.get();
                if(cb != null) {
                    cb.onPurchaseComplete();
                }
            }
            // Fulfillment is reported after the caller is told, and it is sent even when no
            // callback is left to notify.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        }
    }

    private AmazonReceipt toSubscription(Receipt r, UserData u) {
        // Strip the ".parent" suffix from the SKU
        String sku = r.getSku().replace(".parent", "");

        return new AmazonReceipt(
                sku,
                r.getReceiptId(),
                new org.joda.time.DateTime(r.getPurchaseDate()),
                u);
    }

    @Override
    public PurchaseResult getStore() {
        return store;
    }

    @Override
    public void refresh() {
        // true asks for the receipt history from the start; the paging call in
        // onPurchaseUpdatesResponse uses false to continue it.
        PurchasingService.getPurchaseUpdates(true);
        PurchasingService.getProductData(new HashSet<String>(PurchaseItem.getAllSkus()));
    }

    @Override
    public boolean purchase(PurchaseItem toPurchase, PurchaseCallback notify) {
        // Overwrites any earlier callback, so only the most recent caller is notified.
        callbackRef = new WeakReference<>(notify);
        PurchasingService.purchase(toPurchase.getProduct().getSku());
        Log.d("ABH", "+++ purchasing subscription: " + toPurchase.getProduct().getSku());
        // Always true; the real outcome arrives later through onPurchaseResponse.
        return true;
    }
}
