package com.dorlero.farfaria.data.internal;

/**
 * What the store offers (its items and prices), filled in by the store and then marked ready.
 */
public class PurchaseResult {
	public interface PurchaseListener {
		void onPurchaseResult(PurchaseResult result);
	}

	private PurchaseItem monthlyItem;
	private PurchaseItem yearlyItem;
	private PurchaseItem lifetimeItem;
	private PurchaseItem passItem;
	private boolean pending = true;
	private PurchaseListener purchaseListener;

	public void setMonthlyItem(PurchaseItem item) {
		monthlyItem = item;
	}

	public void setYearlyItem(PurchaseItem item) {
		yearlyItem = item;
	}

	public void setLifetimeItem(PurchaseItem item) {
		lifetimeItem = item;
	}

	public void setPassItem(PurchaseItem item) {
		passItem = item;
	}

	public PurchaseItem getMonthlyItem() {
		return monthlyItem;
	}

	public PurchaseItem getYearlyItem() {
		return yearlyItem;
	}

	public PurchaseItem getLifetimeItem() {
		return lifetimeItem;
	}

	public PurchaseItem getPassItem() {
		return passItem;
	}

	/** The default offer: the monthly item. */
	public PurchaseItem getItem() {
		return monthlyItem;
	}

	/** True while the store result is still to come. */
	public boolean isPending() {
		return pending;
	}

	/** The store result is in: tells the listener. */
	public void markReady() {
		pending = false;
		if (purchaseListener != null) {
			purchaseListener.onPurchaseResult(this);
		}
	}

	public void setPurchaseListener(PurchaseListener listener) {
		purchaseListener = listener;
	}

	public PurchaseListener getPurchaseListener() {
		return purchaseListener;
	}
}
