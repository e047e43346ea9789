/*
 * Notified by a purchase manager once a purchase has succeeded.
 */
package com.dorlero.farfaria.support;

public interface PurchaseCallback {
    public void onPurchaseComplete();
}
