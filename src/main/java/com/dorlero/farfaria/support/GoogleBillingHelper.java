/*
 * Talks to the Google Play in-app billing service (API version 3) to load product prices and owned
 * purchases into a shared PurchaseResult, start purchase flows and handle their results. The
 * service binding delivers the binder to onServiceConnected, which calls refresh for Google or
 * store-less builds. refresh queries on a background thread, then publishes on the main thread and
 * marks the result ready. purchase launches the buy intent with request code 22405, and the
 * hosting activity must pass that result to onActivityResult. Temporary pass purchases are
 * consumed and turned into a pass expiry instead of being reported as subscriptions.
 */
package com.dorlero.farfaria.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.SubscriptionManager.SubscriptionType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingHelper implements ServiceConnection, PurchaseManager {
	/**
	 * Filled by each refresh's onPostExecute, which calls markReady last, and returned as-is by
	 * getStore.
	 */
	private com.dorlero.farfaria.data.internal.PurchaseResult purchaseResult = new com.dorlero.farfaria.data.internal.PurchaseResult();
	private com.dorlero.farfaria.BaseFarFariaActivity activity;
	/**
	 * Volatile because service callbacks write it on the main thread while refresh's background
	 * task reads it. The query methods and purchase copy it into a local before the null check, so
	 * a disconnect between the check and the call cannot null it.
	 */
	private volatile IInAppBillingService billingService;
	private FarFariaApplication app;
	/**
	 * Weak, so a pending purchase does not keep the caller's callback alive; onActivityResult
	 * skips the notification if it has been collected.
	 */
	private WeakReference<PurchaseCallback> callbackRef;

	public GoogleBillingHelper(com.dorlero.farfaria.BaseFarFariaActivity activity) {
		this.activity = activity;
		app = activity.getFarFariaApp();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service != null) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}

		// Only Google Play or store-less builds load billing data here; other store types keep the
		// binding without refreshing.
		if (BuildFlags.storeType() == BuildFlags.StoreType.GOOGLE || BuildFlags.storeType() == BuildFlags.StoreType.NONE) {
			refresh();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}

	@Override
	public com.dorlero.farfaria.data.internal.PurchaseResult getStore() {
		return purchaseResult;
	}

	public boolean isConnected() {
		return (billingService != null);
	}

	@Override
	public void refresh() {

		com.dorlero.farfaria.data.internal.SubscriptionCatalog.getPassDetails();

		// The billing calls are blocking binder calls, so they run off the main thread. Results
		// stay in the task's fields until onPostExecute copies them onto purchaseResult on the
		// main thread.
		new AsyncTask<Void, Void, Void>() {

			private com.dorlero.farfaria.data.internal.PurchaseItem monthly = null;
			private com.dorlero.farfaria.data.internal.PurchaseItem yearly = null;
			private com.dorlero.farfaria.data.internal.PurchaseItem lifetime = null;
			private com.dorlero.farfaria.data.internal.PurchaseItem temporary = null;

			private List<com.dorlero.farfaria.data.internal.AndroidReceipt> receipts = new ArrayList<>();

			// Asks the service for details of the given SKUs and keeps the price of each
			// recognised product type. A missing service, a remote failure, a non-zero response or
			// a missing list leaves the fields untouched.
			private void querySkuDetails(String billingType, ArrayList<String> skuList) {
				IInAppBillingService billingService = GoogleBillingHelper.this.billingService;
				if (billingService == null) {
					return;
				}

				Bundle params = new Bundle();
				params.putStringArrayList("ITEM_ID_LIST", skuList);

				Bundle skuDetails;
				try {
					skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), billingType, params);
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}

				// check on there response code
				int response = skuDetails.getInt("RESPONSE_CODE");
				// Zero is the billing API's OK code; any other value means no details came back.
				if (response != 0) {
					Log.e("BSC", "Non-zero response code fetching "+ billingType + ": " + response);
					return;
				}

				// now parse the response from google and store the SKU prices
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				if (responseList == null) {
					Log.e("BSC", "DETAILS_LIST is null!");
					return;
				}

				// Each entry is a JSON object with productId and price. A later entry of the same
				// product type overwrites an earlier one, and a malformed entry is skipped on its
				// own.
				for (String thisResponse : responseList) {
					try {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String priceText = object.getString("price");

						com.dorlero.farfaria.data.internal.PurchaseItem item = new com.dorlero.farfaria.data.internal.PurchaseItem(priceText, sku);
						if (item.getProduct().getType() == SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION) {
							Log.i("BSC", "Lifetime subscription purchase information updated");
							lifetime = item;
						}

						if (item.getProduct().getType() == SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION) {
							Log.i("BSC", "Monthly subscription purchase information updated");
							monthly = item;
						}

						if (item.getProduct().getType() == SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION) {
							Log.i("BSC", "Yearly subscription purchase information updated");
							yearly = item;
						}

						if (item.getProduct().getType() == SubscriptionType.TEMPORARY_SUBSCRIPTION) {
							Log.i("BSC", "Temporary pass purchase information updated");
							temporary = item;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Adds the owned purchases of one billing type to receipts. The list is never cleared
			// here, so subs and inapp results build up for onPostExecute.
			private void queryPurchases(String billingType) {

				IInAppBillingService billingService = GoogleBillingHelper.this.billingService;
				if (billingService == null) {
					return;
				}

				Bundle ownedItems;
				try {
					ownedItems = billingService.getPurchases(3, activity.getPackageName(), billingType, null);
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response != 0) {
					Log.e("BSC", "getActiveProducts(" + billingType +") Non-zero response code: " + response);
					return;
				}

				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				if (ownedSkus == null || purchaseDataList == null || signatureList == null) {
					Log.e("BSC", "getActiveProducts() One of INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST is null");
					return;
				}

				// The three lists run in parallel: entry i of each describes the same purchase.
				for (int i=0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					receipts.add(new com.dorlero.farfaria.data.internal.AndroidReceipt(sku, purchaseData, signature));
				}
			}

			@Override
			protected Void doInBackground(Void... sets) {
				// Subscriptions are queried first. The in-app queries wait on passLatch, so the
				// task blocks until that latch counts down.
				querySkuDetails("subs", com.dorlero.farfaria.data.internal.PurchaseItem.getSubscriptionItems());
				queryPurchases("subs");

				try {
					com.dorlero.farfaria.data.internal.SubscriptionCatalog.passLatch.await();
				} catch (InterruptedException e) {
					// If interrupted, the task stops waiting and still runs the in-app queries.
					c.b.a.a_2.a("BSC AsyncTask interrupted while waiting for pass SKU!!");
				}

				querySkuDetails("inapp", com.dorlero.farfaria.data.internal.PurchaseItem.getInAppItems());
				queryPurchases("inapp");

				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				purchaseResult.setMonthlyItem(monthly);
				purchaseResult.setYearlyItem(yearly);
				purchaseResult.setLifetimeItem(lifetime);
				purchaseResult.setPassItem(temporary);

				// Picks the first receipt that is neither a temporary pass nor NO_SUBSCRIPTION.
				// When none qualifies, for example when only a pass is owned, null is reported.
				com.dorlero.farfaria.data.internal.AndroidReceipt receipt = null;
				for (com.dorlero.farfaria.data.internal.AndroidReceipt current: receipts) {
					SubscriptionType type = current.getProduct().getType();

					// Every owned pass receipt is consumed and granted on each refresh, using the
					// token from its purchase data.
					if (type == SubscriptionType.TEMPORARY_SUBSCRIPTION) {
						try {
							JSONObject object = new JSONObject(current.getPurchaseData());
							String purchaseToken = object.getString("purchaseToken");
							grantPass(purchaseToken, com.dorlero.farfaria.data.internal.SubscriptionCatalog.getPassDetails());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// We don't need to report temporary pass
						continue;
					}

					if (type == SubscriptionType.NO_SUBSCRIPTION) {
						continue;
					}

					receipt = current;
					break;
				}

				// Called with false here and with true from onActivityResult after a completed
				// purchase.
				app.getCrashReporter().onPurchaseUpdate(receipt, false);
				purchaseResult.markReady();
			}
		}.execute();
	}

	@Override
	public boolean purchase(com.dorlero.farfaria.data.internal.PurchaseItem item, PurchaseCallback callback) {
		// Stored before the service check, so even a failed start replaces the previous callback.
		callbackRef = new WeakReference<>(callback);

		IInAppBillingService billingService = this.billingService;
		if (billingService == null) {
			return false;
		}

		Bundle buyIntentBundle;
		try {
			// Google Play subscription products use the "subs" type and everything else uses
			// "inapp". The database id goes in as the developer payload and is checked again in
			// onActivityResult.
			String billingType = (item.getProduct().getType().isGooglePlaySubscription()) ? "subs" : "inapp";
			buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), item.getProduct().getId(), billingType, app.getDatabase().getId());
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}

		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != 0) {
			Log.e("BSC", "startSubscription() Non-zero response code from getBuyIntent: " + response);
			return false;
		}

		PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		if (buyIntent == null) {
			Log.e("BSC", "Buy intent was null.");
			return false;
		}

		try {
			// The hosting activity must recognise request code 22405 to route the result here. The
			// empty Intent and zero flags add nothing to the buy intent.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), 22405, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			return false;
		}

		// True means the purchase screen was launched, not that anything was bought.
		return true;
	}

	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		// A missing response code defaults to 0 and so counts as success.
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		if (response != 0) {
			Log.e("BSC", "onSubscriptionResult() Non-zero response code: " + response);
			return;
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		try {
			JSONObject object = new JSONObject(purchaseData);
			String sku = object.getString("productId");
			String developerPayload = object.getString("developerPayload");
			String purchaseToken = object.getString("purchaseToken");

			// The payload must match this install's database id, ignoring case. A mismatch throws
			// a RuntimeException out of this method, since only JSONException is caught below.
			if (!developerPayload.equalsIgnoreCase(app.getDatabase().getId())) {
				throw new RuntimeException("Purchase information validation failed.");
			}

			com.dorlero.farfaria.data.internal.AndroidReceipt receipt = new com.dorlero.farfaria.data.internal.AndroidReceipt(sku, purchaseData, signature);
			Log.i("BSC", "Purchase complete for sku: " + receipt.getProduct().getId());

			com.dorlero.farfaria.data.internal.SubscriptionCatalog.PassDetails pass = com.dorlero.farfaria.data.internal.SubscriptionCatalog.getPassDetails();
			// A pass is consumed and granted with its own dialog. Any other product is reported as
			// a new purchase and gets the subscribed alert.
			if (sku.equals(pass.getSku())) {
				grantPass(purchaseToken, pass);
			} else {
				app.getCrashReporter().onPurchaseUpdate(receipt, true);

				// Show the success alert
				new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.subscribed_title))
					.setMessage(activity.getString(R.string.subscribed_message))
					.setPositiveButton(activity.getString(R.string.subscribed_button), null)
					.show();
			}

			// Runs after either branch, so passes and subscriptions alike are tracked and the
			// callback is notified.
			AnalyticsTracker.instance.trackSubscribed(activity, receipt, object);

			if (callbackRef != null) {
				PurchaseCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onPurchaseComplete();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Consumes the pass so it can be bought again, then sets the expiry to now plus the pass's
	 * hours; a getHours() of 24 puts it one day ahead. A remote failure skips both the expiry and
	 * the dialog.
	 */
	private void grantPass(String purchaseToken, com.dorlero.farfaria.data.internal.SubscriptionCatalog.PassDetails pass) {
		try {
			billingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
			org.joda.time.DateTime expiry = (new org.joda.time.DateTime()).plusHours(pass.getHours());

			app.getCrashReporter().setPassExpiry(expiry);

			String message = "Your pass is good for the next " + pass.getHours() + " hours.\n\nEnjoy unlimited reading from our full library!";

			new AlertDialog.Builder(activity)
				.setTitle("You've unlocked unlimited reading!")
				.setMessage(message)
				.setPositiveButton("Start Reading", null)
				.show();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
