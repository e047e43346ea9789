package com.dorlero.farfaria.analytics;

import android.content.SharedPreferences;
import android.util.Log;

import c.a.b.s;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.data.internal.Purchase;
import com.dorlero.farfaria.data.json.model.ReceiptResponse;
import com.dorlero.farfaria.request.ReceiptVerifyRequest;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.DateUtils;
import f.b.a.b_2;
import f.b.a.w.c_2;

import java.util.ArrayList;

/**
 * Used to manage the current subscription status and notify listeners when it changes.
 */

public class SubscriptionManager {
    /**
     * Called synchronously from applyType, only when the stored type actually changes.
     */
    public interface SubscriptionListener {
        void onSubscriptionChanged(SubscriptionType newType);
    }

    /**
     * Stored by ordinal, so reordering or inserting constants changes the meaning of saved values,
     * and an index past the end throws on read.
     */
    public enum SubscriptionType implements AnalyticsTracker.Labeled {
        NO_SUBSCRIPTION,
        GOOGLE_PLAY_MONTHLY_SUBSCRIPTION,
        GOOGLE_PLAY_YEARLY_SUBSCRIPTION,
        PROMO_SUBSCRIPTION,
        WEB_SUBSCRIPTION,
        FREE_TRIAL,
        GOOGLE_PLAY_LIFETIME_SUBSCRIPTION,
        TEMPORARY_SUBSCRIPTION,
        FLAVOR_SUBSCRIPTION;

        @Override
        public String getLabel() {
            switch (this) {
                case NO_SUBSCRIPTION:
                    return "none";
                case FREE_TRIAL:
                    return "trial";
                case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION:
                    return "monthly";
                case GOOGLE_PLAY_YEARLY_SUBSCRIPTION:
                    return "yearly";
                case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION:
                    return "lifetime";
                case PROMO_SUBSCRIPTION:
                    return "promo";
                case WEB_SUBSCRIPTION:
                    return "web";
                case TEMPORARY_SUBSCRIPTION:
                    return "pass";
                // Any constant without a case here, FLAVOR_SUBSCRIPTION among them, is labeled
                // "error".
                default:
                    return "error";
            }
        }

        /**
         * FREE_TRIAL grants access without counting as a paid plan.
         */
        public boolean grantsAccess() {
            return isPaidPlan() || this == FREE_TRIAL;
        }

        /**
         * Lifetime is not included here, though it is a paid plan.
         */
        public boolean isGooglePlaySubscription() {
            return this == GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                || this == GOOGLE_PLAY_YEARLY_SUBSCRIPTION;
        }

        public boolean isPaidPlan() {
            return this == GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                || this == GOOGLE_PLAY_YEARLY_SUBSCRIPTION
                || this == GOOGLE_PLAY_LIFETIME_SUBSCRIPTION
                || this == TEMPORARY_SUBSCRIPTION
                || this == PROMO_SUBSCRIPTION
                || this == WEB_SUBSCRIPTION
                || this == FLAVOR_SUBSCRIPTION;
        }
    }

    private final FarFariaApplication application;
    private final SharedPreferences prefs;
    private final ArrayList<SubscriptionListener> listeners = new ArrayList<>();

    private f.b.a.g offset = f.b.a.g.a(0L);
    private int requiredVersion = 1;
    private boolean receiptSent = false;
    private boolean receiptsDisabled = false;

    /**
     * Shares the "session" file with SessionManager, so these keys must differ from its keys.
     */
    private static final String KEY_SUBSCRIPTION_TYPE = "Tc";
    private static final String KEY_WEB_EXPIRY = "Sx";
    private static final String KEY_PASS_EXPIRY = "bt";
    private static final String KEY_PURCHASE_TIME = "Cg";
    private static final String KEY_ORDER_ID = "mI";

    public SubscriptionManager(FarFariaApplication application) {
        this.application = application;
        this.prefs = SessionManager.openSessionPrefs(application);
        refreshSubscriptionState();
    }

    private SubscriptionType resolveDefaultType() {
        if (getDeviceNow().e()) {
            return SubscriptionType.FREE_TRIAL;
        }
        else {
            return BuildFlags.subscriptionType();
        }
    }

    public int getRequiredVersion() {
        return requiredVersion;
    }

    public String getOrderId() {
        // "?" when no purchase has been recorded.
        return prefs.getString(KEY_ORDER_ID, "?");
    }

    public b_2 getPurchaseTime() {
        return new b_2(prefs.getLong(KEY_PURCHASE_TIME, 0L));
    }

    public SubscriptionType getSubscriptionType() {
        // A missing value reads as ordinal 0, NO_SUBSCRIPTION.
        return SubscriptionType.values()[prefs.getInt(KEY_SUBSCRIPTION_TYPE, 0)];
    }

    public b_2 getPassExpiry() {
        return new b_2(prefs.getLong(KEY_PASS_EXPIRY, 0L));
    }

    public b_2 getDeviceNow() {
        return application.getApiClient().getClock().b(offset);
    }

