/*
 * Exercises the subscription flows a user can reach: the promo web page, purchases answered by the
 * store, purchases already owned when billing connects, the free trial, a web subscription from
 * sign-in, and the takeover page that cuts a story short. Helpers tap through the UI and then call
 * Host.settle so queued work runs before anything is asserted. choose imitates the page by handing
 * a subscription link to the WebView client, and storeResult builds the extras a finished store
 * purchase returns. Several tests move Joda time forward with DateTimeUtils to cross a trial or
 * expiry boundary, and systemClock restores the real clock after each test so a fixed time never
 * leaks into the next.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.analytics.SubscriptionManager.SubscriptionType;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.internal.PostStoryPage;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;
import com.dorlero.farfaria.data.internal.SubscriptionPage;
import com.dorlero.farfaria.standin.BillingService;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.views.pageview.SubscriptionTakeoverPageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionTest extends HostedTest {
	@After
	public void systemClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	/**
	 * Every check on the subscription type, the pass expiry or access goes through this accessor,
	 * which hands back the application's crash reporter as a SubscriptionManager.
	 */
	private static SubscriptionManager subscription() {
		return Host.app().getCrashReporter();
	}

	/** Taps the Subscribe tab and returns the promo page once it has loaded its address. */
	private static WebView openPromo(ActivityController<HomeActivity> home) {
		home.get().findViewById(R.id.button_subscribe).performClick();
		Host.settle();
		WebView page = home.get().findViewById(R.id.web_view);
		// The page address arrives asynchronously, so settling alone is not enough; runUntil polls
		// until the shadow WebView records a loaded URL, and the assert fails if it never does.
		assertTrue(Host.runUntil(() -> shadowOf(page).getLastLoadedUrl() != null));
		return page;
	}

	/** What the page does when a plan's button is tapped: it loads the app's sendToApp link. */
	private static void choose(WebView page, String plan) {
		// The plan name follows the sendToApp marker, e.g. "yearly" gives
		// subscription:##sendToApp##yearly; asserting true checks the client intercepted the link
		// instead of letting the WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "subscription:##sendToApp##" + plan));
		Host.settle();
	}

	/** The store's purchase screen's answer once the purchase is made: its purchase data and signature. */
	private static Intent storeResult(BillingService.OwnedPurchase bought) {
		// A RESPONSE_CODE of 0 reports success, and the data and signature are copied from the
		// owned purchase so they match what the billing service holds.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought.purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", bought.signature);
	}

	private static boolean tabShown(Activity activity, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps More and passes the parental gate with a grown-up's birth date. */
	static void openMore(ActivityController<HomeActivity> home) {
		home.get().findViewById(R.id.button_more).performClick();
		Host.settle();
		passParentalGate(home.get());
	}


	/** More → Log In → the login form, filled in and sent. */
	private static void signIn(ActivityController<HomeActivity> home, String email, String password) {
		openMore(home);
		// The Log In entry is found by its visible text, so this helper depends on that label.
		click(home.get(), "Log In");
		((EditText) home.get().findViewById(R.id.edittext_email)).setText(email);
		((EditText) home.get().findViewById(R.id.edittext_password)).setText(password);
		home.get().findViewById(R.id.button_login).performClick();
		Host.settle();
	}

	static CharSequence alertTitle() {
		// Takes the newest alert dialog the shadow knows of and returns its title, or null when
		// there is none.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getTitle();
	}

	@Test
	public void promoPageShowsStorePricesAndAPlanOpensTheStorePurchaseWhichChangesNothingUnpaid() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		// The count is taken before anything is chosen, so the equality further down proves that
		// cancelling sent no receipt.
		int receipts = server.receipts().size();
		WebView page = openPromo(home);
		String url = shadowOf(page).getLastLoadedUrl();
		// The store prices appear URL-encoded in the page address, e.g. $4.99 as %244.99, next to
		// the platform and the home context.
		assertTrue(url, url.contains("month_price=%244.99&year_price=%2439.99&lifetime_price=%2479.99&os=android&context=home"));

		choose(page, "monthly");
		ShadowActivity.IntentSenderRequest buy = shadowOf(home.get()).getLastIntentSenderRequest();
		assertEquals(22405, buy.requestCode);
		// Answering RESULT_CANCELED under the same request code imitates the user backing out of
		// the store screen.
		home.get().onActivityResult(22405, Activity.RESULT_CANCELED, new Intent());
		Host.settle();

		assertEquals(SubscriptionType.FREE_TRIAL, subscription().getSubscriptionType());
		assertEquals(receipts, server.receipts().size());
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(tabShown(home.get(), R.id.button_subscribe));

		// A weekly plan must not lead to a store request here; the purchase-not-available alert is
		// expected instead.
		choose(page, "weekly");
		assertEquals(home.get().getString(R.string.purchase_not_available_title), alertTitle());
	}

	@Test
	public void aPurchaseTheStoreCompletesSubscribesSendsTheReceiptAndThanks() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		WebView page = openPromo(home);
		choose(page, "yearly");
		assertEquals(22405, shadowOf(home.get()).getLastIntentSenderRequest().requestCode);

		// The purchase is tied to this package and to the database id, the same id that forms the
		// account email checked in the receipt below.
		BillingService.OwnedPurchase bought = billing.givePurchase(SubscriptionCatalog.GOOGLE_YEARLY.getSku(),
				Host.app().getPackageName(), Host.app().getDatabase().getId());
		home.get().onActivityResult(22405, Activity.RESULT_OK, storeResult(bought));
		Host.settle();

		assertEquals(SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION, subscription().getSubscriptionType());
		// The server keeps receipts in order, so the newest is the last one.
		Map<String, String> receipt = server.receipts().get(server.receipts().size() - 1);
		assertEquals(bought.purchaseData, receipt.get("data"));
		assertEquals(Host.app().getDatabase().getId() + "@readers.example", receipt.get("email"));
		assertEquals(home.get().getString(R.string.subscribed_title), alertTitle());
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.thanks).getVisibility());
		assertTrue(tabShown(home.get(), R.id.button_favorites));
	}

	@Test
	public void anOwnedPassIsConsumedWhenBillingConnectsAndGrantsItsHours() throws Exception {
		// The pass is owned before HomeActivity starts, so it is already there when billing
		// connects at launch; the third argument is empty here.
		billing.givePurchase(SubscriptionCatalog.GOOGLE_PASS.getSku(), Host.app().getPackageName(), "");
		ActivityController<HomeActivity> home = startHome(launcherIntent());

		assertEquals(SubscriptionType.TEMPORARY_SUBSCRIPTION, subscription().getSubscriptionType());
		// An empty owned list shows the pass was consumed rather than kept.
		assertTrue(billing.owned().isEmpty());
		long left = subscription().getPassExpiry().getMillis() - System.currentTimeMillis();
		// The window allows for time spent in the test: the expiry must be more than 23 and at
		// most 24 hours away, e.g. a pass granted one second earlier leaves 86,399,000 ms of the
		// 86,400,000.
		assertTrue(left > 23 * 3_600_000L && left <= 24 * 3_600_000L);
		assertEquals("You've unlocked unlimited reading!", alertTitle());
		assertTrue(tabShown(home.get(), R.id.button_favorites));
	}

	@Test
	public void anOwnedSubscriptionAppliesItsTypeAndSendsItsReceiptAndOnceLapsedTheDefaultReturns() throws Exception {
		BillingService.OwnedPurchase owned = billing.givePurchase(SubscriptionCatalog.GOOGLE_MONTHLY.getSku(),
				Host.app().getPackageName(), Host.app().getDatabase().getId());
		startHome(launcherIntent());
		assertEquals(SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION, subscription().getSubscriptionType());
		assertEquals(owned.purchaseData, server.receipts().get(server.receipts().size() - 1).get("data"));

		BillingService.install(Host.app()); // the store no longer owns it: the subscription has lapsed
		ActivityController<HomeActivity> later = startHome(launcherIntent());
		// The second launch checks ownership again asynchronously, so the test polls until the
		// type has dropped back.
		assertTrue(Host.runUntil(() -> subscription().getSubscriptionType() == SubscriptionType.FREE_TRIAL));
		assertTrue(tabShown(later.get(), R.id.button_subscribe));
	}

	@Test
	public void theTrialRunsFromTheFirstSessionForFifteenDaysThenEnds() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		assertEquals(SubscriptionType.FREE_TRIAL, subscription().getSubscriptionType());
		// The promo address carries an hours value, 15 here during the trial and 1 once it has
		// ended, as checked further down.
		assertTrue(shadowOf(openPromo(home)).getLastLoadedUrl().contains("&hours=15&"));

		// Fixing Joda time 16 days ahead puts it past the fifteen-day trial counted from the first
		// session; only Joda time moves, not System.currentTimeMillis.
		DateTimeUtils.setCurrentMillisFixed(new DateTime().plusDays(16).getMillis());
		ActivityController<HomeActivity> later = startHome(launcherIntent());

		assertTrue(Host.runUntil(() -> subscription().getSubscriptionType() == SubscriptionType.NO_SUBSCRIPTION));
		assertTrue(tabShown(later.get(), R.id.button_subscribe));
		assertTrue(shadowOf(openPromo(later)).getLastLoadedUrl().contains("&hours=1&"));
	}

	@Test
	public void aWebSubscriptionFromSignInHoldsUntilItsExpiry() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		// The two-day web expiry is cleared in finally so the server's state does not carry into
		// other tests even when sign-in throws.
		server.setWebExpiry("parent@readers.example", Instant.now().plus(2, ChronoUnit.DAYS));
		try {
			signIn(home, "parent@readers.example", "storytime");
		} finally {
			server.setWebExpiry("parent@readers.example", null);
		}
		assertEquals(SubscriptionType.WEB_SUBSCRIPTION, subscription().getSubscriptionType());
		assertTrue(tabShown(home.get(), R.id.button_favorites));
		assertTrue(!tabShown(home.get(), R.id.button_subscribe));

		// Three days later is past the two-day web expiry, so the next launch must drop the type
		// to NO_SUBSCRIPTION.
		DateTimeUtils.setCurrentMillisFixed(new DateTime().plusDays(3).getMillis());
		ActivityController<HomeActivity> later = startHome(launcherIntent());

		assertTrue(Host.runUntil(() -> subscription().getSubscriptionType() == SubscriptionType.NO_SUBSCRIPTION));
		assertTrue(tabShown(later.get(), R.id.button_subscribe));
	}

	@Test
	public void withoutAccessAStoryShowsOnePageThenTheTakeoverWhereAPurchaseOpensItWhole() throws Exception {
		startHome(launcherIntent());
		DateTimeUtils.setCurrentMillisFixed(new DateTime().plusDays(16).getMillis());
		// The first launch started the trial; this one, 16 days on, finds it ended, which leaves
		// the user without access.
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		assertTrue(Host.runUntil(() -> !subscription().hasAccess()));
		// The deep link arrives as a new intent on the running activity, the way a tapped link
		// would.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=ff01")));
		Host.settle();
		// After No thanks is tapped, home starts ReaderActivity, which is then launched from that
		// recorded intent.
		click(home.get(), "No thanks");
		ActivityController<ReaderActivity> reader =
				Host.launch(ReaderActivity.class, shadowOf(home.get()).getNextStartedActivity());
		assertTrue(Host.runUntil(() -> reader.get().getController() != null));
		ReadingController story = reader.get().getController();
		// Without access the story holds 3 entries; the two turns below go from the first to the
		// third, which must be the SubscriptionPage.
		assertEquals(3, story.getEntryCount());

		ReadingPagingFragment pages = (ReadingPagingFragment) reader.get().getFragmentManager()
				.findFragmentById(R.id.paging_container);
		View container = pages.getView();
		for (int turn = 0; turn < 2; turn++) {
			// The tap is released one pixel inside the right edge at half height, e.g. at x 479 on
			// a container 480 wide, to turn the page.
			pages.onTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, container.getWidth() - 1, container.getHeight() / 2f, 0));
			Host.settle();
		}
		assertTrue(story.getCurrentEntry() instanceof SubscriptionPage);
		assertNotNull(find(container, SubscriptionTakeoverPageView.class));
		assertEquals(View.VISIBLE, reader.get().findViewById(R.id.button_close_takeover).getVisibility());
		// The takeover's purchase page is a WebView inside the loading overlay, found by type
		// instead of by id.
		WebView page = find(reader.get().findViewById(R.id.loading_overlay), WebView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("context=takeover"));

		choose(page, "monthly");
		BillingService.OwnedPurchase bought = billing.givePurchase(SubscriptionCatalog.GOOGLE_MONTHLY.getSku(),
				Host.app().getPackageName(), Host.app().getDatabase().getId());
		// The request code is read back from the recorded intent-sender request instead of being
		// written out here.
		reader.get().onActivityResult(shadowOf(reader.get()).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
				storeResult(bought));
		Host.settle();

		ReadingController whole = reader.get().getController();
		// Once bought, the controller read again must hold more than the 3 short entries and end
		// with the PostStoryPage.
		assertTrue(whole.getEntryCount() > 3);
		assertTrue(whole.getEntry(whole.getEntryCount() - 1) instanceof PostStoryPage);
	}
}
