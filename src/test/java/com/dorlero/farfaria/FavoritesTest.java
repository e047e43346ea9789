/*
 * Checks that favoriting a story in the reader saves it for offline reading, and that favoriting
 * it again removes it. Each test opens a reader with openStory, clicks the toolbar toggle that
 * favoriteButton finds, and settles the looper. It then checks three things: whether the toggle is
 * activated, whether the server's favorites list for the account's address holds the story id, and
 * which files exist under the app's files directory. Story JSON is found at stories/<id> and each
 * media file at store/<key>, through storyFile and stored. Tests that need a paid account call
 * givePaidPlan before starting Home.
 */
package com.dorlero.farfaria;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;

import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.bookshelf.FavoritesBookshelfFragment;
import com.dorlero.farfaria.bookshelf.MapOverlayFragment;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.PurchaseItem;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.views.BookView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving stories for offline reading (C4) and the Favorites shelf (B5). */
public class FavoritesTest extends HostedTest {
	/** Opens a story from Home the way a book tap does (declining the e-mail capture) and runs the reader. */
	static ActivityController<ReaderActivity> openStory(BaseFarFariaActivity from, String id) {
		// The id is passed as both of the first two arguments, with FAVORITES as the location. The
		// e-mail capture dialog may or may not show, so "No thanks" is clicked only when the
		// showing dialog holds that text.
		from.openStoryReader(id, id, AnalyticsTracker.SelectLocation.FAVORITES, null);
		if (shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), "No thanks") != null) {
			click(from, "No thanks");
		}
		// Robolectric records the started activity without running it. The recorded intent is
		// taken from the shadow and launched through Host.launch, so the test holds the reader's
		// controller.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		ActivityController<ReaderActivity> reader = Host.launch(ReaderActivity.class, started);
		// The reader's controller appears only once the story has loaded, so the looper is run
		// until it exists rather than checked at once.
		assertTrue(Host.runUntil(() -> reader.get().getController() != null));
		Host.settle();
		// Clearing here means a later getNextStartedActivity in a test sees only what the test's
		// own clicks start, such as the subscription link.
		shadowOf(reader.get()).clearNextStartedActivities();
		return reader;
	}

	static View favoriteButton(ActivityController<ReaderActivity> reader) {
		// The lookup starts at the toolbar, so only the button_favorite inside the toolbar can
		// match.
		return reader.get().findViewById(R.id.toolbar).findViewById(R.id.button_favorite);
	}

	static void givePaidPlan(HostedTest test) {
		// Buys the first subscription item for this package and database id, so the account counts
		// as paid from then on.
		test.billing.givePurchase(PurchaseItem.getSubscriptionItems().get(0), Host.app().getPackageName(),
				Host.app().getDatabase().getId());
	}

	private static String email() {
		// Built from the database id, so it names the same account the server stores favorites
		// under in these tests.
		return Host.app().getDatabase().getId() + "@readers.example";
	}

	private static File stored(MediaFile file) {
		// For a key "k" this is <filesDir>/store/k. Removal checks use the same path to prove the
		// file is gone.
		return new File(Host.app().getFilesDir(), "store/" + file.getKey());
	}

	private static File storyFile(String id) {
		return new File(Host.app().getFilesDir(), "stories/" + id);
	}

	@Test
	public void favoriteButtonSavesTheStoryForOfflineAndTappingAgainRemovesIt() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");

		favoriteButton(reader).performClick();
		// For an unpaid account the first favorite shows this modal. The assertions after settling
		// show the save still completes underneath it.
		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "Favorites are Hard to Find…"));
		Host.settle();

		assertTrue(favoriteButton(reader).isActivated());
		assertTrue(server.favorites(email()).contains("ai01"));
		Story story = Host.app().getAnalytics().findStory("ai01");
		assertTrue(storyFile("ai01").isFile());
		List<MediaFile> files = story.getAllUris();
		// This story has six media files. The loop names each failing file by its path.
		assertEquals(6, files.size());
		for (MediaFile file : files) assertTrue(file.getPath(), stored(file).isFile());
		// isReady is asked about the same Story object that findStory returned, after all its
		// files are in place.
		assertTrue(Host.app().getAnalytics().isReady(story));

		favoriteButton(reader).performClick();
		Host.settle();

		assertFalse(favoriteButton(reader).isActivated());
		assertFalse(server.favorites(email()).contains("ai01"));
		// Unfavoriting deletes the story file and every stored media file. Each image is still
		// found in the cache as images/<key>.0, so covers can still be drawn.
		assertFalse(storyFile("ai01").exists());
		for (MediaFile file : files) {
			assertFalse(stored(file).exists());
			assertTrue(new File(Host.app().getCacheDir(), "images/" + file.getKey() + ".0").isFile());
		}
	}

	@Test
	public void unpaidUsersSubscribeButtonInTheFavoritesModalOpensTheSubscription() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");

		favoriteButton(reader).performClick();
		click(reader.get(), reader.get().getString(R.string.button_subscribe));

		assertEquals("farfaria://openSub", shadowOf(reader.get()).getNextStartedActivity().getDataString());
		assertTrue(storyFile("ai01").isFile());
	}

	@Test
	public void failedDownloadShowsTheSaveErrorAndTryAgainSaves() throws Exception {
		givePaidPlan(this);
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		ActivityController<ReaderActivity> reader = openStory(home.get(), "ai01");

		// Every request now gets a 500 until failWith(0). The @After method of HostedTest also
		// resets this.
		server.failWith(500);
		favoriteButton(reader).performClick();
		Host.settle();

		assertTrue(waitForDialog("Error saving"));
		// After the failed save the toggle stays off and no story file is written.
		assertFalse(favoriteButton(reader).isActivated());
		assertFalse(storyFile("ai01").exists());

		server.failWith(0);
		// "Try again" repeats the save. click settles the looper, so the checks below see the
		// finished save.
		click(reader.get(), "Try again");

		assertTrue(favoriteButton(reader).isActivated());
		assertTrue(Host.app().getAnalytics().isReady(Host.app().getAnalytics().findStory("ai01")));
		assertTrue(server.favorites(email()).contains("ai01"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void favoritesShelfShowsSavedStoriesLastOpenedFirstWithTheirCovers() throws Exception {
		givePaidPlan(this);
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		for (String id : new String[] {"ai01", "ff01"}) {
			ActivityController<ReaderActivity> reader = openStory(home.get(), id);
			favoriteButton(reader).performClick();
			Host.settle();
			// Each reader is destroyed before the next opens. ai01 is favorited first and ff01
			// second.
			reader.pause().stop().destroy();
		}
		// Reopening ai01 after ff01 makes it the last opened. The shelf order checked below is
		// therefore ai01 then ff01, although ff01 was favorited last.
		ActivityController<ReaderActivity> again = openStory(home.get(), "ai01");
		assertTrue(favoriteButton(again).isActivated());
		again.pause().stop().destroy();

		home.get().findViewById(R.id.button_favorites).performClick();
		Host.settle();
		FavoritesBookshelfFragment shelf = (FavoritesBookshelfFragment)
				home.get().getFragmentManager().findFragmentById(R.id.overlay_container);
		GridView grid = (GridView) shelf.getView().findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getCount() > 0));
		assertEquals("ai01", ((Book) grid.getItemAtPosition(0)).getId());
		assertEquals("ff01", ((Book) grid.getItemAtPosition(1)).getId());
		// The grid has no parent laying it out here, so it is measured at exactly 320 by 470 and
		// laid out by hand; only then does it create child views. Child 1 is then the ff01 cover.
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 470);
		BookView cover = (BookView) grid.getChildAt(1);
		assertTrue(Host.runUntil(() -> cover.getFullImage().getDrawable() != null));
		// The top-left pixel of the saved ff01 cover serves as its fingerprint for the comparison
		// below.
		int saved = ((BitmapDrawable) cover.getFullImage().getDrawable()).getBitmap().getPixel(0, 0);
		// rebound before a cover from the network arrives, the view keeps the saved story's cover
		cover.bindCover(new Gson().fromJson("{\"_id\":\"rv01\",\"cover_art_filename\":\"cover.png\"}", Book.class),
				Host.app().getContentManager(), 4);
		// Rebinding to ff01 straight after rv01, with no settle between, leaves rv01's cover
		// request unfinished when the view changes books. The same 4 is passed both times, so only
		// the book differs.
		cover.bindCover((Book) grid.getItemAtPosition(1), Host.app().getContentManager(), 4);
		Host.settle();
		assertTrue(Host.runUntil(() -> cover.getFullImage().getDrawable() != null));
		// An equal pixel shows that the drawable after settling is still ff01's saved cover and
		// not rv01's cover.png.
		assertEquals(saved, ((BitmapDrawable) cover.getFullImage().getDrawable()).getBitmap().getPixel(0, 0));

		grid.performItemClick(cover, 1, 0);
		// Tapping shelf position 1 starts the reader for a result, carrying ff01 in the StoryId
		// extra.
		assertEquals("ff01", shadowOf(home.get()).getNextStartedActivityForResult().intent
				.getStringExtra("com.dorlero.farfaria.StoryId"));
	}

	@Test
	public void firstOnlineStartFetchesStoredStoriesOfUnknownLevelAgain() throws Exception {
		File file = storyFile("ai01");
		try (FileWriter out = new FileWriter(file)) {
			// The hand-written story JSON has a title but no az_level, so its level is unknown.
			out.write("{\"_id\":\"ai01\",\"metadatum\":{\"title\":\"The Sleepy Owl\"}}");
		}
		// A fixed modified time is set so that the assertion at the end can compare against it.
		file.setLastModified(1_400_000_000_000L);

		startHome(launcherIntent());

		// Starting Home with the server reachable fetched the story again and rewrote the file,
		// which now holds level B.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"az_level\":\"B\""));
		// The rewrite leaves the file's modified time at the value set before startHome.
		assertEquals(1_400_000_000_000L, file.lastModified());
	}
}
