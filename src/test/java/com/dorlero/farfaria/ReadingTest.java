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
import android.widget.TextView;

import com.dorlero.farfaria.analytics.AudioManager;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.internal.BookProvider;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.standin.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReadingTest extends HostedTest {
	private static final String STORY_ID = "com.dorlero.farfaria.StoryId";
	private static ActivityController<ReaderActivity> reader;

	/** Signs up through Home, opens the reader on a story and waits for the reading-mode chooser. */
	private static ReaderActivity openReader(String storyId) throws Exception {
		startHome(launcherIntent());
		return launchReader(storyId);
	}

	private static ReaderActivity launchReader(String storyId) {
		reader = Host.launch(ReaderActivity.class, new Intent(Host.app(), ReaderActivity.class).putExtra(STORY_ID, storyId));
		assertTrue(Host.runUntil(() -> shown(reader.get(), R.id.reading_mode_overlay)));
		return reader.get();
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
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, started).setup();
		ReaderActivity activity = reader.get();
		assertTrue(shown(activity, R.id.loading_overlay));
		assertEquals(activity.getString(R.string.loading_story), ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());

		assertTrue(Host.runUntil(() -> shown(activity, R.id.reading_mode_overlay)));
		assertFalse(shown(activity, R.id.loading_overlay));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.paging_container) instanceof ReadingPagingFragment);
		ReadingController controller = activity.getController();
		assertEquals(4, controller.getEntryCount());
		assertTrue(controller.getEntry(0) instanceof StoryByline);
		assertTrue(controller.getEntry(3) instanceof BookProvider);
		assertNotNull(findText(activity.findViewById(R.id.paging_container), "Written by June Marlow\nIllustrated by Ivy Tran\nNarrated by Sam Ortiz"));
	}

	@Test
	public void aFailedLoadOffersRetryAndCancel() throws Exception {
		startHome(launcherIntent());
		server.failWith(500);
		ActivityController<ReaderActivity> reader =
				Host.launch(ReaderActivity.class, new Intent(Host.app(), ReaderActivity.class).putExtra(STORY_ID, "ai02"));
		ReaderActivity activity = reader.get();
		assertTrue(Host.runUntil(() -> shownDialog() != null));
		assertNotNull(findText(shownDialog().getWindow().getDecorView(), activity.getString(R.string.error_loading_story_message)));

		server.failWith(0);
		click(activity, activity.getString(R.string.button_retry));
		assertTrue(Host.runUntil(() -> shown(activity, R.id.reading_mode_overlay)));
		assertEquals(4, activity.getController().getEntryCount());
	}

	/** The coloured part of the page text shown now ("" when none is coloured). */
	private static String highlighted(Activity activity) {
		TextView text = shownText(activity.findViewById(R.id.paging_container));
		CharSequence chars = text.getText();
		if (!(chars instanceof Spanned)) return "";
		Spanned spanned = (Spanned) chars;
		ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
		return spans.length == 0 ? "" : spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
	}

	private static TextView shownText(View view) {
		if (view.getId() == R.id.page_text && view.isShown()) return (TextView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = shownText(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Lets looper time pass in 10 ms slices, keeping the wall clock at least as far on: AudioManager measures the
	 * player's position against System.currentTimeMillis, which is the wall clock here.
	 */
	private static void play(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static void tap(Activity activity, float x) {
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300, 0);
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
		Host.step();
	}

	/** Runs play() slices until the condition holds; false after 20 s of looper time. */
	private static boolean playUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) play(10);
		return condition.getAsBoolean();
	}

	@Test
	public void readToMePlaysEachPageAndColoursTheWordBeingRead() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5200, 0));
		ReaderActivity activity = openReader("ai01");
		ReadingController controller = activity.getController();
		AudioManager audio = Host.app().getSyncManager();
		click(activity, "Read to Me");
		assertTrue(playUntil(audio::isPlaying));
		assertSame(controller.getEntry(0), audio.getCurrentPage());
		assertTrue(activity.findViewById(R.id.button_audio_control).isActivated());

		tap(activity, 160); // closes the badge tip
		tap(activity, 315); // right edge: next page
		assertTrue(playUntil(() -> audio.isPlaying() && audio.getCurrentPage() == controller.getEntry(1)));
		assertEquals("", highlighted(activity));
		play(450);
		assertEquals("Olive", highlighted(activity));
		play(400);
		assertEquals("the", highlighted(activity));
		play(4200);
		assertEquals("her", highlighted(activity));
		play(300);
		assertFalse(audio.isPlaying());
		assertEquals(1, controller.getCurrentPageNumber());
	}

	@Test
	public void autoPlayTurnsThePageWhenAClipEndsAndPlayPausePausesIt() throws Exception {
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
		play(1000);
		assertEquals(2, controller.getCurrentPageNumber());
		playPause.performClick();
		assertTrue(playUntil(() -> controller.getCurrentPageNumber() == 3));
	}

	@Test
	public void audioThatCannotBeFetchedShowsTheMessageAndFallsBackToReadMyself() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ReaderActivity activity = openReader("ai03");
		server.failWith(404);
		click(activity, "Read to Me");
		tap(activity, 160); // closes the badge tip
		tap(activity, 315);
		assertTrue(Host.runUntil(() -> shownDialog() != null));
		assertNotNull(findText(shownDialog().getWindow().getDecorView(),
				"Audio for this page could not be downloaded. Please check your internet connection!"));
		assertEquals(ReadingController.ReadingMode.READ_MYSELF, activity.getController().getReadingMode());
	}

	/** Drags a finger across the reader from one x to another in the given time, then lifts it. */
	private static void drag(Activity activity, float fromX, float toX, long millis) {
		View window = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		int steps = (int) (millis / 20);
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float x = fromX + (toX - fromX) * Math.min(i, steps) / steps;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300, 0);
			window.dispatchTouchEvent(event);
			event.recycle();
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
		tap(activity, 315);
		Host.settle();
		assertEquals(2, controller.getCurrentPageNumber());
		tap(activity, 5);
		Host.settle();
		assertEquals(1, controller.getCurrentPageNumber());
		assertEquals("A bug sat on a rug. It gave the rug a hug.", shownText(activity.findViewById(R.id.paging_container)).getText().toString());

		activity.findViewById(R.id.button_start_over).performClick();
		Host.settle();
		assertEquals(0, controller.getCurrentPageNumber());
		assertTrue(shown(activity, R.id.reading_mode_overlay));
	}

	/** The page texts shown now, in layout order. */
	private static java.util.List<String> shownTexts(View view, java.util.List<String> into) {
		if (view.getId() == R.id.page_text && view.isShown()) into.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) shownTexts(((android.view.ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	@Test
	public void aSpreadStoryShowsTwoPagesInLandscape() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		ReaderActivity activity = openReader("ff02");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		click(activity, "Read Myself");
		tap(activity, activity.findViewById(R.id.paging_container).getWidth() - 5);
		Host.settle();
		assertEquals(1, activity.getController().getCurrentPageNumber());
		assertEquals(java.util.Arrays.asList("Tom found a tiny door in a mushroom.", "He knocked three times. A gnome opened it."),
				shownTexts(activity.findViewById(R.id.paging_container), new java.util.ArrayList<>()));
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
		assertTrue(playUntil(() -> !audio.isPlaying()));
		shownView(activity.findViewById(R.id.paging_container), "Play Again").performClick();
		assertTrue(playUntil(audio::isPlaying));
		assertSame(activity.getController().getEntry(1), audio.getCurrentPage());
	}

	/** The first view shown under root with the given text, or null. */
	private static TextView shownView(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				TextView found = shownView(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void theCoverBadgeOpensTheStoryInfoAndItsTipShowsOnce() throws Exception {
		ReaderActivity activity = openReader("ai01");
		View tip = activity.findViewById(R.id.faz_tip_overlay);
		assertTrue(tip.isShown());
		tip.findViewById(R.id.cover_badge_layout).performClick();
		Host.settle();
		assertFalse(tip.isShown());
		View info = shownDialog().getWindow().getDecorView();
		assertEquals("140AD", ((TextView) info.findViewById(R.id.faz_detail_score_value)).getText().toString());
		assertEquals("26", ((TextView) info.findViewById(R.id.faz_detail_word_count_value)).getText().toString());
		assertEquals("B", ((TextView) info.findViewById(R.id.cover_level)).getText().toString());
		assertNotNull(((android.widget.ImageView) info.findViewById(R.id.faz_book_cover)).getDrawable());
		((android.view.ViewGroup) info.findViewById(R.id.rainbar_tab_container)).getChildAt(2).performClick();
		assertTrue(shadowOf((android.webkit.WebView) info.findViewById(R.id.faz_webview)).getLastLoadedUrl().contains("/faz_grade_1"));
		click(activity, "Close");
		assertNull(shownDialog());

		activity.findViewById(R.id.cover_badge_hitbox).performClick();
		assertNotNull(shownDialog());
		click(activity, "Close");
		activity.finish();
		ReaderActivity next = launchReader("ai02");
		assertFalse(next.findViewById(R.id.faz_tip_overlay).isShown());
	}

	/** "event_type:story_id:percent_complete" of each read event the server received for the story. */
	private static java.util.List<String> reads(String storyId) {
		java.util.List<String> found = new java.util.ArrayList<>();
		for (java.util.Map<String, String> read : server.reads()) {
			if (storyId.equals(read.get("story_id"))) found.add(read.get("event_type") + ":" + read.get("percent_complete"));
		}
		return found;
	}

	@Test
	public void openingPassingTheMiddleAndLeavingAStoryArePostedAndAFailedSendIsKept() throws Exception {
		ReaderActivity activity = openReader("rv04");
		assertTrue(Host.runUntil(() -> reads("rv04").size() == 1));
		assertEquals(Host.app().getAccountManager().getToken(), server.reads().get(server.reads().size() - 1).get("auth_token"));

		server.failWith(500);
		click(activity, "Read Myself");
		tap(activity, 160); // closes the badge tip
		tap(activity, 315);
		tap(activity, 315);
		Host.settle();
		assertEquals(2, activity.getController().getCurrentPageNumber());
		assertEquals(1, reads("rv04").size());

		server.failWith(0);
		((android.view.ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(0).performClick(); // Exit
		assertTrue(activity.isFinishing());
		reader.pause().stop().destroy();
		Host.settle();
		assertEquals(java.util.Arrays.asList("0:0", "1:67", "2:67"), reads("rv04"));
	}

	@Test
	public void eachOpenedStoryLeadsHomesRecentlyReadRow() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		launchReader("hh01");
		reader.get().finish();
		reader.pause().stop().destroy();
		launchReader("ai05");
		reader.get().finish();
		reader.pause().stop().destroy();

		home.get().findViewById(R.id.button_home).performClick();
		assertTrue(Host.runUntil(() -> findText(home.get().findViewById(R.id.overlay_container), "Recently Read") != null));
		View title = findText(home.get().findViewById(R.id.overlay_container), "Recently Read");
		android.view.ViewGroup books = ((View) title.getParent()).findViewById(R.id.stories_container);
		java.util.List<String> ids = new java.util.ArrayList<>();
		for (int i = 0; i < books.getChildCount(); i++) {
			if (books.getChildAt(i) instanceof com.dorlero.farfaria.views.BookView)
				ids.add(((com.dorlero.farfaria.views.BookView) books.getChildAt(i)).getStoryInfo().getId());
		}
		assertEquals(java.util.Arrays.asList("ai05", "hh01"), ids);
	}
}
