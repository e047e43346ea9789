/*
 * Robolectric tests that drive HomeActivity the way a user would, against the HostedTest server.
 * They go through the More tab, the parental gate and the login form, then check tokens, shown
 * texts and form visibility. The controller field is set by openLogin or startHome and lets tests
 * pause, resume or destroy the same activity. The @After method clears PARENT's web expiry, so a
 * subscription set in one test does not carry into the next.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.bookshelf.FavoritesBookshelfFragment;
import com.dorlero.farfaria.bookshelf.HomeFragment;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.support.DateUtils;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A2 (sign in), A3 (log out) and A4 (offline), from the screens a user touches. */
public class AccountTest extends HostedTest {
	/**
	 * The one registered account; its password in these tests is "storytime".
	 */
	private static final String PARENT = "parent@readers.example";

	/**
	 * Set by openLogin or startHome, and replaced in tests that relaunch the activity.
	 */
	private ActivityController<HomeActivity> controller;

	@After
	public void dropWebExpiry() {
		// Passing null removes the expiry, so PARENT counts as unsubscribed again.
		server.setWebExpiry(PARENT, null);
	}

	@Test
	public void signInFromMoreShowsTheStateTextWithTheWebExpiry() throws Exception {
		// The same instant feeds both the server and the expected formatted date, so the two must
		// match.
		Instant expiry = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
		server.setWebExpiry(PARENT, expiry);
		HomeActivity home = openLogin();

		// The spaces around the address check that it is trimmed; otherwise the token would not
		// equal PARENT's.
		logIn(home, "  " + PARENT + " ", "storytime");

		// The latest dialog is the progress dialog; it showed the authenticating text and has
		// closed once settle returns.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.login_authenticating), shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
		AuthenticationManager account = Host.app().getAccountManager();
		assertEquals(server.authToken(PARENT), account.getToken());
		assertEquals("5150c0ffee0000000000a001", account.getUserId());
		assertEquals(String.format(home.getString(R.string.login_text_logged_in_with_subscription),
				DateUtils.formatDate(new DateTime(expiry.toEpochMilli()))), text(home, R.id.text_message));
		assertEquals(View.VISIBLE, home.findViewById(R.id.form_logout).getVisibility());
		// A future web expiry makes the crash reporter mark the user as paid.
		assertTrue(Host.app().getCrashReporter().isPaid());
	}