    /**
     * Never below 1. If daysBetween gives 2, the result is 3; if it gives -5, the result is 1.
     */
    public long getDaysLeft() {
        final b_2 today = b_2.l();
        final b_2 deviceNow = getDeviceNow();
        final long daysLeft = DateUtils.daysBetween(today, deviceNow) + 1L;
        return Math.max(daysLeft, 1L);
    }

    public b_2 getWebExpiry() {
        return new b_2(prefs.getLong(KEY_WEB_EXPIRY, 0L));
    }

    public boolean isPaid() {
        return getSubscriptionType().isPaidPlan();
    }

    /**
     * Precedence is promo, then web, then pass. Otherwise Google Play, lifetime and flavor types
     * are kept, and any other type falls back to the default.
     */
    public void refreshSubscriptionState() {
        c_2 purchaseTime = getPurchaseTime();
        c_2 passExpiry = getPassExpiry();
        c_2 webExpiry = getWebExpiry();

        if (purchaseTime.e()) {
            applyType(SubscriptionType.PROMO_SUBSCRIPTION);
        }
        else if (webExpiry.e()) {
            applyType(SubscriptionType.WEB_SUBSCRIPTION);
        }
        else if (passExpiry.e()) {
            applyType(SubscriptionType.TEMPORARY_SUBSCRIPTION);
        }
        else {
            SubscriptionType current = getSubscriptionType();

            if (current == SubscriptionType.PROMO_SUBSCRIPTION ||
                    current == SubscriptionType.TEMPORARY_SUBSCRIPTION ||
                    current == SubscriptionType.WEB_SUBSCRIPTION ||
                    !current.isPaidPlan()) {

                // Fall back to the default type.
                applyType(resolveDefaultType());
            }
        }
    }

    /**
     * A null time stores 0. Unlike setPassExpiry, the subscription state is not refreshed here.
     */
    public void setWebExpiry(b_2 time) {
        long millis = time != null ? time.a() : 0L;
        prefs.edit().putLong(KEY_WEB_EXPIRY, millis).apply();
    }

    public void setPassExpiry(b_2 time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_PASS_EXPIRY, time.a());
        editor.apply();

        refreshSubscriptionState();
    }

    public boolean hasAccess() {
        // Access is also granted while the app version is below the required version.

        if (getSubscriptionType().grantsAccess()) {
            return true;
        }

        else if (application.getApiClient().getVersionCode() < requiredVersion) {
            return true;
        }

        else {
            return false;
        }
    }

    public void recordPurchase(String orderId, b_2 now) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_PURCHASE_TIME, now.a());
        editor.putString(KEY_ORDER_ID, orderId);
        editor.apply();

        refreshSubscriptionState();
    }

    private void applyType(SubscriptionType type) {
        // Skipping an unchanged type keeps listeners from hearing about non-changes.
        if (type == getSubscriptionType()) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_SUBSCRIPTION_TYPE, type.ordinal());
        editor.apply();

        for (SubscriptionListener listener : listeners) {
            listener.onSubscriptionChanged(type);
        }
    }

    public void removeListener(SubscriptionListener listener) {
        listeners.remove(listener);
    }

    public void onPurchaseUpdate(Purchase purchase, boolean forceSend) {
        // Refreshed first, so a valid purchase type below overrides whatever the refresh chose.
        refreshSubscriptionState();

        if (receiptsDisabled || purchase == null || purchase.getProduct().getType() == SubscriptionType.NO_SUBSCRIPTION) {
            SubscriptionType current = getSubscriptionType();

            // No active store purchase: drop a stored Google Play subscription type.
            if (current == SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                || current == SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION
                || current == SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION) {

                applyType(resolveDefaultType());
            }
        }
        else {
            // Apply the type of the current purchase and send its receipt if needed.

            applyType(purchase.getProduct().getType());
            
            // receiptSent lives only in this instance and is set before the send completes, so a
            // failed send is retried only with forceSend.
            if (forceSend || !receiptSent) {
                sendReceipt(purchase);
                receiptSent = true;
            }
        }
    }

    private void sendReceipt(final Purchase purchase) {
        // Deferred until the account is authenticated; failures are only logged.
        application.getAccountManager().runWhenAuthenticated(new Runnable() {
            @Override
            public void run() {
                ReceiptVerifyRequest request = new ReceiptVerifyRequest(
                        application.getAccountManager().getUserId(),
                        application.getAccountManager().getToken(),
                        application.getDatabase().getDeviceId(),
                        purchase,
                        new c.a.b.n.b_2<ReceiptResponse>() {
                    @Override
                    public void a(ReceiptResponse response) {
                        Log.d("SubscriptionManager", "Receipt sent to server successfully.");
                    }
                },
                new c.a.b.n.a_2() {
                    @Override
                    public void a(s error) {
                        Log.w("SubscriptionManager", "Failed to send receipt to server.");
                    }
                });

                application.getSettings().getRequestQueue().a(request);
            }
        });
    }

    public void addListener(SubscriptionListener listener) {
        listeners.add(listener);
    }
}
