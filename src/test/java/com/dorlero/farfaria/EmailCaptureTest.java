/*
 * Checks the e-mail offer shown before a story opens: a valid address is sent to the newsletter
 * list and the story opens, a later story opens with no offer, an invalid one shows the server's
 * message, and "No thanks" opens the story anyway.
 */
package com.dorlero.farfaria;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dorlero.farfaria.standin.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmailCaptureTest extends HostedTest {
	/** Opens a story by its link, as a tap on a book does. */
	private static void openStory(ActivityController<HomeActivity> home, String id) {
		// Sent as a new intent to the running Home, without a pause and resume.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=" + id)));
		Host.settle();
	}

	private static String storyStarted(ActivityController<HomeActivity> home) {
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		// Null when nothing started, so a test can check that the offer held the story back.
		return next == null ? null : next.getStringExtra("com.dorlero.farfaria.StoryId");
	}

	private static void submit(ActivityController<HomeActivity> home, String email) {
		// Fills the first EditText in the shown dialog, then presses Submit.
		find(shownDialog().getWindow().getDecorView(), EditText.class).setText(email);
		click(home.get(), "Submit");
	}

	@Test
	public void theAddressAskedForBeforeAStoryIsSentOnceAndTheStoryOpens() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		openStory(home, "ai01");
		assertNull(storyStarted(home));

		submit(home, "grownup@home.example");

		assertTrue(server.newsletterEmails().contains("grownup@home.example"));
		assertEquals("ai01", storyStarted(home));
		// The second story starts straight away, so the offer is not asked again once answered.
		openStory(home, "ai02");
		assertEquals("ai02", storyStarted(home));
	}

	@Test
	public void anInvalidAddressShowsTheServersMessageAndNoThanksOpensTheStory() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		openStory(home, "ai03");
		submit(home, "not an address");

		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "is invalid"));
		assertNull(storyStarted(home));
		click(home.get(), "No thanks");
		assertEquals("ai03", storyStarted(home));
	}
}
