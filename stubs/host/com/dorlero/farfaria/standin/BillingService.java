// Stand-in for the store app's side of In-app Billing v3 (IInAppBillingService), used by tests and the start command.
// It answers "unpaid": it lists the app's products with prices, owns nothing and completes no purchase (its buy
// intent names a purchase screen that nothing runs). Only a test's own call (givePurchase) makes it own something.
package com.dorlero.farfaria.standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.dorlero.farfaria.data.internal.PurchaseItem;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;
import com.google.gson.JsonObject;

import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
    // Response codes of In-app Billing v3.
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** What the store keeps of an owned item, as getPurchases hands it out. */
    public static final class OwnedPurchase {
        public final String sku, type, purchaseData, signature, purchaseToken;

        OwnedPurchase(String sku, String type, String purchaseData, String signature, String purchaseToken) {
            this.sku = sku;
            this.type = type;
            this.purchaseData = purchaseData;
            this.signature = signature;
            this.purchaseToken = purchaseToken;
        }
    }

    private final List<OwnedPurchase> owned = new ArrayList<>();
    private Application app;

    /**
     * Makes Robolectric hand a new BillingService to the app's bindService call for the billing service (the
     * intent BaseFarFariaActivity binds with).
     */
    public static BillingService install(Application app) {
        BillingService service = new BillingService();
        service.app = app;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    /** "subs" or "inapp" for a SKU of the app, else null. */
    private static String typeOf(String sku) {
        if (PurchaseItem.getSubscriptionItems().contains(sku)) return "subs";
        if (PurchaseItem.getInAppItems().contains(sku)) return "inapp";
        return null;
    }

    /** The store's price of a product, by what it gives. */
    private static long priceMicros(SubscriptionCatalog.Product product) {
        switch (product.getType()) {
            case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION: return 4_990_000L;
            case GOOGLE_PLAY_YEARLY_SUBSCRIPTION: return 39_990_000L;
            case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION: return 79_990_000L;
            default: return 990_000L;
        }
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (apiVersion < 3) return response(RESULT_BILLING_UNAVAILABLE);
        ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        if (asked != null) {
            for (String sku : asked) {
                if (!type.equals(typeOf(sku))) continue;
                SubscriptionCatalog.Product product = SubscriptionCatalog.findProduct(sku);
                long micros = priceMicros(product);
                JsonObject o = new JsonObject();
                o.addProperty("productId", sku);
                o.addProperty("type", type);
                o.addProperty("price", String.format(java.util.Locale.US, "$%.2f", micros / 1e6));
                o.addProperty("price_amount_micros", micros);
                o.addProperty("price_currency_code", "USD");
                o.addProperty("title", product.getName());
                o.addProperty("description", product.getName());
                details.add(o.toString());
            }
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (apiVersion < 3) return response(RESULT_BILLING_UNAVAILABLE);
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (OwnedPurchase p : owned) {
            if (!p.type.equals(type)) continue;
            skus.add(p.sku);
            data.add(p.purchaseData);
            signatures.add(p.signature);
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    /**
     * The BUY_INTENT names the store's purchase screen, which nothing runs here: no purchase takes place (unknown
     * SKU: "item unavailable"). A test that gave a purchase hands the screen's result back itself.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (apiVersion < 3) return response(RESULT_BILLING_UNAVAILABLE);
        if (typeOf(sku) == null) return response(RESULT_ITEM_UNAVAILABLE);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle b = response(RESULT_OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) return RESULT_BILLING_UNAVAILABLE;
        for (OwnedPurchase p : owned) {
            if (p.purchaseToken.equals(purchaseToken) && p.type.equals("inapp")) {
                owned.remove(p);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    // ---- for tests only ----

    /**
     * Makes the store own a product of the app (as if bought): INAPP_PURCHASE_DATA JSON with orderId, packageName,
     * productId, purchaseTime, purchaseState 0, developerPayload (the app sends its installation id), purchaseToken;
     * the signature is a stand-in value (no store key exists here).
     */
    public synchronized OwnedPurchase givePurchase(String sku, String packageName, String developerPayload) {
        String type = typeOf(sku);
        if (type == null) throw new IllegalArgumentException("not a product of the app: " + sku);
        String token = UUID.randomUUID().toString();
        JsonObject o = new JsonObject();
        o.addProperty("orderId", "GPA.0000-" + Math.abs(token.hashCode()));
        o.addProperty("packageName", packageName);
        o.addProperty("productId", sku);
        o.addProperty("purchaseTime", System.currentTimeMillis());
        o.addProperty("purchaseState", 0);
        o.addProperty("developerPayload", developerPayload);
        o.addProperty("purchaseToken", token);
        if (type.equals("subs")) o.addProperty("autoRenewing", true);
        String data = o.toString();
        OwnedPurchase p = new OwnedPurchase(sku, type, data, signature(data), token);
        owned.add(p);
        return p;
    }

    /** What the store owns now. */
    public synchronized List<OwnedPurchase> owned() {
        return new ArrayList<>(owned);
    }

    private static String signature(String data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
