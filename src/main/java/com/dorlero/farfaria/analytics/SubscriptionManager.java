/*
 * Decides which subscription type the user has and stores it, as an enum ordinal, in the session
 * preferences it shares with SessionManager. refreshSubscriptionState derives the type from the
 * stored purchase, web-expiry and pass-expiry times. onPurchaseUpdate applies a store purchase's
 * type and queues its receipt for the server once the account is authenticated. Every change goes
 * through applyType, which writes the ordinal and notifies registered listeners, and hasAccess
 * combines the stored type with an app version check.
 */
package com.dorlero.farfaria.analytics;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.data.internal.Purchase;
import com.dorlero.farfaria.data.json.model.EmptyModelTwo;
import com.dorlero.farfaria.request.ReceiptVerifyRequest;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.DateUtils;
import com.dorlero.farfaria.support.FeedbackHelper;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.base.AbstractInstant;

import java.util.ArrayList;

/**
 * Used to manage the current subscription status and notify listeners when it changes.
 */

public class SubscriptionManager {
    public interface SubscriptionListener {
        void onSubscriptionChanged(SubscriptionType newType);
    }

    /**
     * getSubscriptionType and applyType persist values by ordinal, so reordering or inserting
     * constants changes what stored values mean. Ordinal 0, NO_SUBSCRIPTION, is read when nothing
     * is stored.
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
                // FLAVOR_SUBSCRIPTION has no case and gets this label.
                default:
                    return "error";
            }
        }

        /**
         * True for every paid plan plus FREE_TRIAL, so only NO_SUBSCRIPTION is denied.
         */
        public boolean grantsAccess() {
            return isPaidPlan() || this == FREE_TRIAL;
        }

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

    private Duration offset = Duration.millis(0L);
    private int requiredVersion = 1;
    /**
     * Set once a receipt is queued, whatever the server replies, and kept only in memory, so each
     * instance sends at most one unforced receipt.
     */
    private boolean receiptSent = false;
    private boolean receiptsDisabled = false;

    private static final String KEY_SUBSCRIPTION_TYPE = "Tc";
    private static final String KEY_WEB_EXPIRY = "Sx";
    private static final String KEY_PASS_EXPIRY = "bt";
    private static final String KEY_PURCHASE_TIME = "Cg";
    private static final String KEY_ORDER_ID = "mI";

    public SubscriptionManager(FarFariaApplication application) {
        this.application = application;
        this.prefs = SessionManager.openSessionPrefs(application);
        // Runs before any listener can be registered, so this first alignment of the stored type
        // with the stored times notifies no one.
        refreshSubscriptionState();
    }

