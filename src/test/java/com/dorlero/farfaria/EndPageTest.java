/*
 * Covers the reader's share button and the story's end page: recommendations, start over, close,
 * the post-story promo for unpaid users, the rating prompt for paid users and the feedback e-mail.
 * Stories are opened from Home with FavoritesTest's helpers. turnToEnd taps forward until the
 * controller reaches the last entry, and turnToStart goes back to page 1, so a test can reach the
 * end page a second time. The promo checks count PspPromoDialog instances among the dialogs
 * Robolectric recorded as shown.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.views.PspPromoDialog;
import com.dorlero.farfaria.views.pageview.PostStoryPageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dorlero.farfaria.FavoritesTest.favoriteButton;
import static com.dorlero.farfaria.FavoritesTest.openStory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a story (C5) and the end page (C6). */
public class EndPageTest extends HostedTest {
	/** Taps the right edge of the reader until the end page shows; returns it. */
	private static PostStoryPageView turnToEnd(ActivityController<ReaderActivity> reader) {
		ReadingPagingFragment paging = (ReadingPagingFragment)
				reader.get().getFragmentManager().findFragmentById(R.id.paging_container);
		View container = paging.getView();
		// The end page is the last entry, at index count − 1; e.g. 10 entries end at page 9.
		int last = reader.get().getController().getEntryCount() - 1;
		// At most last taps, so a tap that fails to turn cannot loop forever; the assertion then
		// reports the page reached.
		for (int turns = 0; turns < last && reader.get().getController().getCurrentPageNumber() < last; turns++) {
			// An ACTION_UP two pixels inside the right edge, handed straight to onTap, turns
			// forward one page.
			paging.onTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, container.getWidth() - 2, 100, 0));
			Host.settle();
		}
		assertEquals(last, reader.get().getController().getCurrentPageNumber());
		return find(container, PostStoryPageView.class);
	}

	/** Turns the reader back to the story's first page. */
	private static void turnToStart(ActivityController<ReaderActivity> reader) {
		((ReadingPagingFragment) reader.get().getFragmentManager().findFragmentById(R.id.paging_container)).goToPage(1);
		// Page 1 is the first story page; start over instead lands on page 0, the cover.
		Host.settle();
	}


	/** The post-story promo dialogs shown so far. */
	private static List<PspPromoDialog> promos() {
		List<PspPromoDialog> promos = new ArrayList<>();
		// The shadow keeps dismissed dialogs in this list too, so the count covers every promo
		// shown during the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof PspPromoDialog) promos.add((PspPromoDialog) dialog);
		}
		return promos;
	}

	@Test
	public void shareButtonOpensTheChooserWithTheStoryLinkAfterTheParentalGate() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");

		reader.get().findViewById(R.id.toolbar).findViewById(R.id.button_share).performClick();
		// peek leaves the queue intact; nothing starts before the gate is passed.
		assertEquals(null, shadowOf(reader.get()).peekNextStartedActivity());
		passParentalGate(reader.get());

		Intent chooser = shadowOf(reader.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Have you read The Sleepy Owl?", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://storynest.example/the-sleepy-owl"));
	}

	@Test
	public void endPageRecommendsStoriesAndACoverOpensOne() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");

		PostStoryPageView end = turnToEnd(reader);

		GridView grid = (GridView) end.findViewById(R.id.recommended_books_grid);
		// Twelve recommendations, and the first is not the story just read.
		assertEquals(12, grid.getCount());
		Book recommended = (Book) grid.getItemAtPosition(0);
		assertFalse("ai01".equals(recommended.getId()));
		assertEquals(View.VISIBLE, end.findViewById(R.id.text_you_may_also_enjoy_reading).getVisibility());

		grid.performItemClick(null, 0, 0);
		// The e-mail offer may show before a story opens, so it is dismissed only when present.
		if (findText(shownDialog().getWindow().getDecorView(), "No thanks") != null) click(reader.get(), "No thanks");
		// The recommended story starts for a result, so that queue is read rather than
		// getNextStartedActivity.
		Intent opened = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
		assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(recommended.getId(), opened.getStringExtra("com.dorlero.farfaria.StoryId"));
	}

	@Test
	public void startOverReturnsToTheCoverAndCloseLeavesTheReader() throws Exception {
		FavoritesTest.givePaidPlan(this);
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");
		PostStoryPageView end = turnToEnd(reader);

		end.findViewById(R.id.button_start_over).performClick();
		Host.settle();
		// Start over returns to page 0, the cover, and shows the reading-mode overlay.
		assertEquals(0, reader.get().getController().getCurrentPageNumber());
		assertEquals(View.VISIBLE, reader.get().findViewById(R.id.reading_mode_overlay).getVisibility());

		end = turnToEnd(reader);
		end.findViewById(R.id.button_close).performClick();
		// Close finishes the reader.
		assertTrue(reader.get().isFinishing());
	}

	@Test
	public void unpaidUsersSeeThePromoWithTheStorePriceOnceAndSubscribeOpensTheSubscription() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");

		turnToEnd(reader);

		assertEquals(1, promos().size());
		PspPromoDialog promo = promos().get(0);
		// The promo quotes the monthly store price.
		assertNotNull(findText(promo.getWindow().getDecorView(), "Read every story in the library for just $4.99 a month!"));
		promo.findViewById(R.id.button_subscribe).performClick();
		assertFalse(promo.isShowing());
		// Subscribe dismisses the promo and starts the openSub link.
		assertEquals("farfaria://openSub", shadowOf(reader.get()).getNextStartedActivity().getDataString());

		turnToStart(reader);
		turnToEnd(reader);
		// Reaching the end again shows no second promo.
		assertEquals(1, promos().size());
	}

	@Test
	public void paidUserWithTwoSavedStoriesGetsTheRatingPromptAndNoPromo() throws Exception {
		FavoritesTest.givePaidPlan(this);
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		// One story is saved from its own reader, which is then destroyed; saving ai01 from the
		// end page makes two saved stories.
		ActivityController<ReaderActivity> first = openStory(home.get(), "ff01");
		favoriteButton(first).performClick();
		Host.settle();
		first.pause().stop().destroy();
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");
		PostStoryPageView end = turnToEnd(reader);

		end.findViewById(R.id.button_favorite).performClick();
		Host.settle();
		// The toolbar's favorite button reflects the save made on the end page.
		assertTrue(favoriteButton(reader).isActivated());
		turnToStart(reader);
		// Turning to the end again brings up the rating question and no promo.
		turnToEnd(reader);

		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "Are you enjoying FarFaria?"));
		assertEquals(0, promos().size());
	}

	@Test
	public void feedbackButtonSendsAnEmailAboutTheStoryAfterTheParentalGate() throws Exception {
		FavoritesTest.givePaidPlan(this);
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");
		PostStoryPageView end = turnToEnd(reader);

		end.findViewById(R.id.button_feedback).performClick();
		passParentalGate(reader.get());

		Intent chooser = shadowOf(reader.get()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mail address is passed as the assertion message so a mismatch shows the whole mailto
		// string; the subject's spaces and quotes appear encoded as %20 and %22.
		assertTrue(mail.getDataString(), mail.getDataString().startsWith(
				"mailto:feedback@mail.example?subject=Feedback%20for%20%22The%20Sleepy%20Owl%22&body="));
	}
}
