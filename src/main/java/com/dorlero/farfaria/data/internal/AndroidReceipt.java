package com.dorlero.farfaria.data.internal;

/**
 * A Google Play purchase: the purchase data JSON and its signature.
 */
public class AndroidReceipt extends Purchase {
	private final String purchaseData;
	private final String signature;

	public AndroidReceipt(String sku, String purchaseData, String signature) {
		super(sku);
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public String getSignature() {
		return signature;
	}
}
