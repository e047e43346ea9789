package com.dorlero.farfaria;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dorlero.farfaria.analytics.SubscriptionManager.SubscriptionType;
import com.dorlero.farfaria.standin.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromoCodeTest extends HostedTest {
	/** Enter a Promo Code (in the More menu) → the code typed into the dialog and submitted; returns the answer. */
	private static AlertDialog enterCode(ActivityController<HomeActivity> home, String code) {
		click(home.get(), "Enter a Promo Code");
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		find(entry.getWindow().getDecorView(), EditText.class).setText(code);
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// This is the reply dialog opened once the server's answer has settled, not the entry
		// dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into the text "null", so the equality assertions
		// fail with a message instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void aValidCodeGivesAPromoSubscriptionUntilItsTermEnds() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		SubscriptionTest.openMore(home);
		AlertDialog answer = enterCode(home, "read3months");

		assertEquals(home.get().getString(R.string.promo_code_redeemed_title), shadowOf(answer).getTitle());
		// The message includes the term's end date, which contains ", 20" as a formatted year
		// does.
		assertTrue(message(answer), message(answer).contains(", 20"));
		assertEquals(SubscriptionType.PROMO_SUBSCRIPTION, Host.app().getCrashReporter().getSubscriptionType());
		// The promo term ends more than 80 days from now.
		assertTrue(Host.app().getCrashReporter().getPurchaseTime().isAfter(new org.joda.time.DateTime().plusDays(80)));
	}

	@Test
	public void aCodeRedeemedLongAgoHasExpiredAndTheDeepLinkRedeemsToo() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		// The redeem link is delivered to the running Home as a new intent, not typed into the
		// dialog.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://redeem?code=SPRING2015")));
		Host.settle();

		assertEquals("Expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(SubscriptionType.FREE_TRIAL, Host.app().getCrashReporter().getSubscriptionType());
	}

	@Test
	public void anUnknownCodeAnEmptyCodeAServerErrorAndAnUnreachableServerEachSayWhy() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		SubscriptionTest.openMore(home);
		assertEquals(home.get().getString(R.string.promo_code_redeem_failed_message_invalid_code),
				message(enterCode(home, "NOSUCHCODE")));
		// A code of only spaces counts as no code entered.
		assertEquals(home.get().getString(R.string.promo_code_no_code_entered_message), message(enterCode(home, "  ")));
		server.failWith(500);
		assertEquals(home.get().getString(R.string.promo_code_redeem_failed_message_other_error),
				message(enterCode(home, "READ3MONTHS")));
		// Stopping the server makes it unreachable, which gives a different message from the 500
		// reply above.
		server.stop();
		assertEquals(home.get().getString(R.string.promo_code_redeem_failed_message_server_unreachable),
				message(enterCode(home, "READ3MONTHS")));
		// None of the failed attempts moves the account off its free trial.
		assertEquals(SubscriptionType.FREE_TRIAL, Host.app().getCrashReporter().getSubscriptionType());
	}
}
