// Stand-in for the Amazon Appstore's purchasing service (the Amazon IAP SDK's PurchasingService) under Robolectric,
// for tests that run the app's Amazon store code. It records what the app asks of the store and answers nothing: no
// product, no purchase. A test hands the SDK's own response objects to the app's PurchasingListener itself.
// Use: @Config(instrumentedPackages = "com.amazon", shadows = AmazonStore.class).
package com.dorlero.farfaria.standin;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@Implements(PurchasingService.class)
public class AmazonStore {
    private static final List<String> requests = new ArrayList<>();
    private static PurchasingListener listener;

    /** What the app asked of the store since the last call, in order, e.g. "getPurchaseUpdates false"; then forgets it. */
    public static synchronized List<String> takeRequests() {
        List<String> asked = new ArrayList<>(requests);
        requests.clear();
        return asked;
    }

    /** The listener the app registered, or null. */
    public static PurchasingListener listener() {
        return listener;
    }

    private static synchronized RequestId ask(String request) {
        requests.add(request);
        return new RequestId();
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        ask("registerListener");
    }

    @Implementation
    protected static RequestId getUserData() {
        return ask("getUserData");
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        return ask("purchase " + sku);
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        return ask("getProductData " + new TreeSet<>(skus));
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        return ask("getPurchaseUpdates " + reset);
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        ask("notifyFulfillment " + receiptId + " " + result);
    }
}
