package com.dorlero.farfaria.data.internal;

import com.amazon.device.iap.model.UserData;

import org.joda.time.DateTime;

/**
 * An Amazon Appstore purchase: its receipt id, purchase time and the store's user data.
 */
public class AmazonReceipt extends Purchase {
	private final String receiptId;
	private final DateTime purchaseTime;
	private final UserData userData;

	public AmazonReceipt(String sku, String receiptId, DateTime purchaseTime, UserData userData) {
		super(sku);
		this.receiptId = receiptId;
		this.purchaseTime = purchaseTime;
		this.userData = userData;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public DateTime getPurchaseTime() {
		return purchaseTime;
	}

	public UserData getUserData() {
		return userData;
	}
}
