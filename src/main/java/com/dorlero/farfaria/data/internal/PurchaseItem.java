package com.dorlero.farfaria.data.internal;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A product the store offers, with its price as the store shows it.
 */
public class PurchaseItem implements SubscriptionCatalog.Item {
	private final String price;
	private final SubscriptionCatalog.Product product;

	public PurchaseItem(String price, String sku) {
		this.price = price;
		this.product = SubscriptionCatalog.findProduct(sku);
	}

	@Override
	public SubscriptionCatalog.Product getProduct() {
		return product;
	}

	public String getPrice() {
		return price;
	}

	/** Google Play subscription SKUs ("subs"). */
	public static ArrayList<String> getSubscriptionItems() {
		return SubscriptionCatalog.skusOf(SubscriptionCatalog.GOOGLE_MONTHLY, SubscriptionCatalog.GOOGLE_YEARLY);
	}

	/** Google Play one-time SKUs ("inapp"). */
	public static ArrayList<String> getInAppItems() {
		return SubscriptionCatalog.skusOf(SubscriptionCatalog.GOOGLE_LIFETIME, SubscriptionCatalog.GOOGLE_PASS);
	}

	public static Collection<String> getAllSkus() {
		return SubscriptionCatalog.skusOf(SubscriptionCatalog.PRODUCTS);
	}
}
