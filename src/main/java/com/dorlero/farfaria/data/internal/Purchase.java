package com.dorlero.farfaria.data.internal;

/**
 * A purchase the store reports, with the product it bought.
 */
public abstract class Purchase implements SubscriptionCatalog.Item {
	private final SubscriptionCatalog.Product product;

	protected Purchase(String sku) {
		this.product = SubscriptionCatalog.findProduct(sku);
	}

	@Override
	public SubscriptionCatalog.Product getProduct() {
		return product;
	}
}
