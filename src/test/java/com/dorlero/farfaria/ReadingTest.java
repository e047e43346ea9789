/*
 * Tests the story reader. Each test launches ReaderActivity with the StoryId extra after
 * startHome, waits for the reading-mode chooser, and then drives the reader with clicks, with taps
 * at x positions and with drags sent to the window's decor view. Audio tests fix every clip's
 * duration through ShadowMediaPlayer. They then advance time with play, which moves the looper and
 * the wall clock together, and read the app's AudioManager for its playing state and current page.
 * Page texts, highlighted words and shown books are found by walking the view tree for shown
 * views.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlero.farfaria.analytics.AudioManager;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.internal.PostStoryPage;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.views.BookView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReadingTest extends HostedTest {
	/**
	 * Holds the reader that launchReader started last, so tests can recreate or destroy it. Each
	 * launch overwrites it.
	 */
	private static ActivityController<ReaderActivity> reader;

	/** Signs up through Home, opens the reader on a story and waits for the reading-mode chooser. */
	private static ReaderActivity openReader(String storyId) throws Exception {
		startHome(launcherIntent());
		return launchReader(storyId);
	}

	private static ReaderActivity launchReader(String storyId) {
		reader = Host.launch(ReaderActivity.class, readerIntent(storyId));
		// The reading-mode chooser shows only once the story has loaded. The assertion fails if it
		// does not appear within the wait.
		assertTrue(Host.runUntil(() -> shown(reader.get(), R.id.reading_mode_overlay)));
		return reader.get();
	}

	/** The intent BaseFarFariaActivity.openStoryReader starts the reader with. */
	private static Intent readerIntent(String storyId) {
		// The intent uses the same extra key as the intent Home starts, which the favorites shelf
		// test checks.
		return new Intent(Host.app(), ReaderActivity.class).putExtra("com.dorlero.farfaria.StoryId", storyId);
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aBookOpensInTheReaderWithTheReadingModeChooser() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=ai01")));
		click(home.get(), "No thanks");
		Intent started = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		// setup() returns once the activity has resumed, so the loading overlay and its text are
		// still showing when checked below.
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, started).setup();
		ReaderActivity activity = reader.get();
		assertTrue(shown(activity, R.id.loading_overlay));
		assertEquals(activity.getString(R.string.loading_story), ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());

		assertTrue(Host.runUntil(() -> shown(activity, R.id.reading_mode_overlay)));
		assertFalse(shown(activity, R.id.loading_overlay));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.paging_container) instanceof ReadingPagingFragment);
		ReadingController controller = activity.getController();
		// For ai01 the controller holds four entries: the byline first, the post-story page last,
		// and two story pages between them.
		assertEquals(4, controller.getEntryCount());
		assertTrue(controller.getEntry(0) instanceof StoryByline);
		assertTrue(controller.getEntry(3) instanceof PostStoryPage);
		// The byline shows writer, illustrator and narrator on separate lines of a single text
		// view.
		assertNotNull(findText(activity.findViewById(R.id.paging_container), "Written by June Marlow\nIllustrated by Ivy Tran\nNarrated by Sam Ortiz"));
	}

	@Test
	public void aFailedLoadOffersRetryAndCancel() throws Exception {
		startHome(launcherIntent());
		server.failWith(500);
		ReaderActivity first = Host.launch(ReaderActivity.class, readerIntent("ai02")).get();
		// With every request failing, the reader shows the load error. Cancel then finishes the
		// activity.
		assertTrue(waitForDialog(first.getString(R.string.error_loading_story_message)));
		click(first, first.getString(R.string.button_cancel));
		assertTrue(first.isFinishing());

		ReaderActivity activity = Host.launch(ReaderActivity.class, readerIntent("ai02")).get();
		assertTrue(waitForDialog(activity.getString(R.string.error_loading_story_message)));
		server.failWith(0);
		// Retrying once the server answers again loads the story and reaches the chooser, and the
		// activity stays open.
		click(activity, activity.getString(R.string.button_retry));
		assertTrue(Host.runUntil(() -> shown(activity, R.id.reading_mode_overlay)));
		assertFalse(activity.isFinishing());
	}



	/** The views under root that are shown and pass the test, in layout order. */
	private static List<View> shownViews(View root, Predicate<View> test) {
		List<View> found = new ArrayList<>();
		// isShown also checks ancestors, so views inside a hidden group never match. The walk
		// still descends into them, but each fails the same check.
		if (root.isShown() && test.test(root)) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shownViews(((ViewGroup) root).getChildAt(i), test));
		}
		return found;
	}

	/** The page texts shown now. */
	private static List<String> pageTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		for (View text : shownViews(activity.findViewById(R.id.paging_container), v -> v.getId() == R.id.page_text)) {
			texts.add(((TextView) text).getText().toString());
		}
		return texts;
	}

	/** The coloured part of the page text shown now ("" when none is coloured). */
	private static String highlighted(Activity activity) {
		// Uses the first shown page text and throws if none is shown.
		View text = shownViews(activity.findViewById(R.id.paging_container), v -> v.getId() == R.id.page_text).get(0);
		CharSequence chars = ((TextView) text).getText();
		if (!(chars instanceof Spanned)) return "";
		Spanned spanned = (Spanned) chars;
		ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
		// Only the first ForegroundColorSpan counts. Example: a span over 0 to 5 of "Olive sat"
		// returns "Olive".
		return spans.length == 0 ? "" : spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
	}

	/** The ids of the stories whose books are shown under root. */
	private static List<String> shownBooks(View root) {
		List<String> ids = new ArrayList<>();
		for (View book : shownViews(root, v -> v instanceof BookView)) ids.add(((BookView) book).getStoryInfo().getId());
		return ids;
	}

	/**
	 * Lets looper time pass in 10 ms slices, keeping the wall clock at least as far on: AudioManager measures the
	 * player's position against System.currentTimeMillis, which is the wall clock here.
	 */
	private static void play(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 10) {
			// Sleeping 10 ms of real time before each 10 ms of looper time keeps the looper from
			// running ahead of System.currentTimeMillis. So play(450) takes 45 slices and about
			// 450 ms of real time.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static void tap(Activity activity, float x) {
		// Both events share one down time, so together they form a single tap gesture.
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Every tap is at y = 300; only x picks the spot, for example 315 for the right edge
			// and 5 for the left.
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300, 0);
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
		Host.step();
	}

	/** Runs play() slices until the condition holds; false after 20 s of looper time. */
	private static boolean playUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 2000 calls of play(10), which is 20 s of looper time, with the condition tested
		// before each call.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) play(10);
		return condition.getAsBoolean();
	}

	@Test
	public void readToMePlaysEachPageAndColoursTheWordBeingRead() throws Exception {
		// Every clip reports 5200 ms, so the page's audio runs long enough for several words to be
		// coloured.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5200, 0));
		ReaderActivity activity = openReader("ai01");
		ReadingController controller = activity.getController();
		AudioManager audio = Host.app().getSyncManager();
		click(activity, "Read to Me");
		assertTrue(playUntil(audio::isPlaying));
		assertSame(controller.getEntry(0), audio.getCurrentPage());
		assertTrue(activity.findViewById(R.id.button_audio_control).isActivated());

		tap(activity, 160); // closes the badge tip
		// The tap at 160 only closes the tip. The tap at 315 near the right edge turns to page 1,
		// whose audio then starts.
		tap(activity, 315); // right edge: next page
		assertTrue(playUntil(() -> audio.isPlaying() && audio.getCurrentPage() == controller.getEntry(1)));
		// Right after the page turns, no word is coloured yet.
		assertEquals("", highlighted(activity));
		play(450);
		assertEquals("Olive", highlighted(activity));
		play(400);
		assertEquals("the", highlighted(activity));
		// After 450, 400 and 4200 ms, about 5050 ms into the 5200 ms clip, the coloured word is
		// "her".
		play(4200);
		assertEquals("her", highlighted(activity));
		play(300);
		// 300 ms more passes the clip's end, so playback stops. In Read to Me the reader stays on
		// page 1 instead of turning.
		assertFalse(audio.isPlaying());
		assertEquals(1, controller.getCurrentPageNumber());
	}

	@Test
	public void autoPlayTurnsThePageWhenAClipEndsAndPlayPausePausesIt() throws Exception {
		// 300 ms clips let Auto Play turn pages within a few slices.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ReaderActivity activity = openReader("ai01");
		ReadingController controller = activity.getController();
		AudioManager audio = Host.app().getSyncManager();
		click(activity, "Auto Play");
		assertTrue(playUntil(() -> controller.getCurrentPageNumber() == 2 && audio.isPlaying()));

		View playPause = activity.findViewById(R.id.button_audio_control);
		playPause.performClick();
		assertFalse(audio.isPlaying());
		assertFalse(playPause.isActivated());
		// A second of paused time turns no page, so the pause also stops the automatic page turns.
		play(1000);
		assertEquals(2, controller.getCurrentPageNumber());
		playPause.performClick();
		assertTrue(playUntil(() -> controller.getCurrentPageNumber() == 3));
	}

	@Test
	public void aRecreatedReaderLeavesTheOldControllerOutOfThePlayback() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ReaderActivity activity = openReader("ai01");
		ReadingController old = activity.getController();
		click(activity, "Auto Play");
		assertTrue(playUntil(() -> Host.app().getSyncManager().isPlaying()));
		int page = old.getCurrentPageNumber();

		// recreate replaces the activity and its controller. The new one must advance past the
		// recorded page while the old one stays on it.
		reader.recreate();
		assertTrue(playUntil(() -> reader.get().getController() != null));
		reader.get().findViewById(R.id.button_audio_control).performClick();
		assertTrue(playUntil(() -> reader.get().getController().getCurrentPageNumber() > page));
		assertEquals(page, old.getCurrentPageNumber());
	}

	@Test
	public void audioThatCannotBeFetchedShowsTheMessageAndFallsBackToReadMyself() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ReaderActivity activity = openReader("ai03");
		// The server fails only after the story has loaded, so just the next page's audio request
		// gets the 404.
		server.failWith(404);
		click(activity, "Read to Me");
		tap(activity, 160); // closes the badge tip
		tap(activity, 315);
		assertTrue(waitForDialog("Audio for this page could not be downloaded. Please check your internet connection!"));
		// After the audio failure the reader switches to Read Myself.
		assertEquals(ReadingController.ReadingMode.READ_MYSELF, activity.getController().getReadingMode());
	}

	/** Drags a finger across the reader from one x to another in the given time, then lifts it. */
	private static void drag(Activity activity, float fromX, float toX, long millis) {
		View window = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// One step per 20 ms. Example: drag(300, 80, 1000) gives 50 steps: DOWN at 300, 50 MOVEs
		// of 4.4 px each ending at 80, then UP at 80.
		int steps = (int) (millis / 20);
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Math.min keeps the UP event, sent at i = steps + 1, at toX instead of past it.
			float x = fromX + (toX - fromX) * Math.min(i, steps) / steps;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300, 0);
			window.dispatchTouchEvent(event);
			event.recycle();
			// The looper idles between events but not after the last MOVE, so steps × 20 ms equals
			// millis. With 60 ms there are 3 steps, and a 50 px move that fast counts as a fling.
			if (i < steps) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		Host.settle();
	}

	@Test
	public void dragsFlingsAndEdgeTapsTurnPagesAndStartOverGoesBackToTheCover() throws Exception {
		ReaderActivity activity = openReader("rv01");
		ReadingController controller = activity.getController();
		click(activity, "Read Myself");
		tap(activity, 160); // closes the badge tip

		drag(activity, 300, 250, 1000); // a short slow drag springs back
		assertEquals(0, controller.getCurrentPageNumber());
		drag(activity, 300, 80, 1000);  // a slow drag past halfway turns the page
		assertEquals(1, controller.getCurrentPageNumber());
		drag(activity, 200, 150, 60);   // a fling turns it
		assertEquals(2, controller.getCurrentPageNumber());
		drag(activity, 150, 200, 60);   // a fling back turns back
		assertEquals(1, controller.getCurrentPageNumber());
		drag(activity, 150, 190, 1000); // a short slow drag back springs back
		assertEquals(1, controller.getCurrentPageNumber());
		tap(activity, 315);
		Host.settle();
		assertEquals(2, controller.getCurrentPageNumber());
		tap(activity, 5);
		Host.settle();
		assertEquals(1, controller.getCurrentPageNumber());
		// On page 1 this story shows a single page text.
		assertEquals(Arrays.asList("A bug sat on a rug. It gave the rug a hug."), pageTexts(activity));

		// Start Over returns to page 0 and shows the reading-mode chooser again.
		activity.findViewById(R.id.button_start_over).performClick();
		Host.settle();
		assertEquals(0, controller.getCurrentPageNumber());
		assertTrue(shown(activity, R.id.reading_mode_overlay));
	}


	@Test
	public void aSpreadStoryShowsTwoPagesInLandscape() throws Exception {
		// "+land" adds landscape to the current qualifiers instead of replacing them.
		RuntimeEnvironment.setQualifiers("+land");
		ReaderActivity activity = openReader("ff02");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		click(activity, "Read Myself");
		// Tapping 5 px inside the paging container's right edge turns the page whatever the screen
		// width.
		tap(activity, activity.findViewById(R.id.paging_container).getWidth() - 5);
		Host.settle();
		assertEquals(1, activity.getController().getCurrentPageNumber());
		// In landscape, page 1 of this spread story shows two page texts side by side.
		assertEquals(Arrays.asList("Tom found a tiny door in a mushroom.", "He knocked three times. A gnome opened it."),
				pageTexts(activity));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void theRepeatButtonOfATabletPagePlaysItAgain() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ReaderActivity activity = openReader("rv01");
		AudioManager audio = Host.app().getSyncManager();
		click(activity, "Read to Me");
		tap(activity, activity.findViewById(R.id.paging_container).getWidth() - 5);
		assertTrue(playUntil(() -> audio.getCurrentPage() == activity.getController().getEntry(1) && audio.isPlaying()));
		// Waits for page 1's clip to end, so that the repeat button has to start the audio again.
		assertTrue(playUntil(() -> !audio.isPlaying()));
		shownViews(activity.findViewById(R.id.paging_container), v -> v.getId() == R.id.button_repeat).get(0).performClick();
		assertTrue(playUntil(audio::isPlaying));
		// The repeat button replays the same entry; it does not move on.
		assertSame(activity.getController().getEntry(1), audio.getCurrentPage());
	}


	@Test
	public void theCoverBadgeOpensTheStoryInfoAndItsTipShowsOnce() throws Exception {
		ReaderActivity activity = openReader("ai01");
		View tip = activity.findViewById(R.id.faz_tip_overlay);
		assertTrue(tip.isShown());
		// Clicking the badge inside the tip hides the tip and opens the story-info dialog.
		tip.findViewById(R.id.cover_badge_layout).performClick();
		Host.settle();
		assertFalse(tip.isShown());
		View info = shownDialog().getWindow().getDecorView();
		assertEquals("140AD", ((TextView) info.findViewById(R.id.faz_detail_score_value)).getText().toString());
		assertEquals("26", ((TextView) info.findViewById(R.id.faz_detail_word_count_value)).getText().toString());
		assertEquals("B", ((TextView) info.findViewById(R.id.cover_level)).getText().toString());
		assertNotNull(((android.widget.ImageView) info.findViewById(R.id.faz_book_cover)).getDrawable());
		((ViewGroup) info.findViewById(R.id.rainbar_tab_container)).getChildAt(2).performClick();
		assertTrue(shadowOf((android.webkit.WebView) info.findViewById(R.id.faz_webview)).getLastLoadedUrl().contains("/faz_grade_1"));
		click(activity, "Close");
		assertNull(shownDialog());

		// Once the tip is gone, the badge's hitbox still opens the info dialog.
		activity.findViewById(R.id.cover_badge_hitbox).performClick();
		assertNotNull(shownDialog());
		click(activity, "Close");
		activity.finish();
		ReaderActivity next = launchReader("ai02");
		// The next story opens without the tip, so the tip shows only once across stories.
		assertFalse(next.findViewById(R.id.faz_tip_overlay).isShown());
	}

	/** "event_type:story_id:percent_complete" of each read event the server received for the story. */
	private static List<String> reads(String storyId) {
		List<String> found = new ArrayList<>();
		for (Map<String, String> read : server.reads()) {
			// Keeps the reads for storyId and writes each as type and percent only, for example
			// "1:67".
			if (storyId.equals(read.get("story_id"))) found.add(read.get("event_type") + ":" + read.get("percent_complete"));
		}
		return found;
	}

	@Test
	public void openingPassingTheMiddleAndLeavingAStoryArePostedAndAFailedSendIsKept() throws Exception {
		ReaderActivity activity = openReader("rv04");
		// Opening the story posts exactly one read.
		assertTrue(Host.runUntil(() -> reads("rv04").size() == 1));
		// The most recent read carries the account's token.
		assertEquals(Host.app().getAccountManager().getToken(), server.reads().get(server.reads().size() - 1).get("auth_token"));

		server.failWith(500);
		click(activity, "Read Myself");
		tap(activity, 160); // closes the badge tip
		tap(activity, 315);
		tap(activity, 315);
		Host.settle();
		assertEquals(2, activity.getController().getCurrentPageNumber());
		// While the server fails, the two page turns add no read on the server.
		assertEquals(1, reads("rv04").size());

		server.failWith(0);
		((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(0).performClick(); // Exit
		assertTrue(activity.isFinishing());
		reader.pause().stop().destroy();
		Host.settle();
		// Once the server answers again, two more reads arrive for rv04 after the opening one. The
		// first of them belongs to the page turns made while sending failed.
		assertEquals(Arrays.asList("0:0", "1:67", "2:67"), reads("rv04"));
	}

	@Test
	public void eachOpenedStoryLeadsHomesRecentlyReadRow() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		launchReader("hh01");
		reader.get().finish();
		// hh01 is opened first and ai05 second, so ai05 must lead the row.
		reader.pause().stop().destroy();
		launchReader("ai05");
		reader.get().finish();
		reader.pause().stop().destroy();

		home.get().findViewById(R.id.button_home).performClick();
		assertTrue(Host.runUntil(() -> findText(home.get().findViewById(R.id.overlay_container), "Recently Read") != null));
		// The heading's parent is the row's section, so only books in that section are collected.
		View section = (View) findText(home.get().findViewById(R.id.overlay_container), "Recently Read").getParent();
		assertEquals(Arrays.asList("ai05", "hh01"), shownBooks(section));
	}

	@Test
	public void theBundledStoryIsReadOfflineAndListedWithTheSavedStories() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		// The server is stopped before launch, so sb04's cover and audio must come from the app's
		// bundle.
		server.stop();
		ReaderActivity activity = launchReader("sb04");
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.cover_artwork)).getDrawable()).getBitmap());
		click(activity, "Read to Me");
		assertTrue(playUntil(Host.app().getSyncManager()::isPlaying));
		activity.finish();
		reader.pause().stop().destroy();

		home.get().findViewById(R.id.button_favorites).performClick();
		// The favorites shelf lists the bundled story along with the saved ones.
		assertTrue(Host.runUntil(() -> shownBooks(home.get().findViewById(R.id.overlay_container)).contains("sb04")));
	}
}