	@Test
	public void aSignInThatEndsWhileTheScreenIsPausedClosesItsProgressOnResume() throws Exception {
		HomeActivity home = openLogin();
		((EditText) home.findViewById(R.id.edittext_email)).setText(PARENT);
		((EditText) home.findViewById(R.id.edittext_password)).setText("storytime");
		// The click starts the request. settle then lets it finish while the screen is paused, and
		// resume must close the progress dialog and switch to the logout form.
		home.findViewById(R.id.button_login).performClick();
		controller.pause();
		Host.settle();
		controller.resume();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.form_logout).getVisibility());
	}

	@Test
	public void emptyFieldOrWrongPasswordShowsItsMessageAndKeepsTheAnonymousAccount() throws Exception {
		HomeActivity home = openLogin();
		String anonymousToken = Host.app().getAccountManager().getToken();

		// An empty password gives the invalid-input message, while a wrong one gives the incorrect
		// credentials message.
		logIn(home, PARENT, "");
		assertEquals(home.getString(R.string.login_invalid_email_or_passwords_entered), text(home, R.id.text_error));

		logIn(home, PARENT, "wrong");
		assertEquals(home.getString(R.string.authentication_failure_message_incorrect_email_or_password),
				text(home, R.id.text_error));
		assertEquals(View.VISIBLE, home.findViewById(R.id.form_login).getVisibility());
		// Neither failure stores credentials, and the form stays on login.
		assertNull(Host.app().getAccountManager().loadCredentials());
		// the shelves and favorites go on sending the anonymous account's token
		assertEquals(anonymousToken, Host.app().getAccountManager().getToken());
	}

	@Test
	public void signInWorksAfterAFailedFirstSignUp() throws Exception {
		// With the server stopped, the first sign-up at launch fails. The authentication activity
		// it starts for a result is run by hand with the same intent, the offline-mode button ends
		// it, and its result code is handed back before the server restarts.
		server.stop();
		controller = Host.launch(HomeActivity.class, launcherIntent());
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		controller.pause().stop();
		ActivityController<AuthenticationActivity> auth = Host.launch(AuthenticationActivity.class, started.intent);
		// Waits until the failed sign-up has shown its dialog before pressing the offline-mode
		// button in it.
		assertTrue(Host.runUntil(() -> shownDialog() != null));
		click(auth.get(), auth.get().getString(R.string.button_offline_mode));
		shadowOf(controller.get()).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(), null);
		controller.restart().resume();
		server.start();

		HomeActivity home = openLoginIn(controller);
		logIn(home, PARENT, "storytime");

		// Proves the earlier failure left nothing that blocks a later real sign-in.
		assertEquals(server.authToken(PARENT), Host.app().getAccountManager().getToken());
	}

	@Test
	public void logOutClearsTheCredentialsAndSignsUpAnonymously() throws Exception {
		HomeActivity home = openLogin();
		logIn(home, PARENT, "storytime");

		// Logout starts an activity for a result. runStartedForResult runs it and delivers its
		// result to the home screen.
		home.findViewById(R.id.button_logout).performClick();
		ActivityController<? extends Activity> auth = Host.runStartedForResult(controller);

		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
		assertNull(Host.app().getAccountManager().loadCredentials());
		// The anonymous account's address is built from the database id on the test domain.
		String anonymous = Host.app().getDatabase().getId() + "@readers.example";
		assertEquals(server.authToken(anonymous), Host.app().getAccountManager().getToken());
		assertEquals(home.getString(R.string.login_text_logged_out), text(home, R.id.text_message));
		assertEquals(View.VISIBLE, home.findViewById(R.id.form_login).getVisibility());
	}

	@Test
	public void offlineOnATabShowsTheOfflineDialogAndConnectSignsInAgain() throws Exception {
		controller = startHome(launcherIntent());
		HomeActivity home = controller.get();
		// Dismisses the first-run welcome page so that the tab bar can be used.
		click(home, "Explore the Map");
		setNetwork(home, false);

		// Offline and unsubscribed, the Home tab shows the offline dialog without a favorites
		// choice.
		home.findViewById(R.id.button_home).performClick();
		Host.settle();

		assertNotNull(findText(shownDialog().getWindow().getDecorView(),
				"Sorry, only subscribers can read their favorites while offline."));
		assertNull(findText(shownDialog().getWindow().getDecorView(), "Go to Favorites"));
		setNetwork(home, true);
		// With the network back, Connect signs in through a started activity. Afterwards the
		// dialog is gone and the pending Home section loads.
		click(home, "Connect to FarFaria");
		Host.runStartedForResult(controller);

		assertNull(shownDialog());
		assertTrue(Host.app().getAccountManager().isAuthenticated());
		// the welcome layer has loaded and sent the user on to the pending section
		assertTrue(home.getFragmentManager().findFragmentById(R.id.overlay_container) instanceof HomeFragment);
	}

	@Test
	public void offlineAtStartOffersFavoritesToAPaidUser() throws Exception {
		// A future expiry makes PARENT a paid user once logged in.
		server.setWebExpiry(PARENT, Instant.now().plus(30, ChronoUnit.DAYS));
		logIn(openLogin(), PARENT, "storytime");
		controller.pause().stop().destroy();
		// The network is cut through the application context, so the relaunched activity starts
		// offline.
		setNetwork(Host.app(), false);

		controller = startHome(launcherIntent());
		// Only a paid user is offered this button, and it opens the favorites shelf.
		click(controller.get(), "Go to Favorites");

		// the bundled story is there to read offline
		assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.overlay_container)
				instanceof FavoritesBookshelfFragment);
	}

	private HomeActivity openLogin() throws Exception {
		controller = startHome(launcherIntent());
		return openLoginIn(controller);
	}

	/** More tab → parental gate → More → Log In. */
	private static HomeActivity openLoginIn(ActivityController<HomeActivity> controller) {
		HomeActivity home = controller.get();
		home.findViewById(R.id.button_more).performClick();
		passParentalGate(home);
		home.findViewById(R.id.menu_row_login).performClick();
		Host.settle();
		return home;
	}

	private static void logIn(HomeActivity home, String email, String password) {
		((EditText) home.findViewById(R.id.edittext_email)).setText(email);
		((EditText) home.findViewById(R.id.edittext_password)).setText(password);
		home.findViewById(R.id.button_login).performClick();
		Host.settle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A null active network means offline; otherwise a connected Wi-Fi network is reported.
	 */
	private static void setNetwork(Context context, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

}
