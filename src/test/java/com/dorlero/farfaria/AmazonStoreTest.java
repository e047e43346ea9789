/*
 * Drives the Amazon in-app purchase flow of AmazonPurchaseManager under Robolectric, with
 * AmazonStore installed as a shadow so the test can read back the requests the manager made. The
 * test feeds the manager hand-built SDK answers through its listener methods: product data, two
 * pages of purchase updates, then a purchase. After each stage it checks the offers, the pending
 * flag, the subscription type the crash reporter reports, the receipts the test server saw and the
 * fulfilment request. The helpers build the SDK model objects with the internal builder classes.
 */
package com.dorlero.farfaria;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.dorlero.farfaria.analytics.SubscriptionManager.SubscriptionType;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;
import com.dorlero.farfaria.standin.AmazonStore;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.support.AmazonPurchaseManager;
import com.dorlero.farfaria.support.PurchaseCallback;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * instrumentedPackages has Robolectric load com.amazon through its instrumenting class loader,
 * which a shadow of an Amazon class needs in order to take effect.
 */
@Config(instrumentedPackages = "com.amazon", shadows = AmazonStore.class)
public class AmazonStoreTest extends HostedTest {
	/**
	 * Shared user data attached to every update and purchase answer built below.
	 */
	private static final UserData USER = new UserDataBuilder().setUserId("amzn1.account.reader").setMarketplace("US").build();

	/**
	 * Builds a subscription product from a catalog entry, with its name as both title and
	 * description; price is the display string the offers are expected to show, e.g. "$4.99".
	 */
	private static Product product(SubscriptionCatalog.Product of, String price) {
		return new ProductBuilder().setSku(of.getSku()).setProductType(ProductType.SUBSCRIPTION).setTitle(of.getName())
				.setDescription(of.getName()).setPrice(price).setSmallIconUrl("").build();
	}

	/**
	 * Builds a subscription receipt dated one day (86,400,000 ms) before now; when canceled is
	 * true it also gets a cancel date of now, as the first update page's ended monthly receipt
	 * does.
	 */
	private static Receipt receipt(String id, String sku, boolean canceled) {
		ReceiptBuilder receipt = new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(ProductType.SUBSCRIPTION)
				.setPurchaseDate(new Date(System.currentTimeMillis() - 86_400_000L));
		return (canceled ? receipt.setCancelDate(new Date()) : receipt).build();
	}

	/**
	 * Wraps receipts in a successful purchase-updates answer; hasMore true says another page
	 * follows, which the manager is expected to request.
	 */
	private static PurchaseUpdatesResponse updates(boolean hasMore, Receipt... receipts) {
		return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
				.setReceipts(Arrays.asList(receipts)).setHasMore(hasMore).build();
	}

	/**
	 * The receipt most recently posted to the test server, as its field map; it throws if none was
	 * posted.
	 */
	private static Map<String, String> lastReceipt() {
		List<Map<String, String>> receipts = server.receipts();
		return receipts.get(receipts.size() - 1);
	}

	@Test
	public void theStoresAnswersFillTheOffersApplyTheSubscriptionAndFulfilAPurchase() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		AmazonPurchaseManager amazon = new AmazonPurchaseManager(home.get());
		PurchasingService.registerListener(home.get().getApplicationContext(), amazon);
		// refresh() starts the store queries; of the requests it makes, only the second is
		// checked, and it must be getPurchaseUpdates(true).
		amazon.refresh();
		assertEquals("getPurchaseUpdates true", AmazonStore.takeRequests().get(1));

		Map<String, Product> products = new HashMap<>();
		products.put(SubscriptionCatalog.AMAZON_MONTHLY.getSku(), product(SubscriptionCatalog.AMAZON_MONTHLY, "$4.99"));
		products.put(SubscriptionCatalog.AMAZON_YEARLY.getSku(), product(SubscriptionCatalog.AMAZON_YEARLY, "$39.99"));
		// Monthly and yearly are available and lifetime is listed as unavailable.
		amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products)
				.setUnavailableSkus(Collections.singleton(SubscriptionCatalog.AMAZON_LIFETIME.getSku())).build());
		// A first page with hasMore set and only a canceled receipt: the manager must ask for the
		// next page with getPurchaseUpdates(false) and stay pending until the last page arrives.
		amazon.onPurchaseUpdatesResponse(updates(true, receipt("R-old", SubscriptionCatalog.AMAZON_MONTHLY.getSku(), true)));
		assertEquals(Collections.singletonList("getPurchaseUpdates false"), AmazonStore.takeRequests());
		assertTrue(amazon.getStore().isPending());
		// The last page holds an active receipt whose sku carries a ".parent" suffix; the checks
		// below expect it to count as the yearly plan and to be posted under the plain yearly sku.
		amazon.onPurchaseUpdatesResponse(updates(false, receipt("R-1", SubscriptionCatalog.AMAZON_YEARLY.getSku() + ".parent", false)));
		Host.settle();

		assertFalse(amazon.getStore().isPending());
		assertEquals("$4.99", amazon.getStore().getMonthlyItem().getPrice());
		assertEquals(SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION, Host.app().getCrashReporter().getSubscriptionType());
		assertEquals("amazon", lastReceipt().get("store"));
		assertEquals(SubscriptionCatalog.AMAZON_YEARLY.getSku(), lastReceipt().get("sku"));

		// A one-element array, so the lambda can record that it ran.
		boolean[] completed = {false};
		// The manager holds the callback weakly (the app's promo view keeps its own alive), so it is kept reachable here.
		PurchaseCallback callback = () -> completed[0] = true;
		amazon.purchase(amazon.getStore().getMonthlyItem(), callback);
		// The answer carries a new, uncanceled monthly receipt R-2; the manager should fulfil it
		// and then call the callback.
		amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
				.setReceipt(receipt("R-2", SubscriptionCatalog.AMAZON_MONTHLY.getSku(), false)).build());
		// Keeps callback strongly reachable up to here, so a collection between the purchase call
		// and its answer cannot clear the manager's weak reference.
		Reference.reachabilityFence(callback);
		Host.settle();

		// Each take returns only the requests made since the previous one, as the single-item
		// check after the first page already relies on.
		assertEquals(Arrays.asList("purchase " + SubscriptionCatalog.AMAZON_MONTHLY.getSku(), "notifyFulfillment R-2 FULFILLED"),
				AmazonStore.takeRequests());
		assertTrue(completed[0]);
		assertEquals(SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION, Host.app().getCrashReporter().getSubscriptionType());
		assertEquals("R-2", lastReceipt().get("receipt_id"));
		// A successful purchase ends with the subscribed alert.
		assertEquals(home.get().getString(R.string.subscribed_title), SubscriptionTest.alertTitle());
	}
}