    private SubscriptionType resolveDefaultType() {
        // FREE_TRIAL while the instant from getDeviceNow still lies in the future; otherwise the
        // type BuildFlags gives.
        if (getDeviceNow().isAfterNow()) {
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
        return prefs.getString(KEY_ORDER_ID, "?");
    }

    /**
     * Defaults to the epoch, so an unset time is never after now and never selects promo.
     */
    public DateTime getPurchaseTime() {
        return new DateTime(prefs.getLong(KEY_PURCHASE_TIME, 0L));
    }

    public SubscriptionType getSubscriptionType() {
        return SubscriptionType.values()[prefs.getInt(KEY_SUBSCRIPTION_TYPE, 0)];
    }

    public DateTime getPassExpiry() {
        return new DateTime(prefs.getLong(KEY_PASS_EXPIRY, 0L));
    }

    public DateTime getDeviceNow() {
        return application.getApiClient().getClock().plus(offset);
    }

    public long getDaysLeft() {
        final DateTime today = DateTime.now();
        final DateTime deviceNow = getDeviceNow();
        // If DateUtils.daysBetween gives 3 the result is 4; a count of -5 gives -4, which the
        // floor raises to 1.
        final long daysLeft = DateUtils.daysBetween(today, deviceNow) + 1L;
        return Math.max(daysLeft, 1L);
    }

    public DateTime getWebExpiry() {
        return new DateTime(prefs.getLong(KEY_WEB_EXPIRY, 0L));
    }

    public boolean isPaid() {
        return getSubscriptionType().isPaidPlan();
    }

    /**
     * Checks in a fixed order: a future purchase time gives PROMO, then a future web expiry, then
     * a future pass expiry. With none of them in the future, a stored promo, pass or web type, or
     * any unpaid type, falls back to resolveDefaultType, while Google Play and flavor types stay.
     * A stored yearly plan with all three times past is left unchanged.
     */
    public void refreshSubscriptionState() {
        AbstractInstant purchaseTime = getPurchaseTime();
        AbstractInstant passExpiry = getPassExpiry();
        AbstractInstant webExpiry = getWebExpiry();

        if (purchaseTime.isAfterNow()) {
            applyType(SubscriptionType.PROMO_SUBSCRIPTION);
        }
        else if (webExpiry.isAfterNow()) {
            applyType(SubscriptionType.WEB_SUBSCRIPTION);
        }
        else if (passExpiry.isAfterNow()) {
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

    public void setWebExpiry(DateTime time) {
        // Null stores 0, which reads back as the epoch and never counts as future. Unlike
        // setPassExpiry this does not refresh, so the new expiry takes effect at the next
        // refreshSubscriptionState call.
        long millis = time != null ? time.getMillis() : 0L;
        prefs.edit().putLong(KEY_WEB_EXPIRY, millis).apply();
    }

    public void setPassExpiry(DateTime time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_PASS_EXPIRY, time.getMillis());
        editor.apply();

        refreshSubscriptionState();
    }

    public boolean hasAccess() {
        // Access is also granted while the app version is below the required version.

        if (getSubscriptionType().grantsAccess()) {
            return true;
        }

        else if (FeedbackHelper.appVersionCode < requiredVersion) {
            return true;
        }

        else {
            return false;
        }
    }

    public void recordPurchase(String orderId, DateTime now) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_PURCHASE_TIME, now.getMillis());
        editor.putString(KEY_ORDER_ID, orderId);
        editor.apply();

        refreshSubscriptionState();
    }

    private void applyType(SubscriptionType type) {
        // Returning on an unchanged type keeps listeners from hearing repeats. The write uses
        // apply, whose in-memory update lets getSubscriptionType see the new ordinal at once.
        if (type == getSubscriptionType()) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_SUBSCRIPTION_TYPE, type.ordinal());
        editor.apply();

        // Listeners are called synchronously on the caller's thread, in the order they were added.
        for (SubscriptionListener listener : listeners) {
            listener.onSubscriptionChanged(type);
        }
    }

    public void removeListener(SubscriptionListener listener) {
        listeners.remove(listener);
    }

    public void onPurchaseUpdate(Purchase purchase, boolean forceSend) {
        // Refreshing first settles the time-based types; a valid purchase below then overrides
        // whatever the refresh chose.
        refreshSubscriptionState();

        // Covers disabled receipts, a missing purchase, or a product that maps to NO_SUBSCRIPTION.
        // Only the three Google Play types then drop to the default; other types are kept.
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
            
            // forceSend sends again even after an earlier receipt, and receiptSent is set without
            // waiting for the server's reply.
            if (forceSend || !receiptSent) {
                sendReceipt(purchase);
                receiptSent = true;
            }
        }
    }

    private void sendReceipt(final Purchase purchase) {
        // The request is built inside the runnable, so the user id and token are read only after
        // authentication. A failed send is only logged, never retried here.
        application.getAccountManager().runWhenAuthenticated(new Runnable() {
            @Override
            public void run() {
                ReceiptVerifyRequest request = new ReceiptVerifyRequest(
                        application.getAccountManager().getUserId(),
                        application.getAccountManager().getToken(),
                        application.getDatabase().getId(),
                        purchase,
                        new Response.Listener<EmptyModelTwo>() {
                    @Override
                    public void onResponse(EmptyModelTwo response) {
                        Log.d("SubscriptionManager", "Receipt sent to server successfully.");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("SubscriptionManager", "Failed to send receipt to server.");
                    }
                });

                application.getSettings().getRequestQueue().add(request);
            }
        });
    }

    /**
     * Listeners are held strongly, and one added twice is called twice for each change.
     */
    public void addListener(SubscriptionListener listener) {
        listeners.add(listener);
    }
}
