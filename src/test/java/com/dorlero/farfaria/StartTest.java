/*
 * Drives the first launch of HomeActivity from the launcher through the authentication activity it
 * starts for a result, with Host launching and running the activities and the inherited server
 * checking the outcome. The first test follows the normal path to an anonymous account and checks
 * which fragments fill the two containers; the second stops the server before launch so sign-in
 * fails, then restarts it and taps Try Again.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.app.FragmentManager;

import com.dorlero.farfaria.bookshelf.MapFragment;
import com.dorlero.farfaria.bookshelf.WelcomeFragment;
import com.dorlero.farfaria.standin.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends HostedTest {
	@Test
	public void launcherStartSignsUpAnonymouslyAndShowsMapAndWelcome() throws Exception {
		ActivityController<HomeActivity> home = Host.launch(HomeActivity.class, launcherIntent());
		// The launch must already have asked for an activity result; only the request code is
		// checked here.
		assertEquals(61455, shadowOf(home.get()).peekNextStartedActivityForResult().requestCode);

		ActivityController<? extends Activity> auth = Host.runStartedForResult(home);

		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
		// The anonymous account's email is built from the local database id, so the server's token
		// for that address must equal the one the account manager holds.
		String email = Host.app().getDatabase().getId() + "@readers.example";
		assertEquals(server.authToken(email), Host.app().getAccountManager().getToken());
		FragmentManager fragments = home.get().getFragmentManager();
		assertTrue(fragments.findFragmentById(R.id.map_container) instanceof MapFragment);
		assertTrue(fragments.findFragmentById(R.id.bookshelf_container) instanceof WelcomeFragment);
	}

	@Test
	public void unreachableServerShowsTheErrorDialogAndTryAgainSignsIn() throws Exception {
		// Stopping the server before launch is what makes the first sign-in attempt fail and show
		// the dialog.
		server.stop();
		ActivityController<HomeActivity> home = Host.launch(HomeActivity.class, launcherIntent());
		ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
		ActivityController<AuthenticationActivity> auth = Host.launch(AuthenticationActivity.class, started.intent);

		assertTrue(Host.runUntil(() -> shownDialog() != null));
		assertNotNull(findText(shownDialog().getWindow().getDecorView(),
				auth.get().getString(R.string.authentication_failure_message_server_unreachable)));
		assertFalse(Host.app().getAccountManager().isAuthenticated());

		// The server must be running again before the tap so the retry can reach it.
		server.start();
		click(auth.get(), auth.get().getString(R.string.button_try_again));

		assertTrue(Host.runUntil(() -> auth.get().isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
	}
}
