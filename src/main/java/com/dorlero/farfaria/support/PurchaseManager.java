/*
 * Store-agnostic purchasing contract: refresh fills the PurchaseResult from getStore, and purchase
 * starts a buy.
 */
package com.dorlero.farfaria.support;

import com.dorlero.farfaria.data.internal.PurchaseItem;
import com.dorlero.farfaria.data.internal.PurchaseResult;

public interface PurchaseManager {
    public PurchaseResult getStore();
    public void refresh();
    public boolean purchase(PurchaseItem toPurchase, PurchaseCallback callback);
}
