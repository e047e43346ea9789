/*
 * Exercises browsing in HomeActivity under Robolectric: tapping lands on the map to open themed
 * shelves, paging and sorting shelves, searching with its recent-search buttons, the Home tab's
 * sections and links, deep links delivered as new intents, and a game where five logo taps drop
 * the shelf's covers. Most tests start from explore(), which closes the welcome modal. Helpers
 * then read the shown fragments by container id: the map, the overlay (map hint, Home, promo) and
 * the bookshelf container. Story data and failures come from the shared test server.
 */
package com.dorlero.farfaria;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.analytics.ReadingHistoryStore;
import com.dorlero.farfaria.bookshelf.AbstractBookshelfFragment;
import com.dorlero.farfaria.bookshelf.BookshelfFragment;
import com.dorlero.farfaria.bookshelf.HomeFragment;
import com.dorlero.farfaria.bookshelf.MapOverlayFragment;
import com.dorlero.farfaria.bookshelf.PromoFragment;
import com.dorlero.farfaria.bookshelf.SearchFragment;
import com.dorlero.farfaria.bookshelf.SortFragment;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.SectionItem;
import com.dorlero.farfaria.request.StoryListRequest.SortOrder;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.CarouselView;
import com.dorlero.farfaria.views.MapLayoutView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends HostedTest {
	/** Centre of Animal Island's rectangle in res/raw/lands. */
	private static final int ANIMAL_ISLAND_X = 1100, ANIMAL_ISLAND_Y = 1100;

	/** A signed-in Home with the welcome modal closed through "Explore the Map". */
	private static ActivityController<HomeActivity> explore() throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		click(home.get(), "Explore the Map");
		// The empty loop drains every activity start queued so far, so later
		// getNextStartedActivity checks see only what the test itself caused.
		while (shadowOf(home.get()).getNextStartedActivity() != null) {
			// the sign-in activity: done with
		}
		return home;
	}

	/** Home (the tab) with its sections loaded. */
	private static HomeActivity home() throws Exception {
		HomeActivity home = explore().get();
		click(home, "Home");
		// Home's sections load after the tab opens, so the test waits until at least one section
		// view exists and then settles the rest.
		ViewGroup sections = (ViewGroup) fragmentIn(home, R.id.overlay_container).getView().findViewById(R.id.sections_container);
		assertTrue(Host.runUntil(() -> sections.getChildCount() > 0));
		Host.settle();
		return home;
	}

	/**
	 * Null when the container is empty, which the tests use to check that a shelf closed.
	 */
	private static Fragment fragmentIn(HomeActivity home, int container) {
		return home.getFragmentManager().findFragmentById(container);
	}

	/** Taps the map, as a finger does, where the land whose rectangle centre is given shows. */
	private static void tapLand(HomeActivity home, int centerX, int centerY) {
		// Fixing the scale and scroll makes the screen position computable: a map pixel p shows at
		// the view's window origin plus p × 0.1, minus the scroll.
		MapLayoutView map = (MapLayoutView) ((ViewGroup) fragmentIn(home, R.id.map_container).getView()).getChildAt(0);
		map.setScale(0.1);
		map.scrollToPoint(new Point(100, 100));
		int[] at = new int[2];
		map.getLocationInWindow(at);
		// Hotspots are the rectangles x2 in map pixels; the view shows them at its scale.
		float x = at[0] + centerX * 2 * 0.1f - map.getScrollX();
		float y = at[1] + centerY * 2 * 0.1f - map.getScrollY();
		// Down and up share one down time, 50 ms apart, and go through the decor view, so the
		// map's own touch handling decides what was hit.
		long down = SystemClock.uptimeMillis();
		View window = home.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.settle();
	}

	/**
	 * The container holds the themed or search shelf; while the sort screen shows, the tests read
	 * it with fragmentIn instead, since that fragment is checked as a SortFragment.
	 */
	private static AbstractBookshelfFragment shelf(HomeActivity home) {
		return (AbstractBookshelfFragment) fragmentIn(home, R.id.bookshelf_container);
	}

	/**
	 * Ids in adapter order, covering every item the adapter holds, not only the rows on screen.
	 */
	private static List<String> shownIds(HomeActivity home) {
		GridView grid = (GridView) shelf(home).getView().findViewById(R.id.grid);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((Book) grid.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/** The running Home gets a deep link (singleTop: paused, new intent, resumed). */
	private static void openLink(ActivityController<HomeActivity> home, String link) {
		// Pause, new intent, resume mirrors how a singleTop activity in front receives a link.
		home.pause();
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		home.resume();
		Host.settle();
	}

	/** The reader the app started for a story, after the e-mail offer it shows first is declined. */
	private static Intent startedReader(HomeActivity home) {
		// Stories open only after the e-mail offer is dismissed, so "No thanks" is clicked before
		// the started reader is read.
		click(home, "No thanks");
		Intent reader = startedActivity(home);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		return reader;
	}

	private static Intent startedActivity(HomeActivity home) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
		// different start.
		Intent started = shadowOf(home).getNextStartedActivity();
		assertNotNull("nothing was started", started);
		return started;
	}

	// B1

	@Test
	public void tappingALandOpensItsThemedShelfAndScrollingLoadsThePageAfter() throws Exception {
		HomeActivity home = explore().get();
		View hint = fragmentIn(home, R.id.overlay_container).getView().findViewById(R.id.map_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());

		tapLand(home, ANIMAL_ISLAND_X, ANIMAL_ISLAND_Y);

		AbstractBookshelfFragment shelf = shelf(home);
		assertTrue(shelf instanceof BookshelfFragment);
		ImageView logo = (ImageView) shelf.getView().findViewById(R.id.bookshelf_logo);
		assertEquals(R.drawable.bookshelf_logo_animals, shadowOf(logo.getDrawable()).getCreatedFromResId());
		int[] colors = ((GradientDrawable) shelf.getView().getBackground()).getColors();
		// The last colour of the shelf's background gradient is the land's colour.
		assertEquals(0xFF2E8B57, colors[colors.length - 1]);
		List<String> ids = shownIds(home);
		// The first page holds 21 stories; selecting the last (index 20) makes the shelf load the
		// page after, which adds one more here.
		assertEquals(21, ids.size());
		assertEquals("ai02", ids.get(0));
		GridView grid = (GridView) shelf.getView().findViewById(R.id.grid);
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.cover_artwork)).getDrawable());

		grid.setSelection(20);
		Host.settle();
		assertEquals(22, shownIds(home).size());

		click(home, "Close");
		assertNull(shelf(home));
		// After the shelf closes, the map hint stays hidden.
		hint = fragmentIn(home, R.id.overlay_container).getView().findViewById(R.id.map_hint);
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void aShelfThatFailsToLoadSaysSoAndCloses() throws Exception {
		HomeActivity home = explore().get();
		// The server answers the shelf request with 500.
		server.failWith(500);

		tapLand(home, ANIMAL_ISLAND_X, ANIMAL_ISLAND_Y);

		assertNotNull(findText(shownDialog().getWindow().getDecorView(), home.getString(R.string.bookshelf_load_failed_message)));
		click(home, home.getString(R.string.button_okay));
		assertNull(shelf(home));
		// Dismissing the error closes the shelf and leaves the map overlay in place.
		assertTrue(fragmentIn(home, R.id.overlay_container) instanceof MapOverlayFragment);
	}

	// B2

	@Test
	public void sortingAShelfByPopularityReloadsItAndKeepsTheOrder() throws Exception {
		HomeActivity home = explore().get();
		tapLand(home, ANIMAL_ISLAND_X, ANIMAL_ISLAND_Y);

		click(home, "Sort");
		// The sort screen takes the shelf's container and marks the current order, title A to Z
		// here.
		assertTrue(fragmentIn(home, R.id.bookshelf_container) instanceof SortFragment);
		assertTrue(findText(home.getWindow().getDecorView(), "Title A to Z").isSelected());
		click(home, "Most Popular");

		assertTrue(shelf(home) instanceof BookshelfFragment);
		assertEquals(Arrays.asList("ai03", "ai12", "ai09"), shownIds(home).subList(0, 3));
		// A freshly launched Home reports the popularity order, so the choice outlives this
		// activity.
		assertEquals(SortOrder.POPULARITY, Host.launch(HomeActivity.class, launcherIntent()).get().getSortOrder());
	}

	// B3

	private static void search(HomeActivity home, String text) {
		// Typing the text and firing the IME search action follows the path the keyboard's search
		// key takes.
		EditText field = (EditText) shelf(home).getView().findViewById(R.id.edittext_search);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
	}

	private static List<String> recentButtons(HomeActivity home) {
		// The recent-search buttons' texts in display order.
		ViewGroup buttons = (ViewGroup) shelf(home).getView().findViewById(R.id.recent_buttons);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			texts.add(((TextView) buttons.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	@Test
	public void searchingShowsTheFoundStoriesAndARecentButtonSearchesAgain() throws Exception {
		HomeActivity home = explore().get();
		click(home, "Search");
		assertTrue(shelf(home) instanceof SearchFragment);

		search(home, "owl");

		View view = shelf(home).getView();
		assertEquals("We found 1 STORY for \"owl\"", ((TextView) view.findViewById(R.id.search_result_count)).getText().toString());
		assertEquals(Arrays.asList("ai01"), shownIds(home));

		// A second search on the same screen starts a clean list: 21 stories once each, then the rest when scrolled.
		search(home, "the");
		List<String> ids = shownIds(home);
		// Size, distinct count and first id are compared as one list so a failure shows all three.
		assertEquals(Arrays.asList(21, 21, "ai03"), Arrays.asList(ids.size(), new HashSet<>(ids).size(), ids.get(0)));
		((GridView) view.findViewById(R.id.grid)).setSelection(20);
		Host.settle();
		ids = shownIds(home);
		// After paging: 22 stories, still no duplicates, and the new one at index 21.
		assertEquals(Arrays.asList(22, 22, "sb04"), Arrays.asList(ids.size(), new HashSet<>(ids).size(), ids.get(21)));

		// Clear empties the field; after closing and reopening search, "owl" shows as a recent
		// button and clicking it searches again.
		click(home, "Clear");
		assertEquals("", ((EditText) view.findViewById(R.id.edittext_search)).getText().toString());
		click(home, "Close");
		click(home, "Search");
		click(home, "owl");
		assertEquals(Arrays.asList("ai01"), shownIds(home));
	}

	@Test
	public void aSearchFromHomeWithoutResultsShowsTheNoResultsView() throws Exception {
		HomeActivity home = home();
		click(home, "Search");
		assertTrue(shelf(home) instanceof SearchFragment);

		// A term with no matches shows the no-results view and hides the result count.
		search(home, "zzz");

		View view = shelf(home).getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.search_no_results).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.search_result_count).getVisibility());
	}

	@Test
	public void recentSearchesKeepTheEightNewestOnceEach() throws Exception {
		HomeActivity home = explore().get();
		click(home, "Search");
		// Eleven searches with "a4" repeated: the expected list holds the newest first, "a4" once
		// at the front, eight terms in all so "a1" falls off, and no "?!".
		for (String term : new String[] {"a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a4", "?!"}) {
			search(home, term);
		}
		// Closing and reopening search rebuilds the recent buttons.
		click(home, "Close");
		click(home, "Search");

		assertEquals(Arrays.asList("a4", "a9", "a8", "a7", "a6", "a5", "a3", "a2"), recentButtons(home));
	}

	// B4

	@Test
	public void homeShowsTheSectionsAndOpensAStoryAndLinks() throws Exception {
		HomeActivity home = home();
		View page = fragmentIn(home, R.id.overlay_container).getView();
		assertTrue(fragmentIn(home, R.id.overlay_container) instanceof HomeFragment);
		CarouselView carousel = find(page, CarouselView.class);
		// The carousel's pager reports indicators × 100000 pages, e.g. 3 indicators give 300000.
		assertEquals(carousel.indicators.size() * 100000, carousel.pager.getAdapter().getCount());
		assertNotNull(findText(page, "New stories"));
		assertNotNull(findText(page, "Reading tips on our blog"));
		// Recently Read is absent while the reading history is empty.
		assertNull(findText(page, "Recently Read"));

		BookView book = find(page, BookView.class);
		book.performClick();
		assertEquals(book.getStoryInfo().getId(), startedReader(home).getStringExtra("com.dorlero.farfaria.StoryId"));

		// A section tile's image is the first child of its label's parent.
		ImageView tile = (ImageView) ((ViewGroup) findText(page, "Rhyme Valley").getParent()).getChildAt(0);
		assertNotNull(tile.getDrawable());
		tile.performClick();
		Intent link = startedActivity(home);
		assertEquals(HomeActivity.class.getName(), link.getComponent().getClassName());
		// A theme tile starts HomeActivity itself with an openTheme link, the theme name
		// URL-encoded.
		assertEquals("farfaria://openTheme?theme=Rhyme%20Valley", link.getDataString());

		((ViewGroup) findText(page, "Reading tips on our blog").getParent()).getChildAt(0).performClick();
		// An outside link starts nothing until the parental gate is passed; then it goes out as an
		// implicit VIEW intent with no component.
		assertNull(shadowOf(home).getNextStartedActivity());
		passParentalGate(home);
		Intent browser = startedActivity(home);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.readers.example/blog", browser.getDataString());
		assertNull(browser.getComponent());
		// a link without a scheme goes behind the gate too; a story without metadata still opens
		HomeFragment fragment = (HomeFragment) fragmentIn(home, R.id.overlay_container);
		// Section items are built with Gson from the JSON shape the server sends, one with a bare
		// path and one with a story holding only its id.
		fragment.onSectionItemClicked(new Gson().fromJson("{\"url\":\"/blog\"}", SectionItem.class));
		passParentalGate(home);
		assertEquals("/blog", startedActivity(home).getDataString());
		fragment.onSectionItemClicked(new Gson().fromJson("{\"story\":{\"_id\":\"ff01\"}}", SectionItem.class));
		assertEquals("ff01", startedReader(home).getStringExtra("com.dorlero.farfaria.StoryId"));

		// Adding a history entry and switching tabs away and back rebuilds Home, which then shows
		// Recently Read once loaded.
		new ReadingHistoryStore(home).addEntry(book.getStoryInfo());
		click(home, "Explore");
		click(home, "Home");
		View again = fragmentIn(home, R.id.overlay_container).getView();
		assertTrue(Host.runUntil(() -> findText(again, "Recently Read") != null));
	}

	// B6

	@Test
	public void openSubLinkShowsThePromo() throws Exception {
		ActivityController<HomeActivity> home = explore();
		openLink(home, "farfaria://openSub");
		assertTrue(fragmentIn(home.get(), R.id.overlay_container) instanceof PromoFragment);
	}

	@Test
	public void openStoryLinkOpensTheReader() throws Exception {
		ActivityController<HomeActivity> home = explore();
		openLink(home, "farfaria://openStory?id=sb01");
		assertEquals("sb01", startedReader(home.get()).getStringExtra("com.dorlero.farfaria.StoryId"));
	}

	@Test
	public void openThemeLinkOpensThatLandsShelfOrANamedOne() throws Exception {
		ActivityController<HomeActivity> home = explore();
		openLink(home, "farfaria://openTheme?theme=Fairy%20Forest");
		// The Fairy Forest link opens its land's shelf with the fairy logo and these four stories
		// in this order.
		assertEquals(Arrays.asList("ff01", "ff03", "ff04", "ff02"), shownIds(home.get()));
		ImageView logo = (ImageView) shelf(home.get()).getView().findViewById(R.id.bookshelf_logo);
		assertEquals(R.drawable.bookshelf_logo_fairy, shadowOf(logo.getDrawable()).getCreatedFromResId());

		click(home.get(), "Close");
		// Moon Coast gets a shelf with its name shown and an empty grid.
		openLink(home, "farfaria://openTheme?theme=Moon%20Coast");
		TextView name = (TextView) shelf(home.get()).getView().findViewById(R.id.bookshelf_name);
		assertEquals("Moon Coast", name.getText().toString());
		assertEquals(View.VISIBLE, name.getVisibility());
		assertTrue(shownIds(home.get()).isEmpty());
	}

	@Test
	public void redeemLinkRedeemsTheCode() throws Exception {
		ActivityController<HomeActivity> home = explore();
		openLink(home, "farfaria://redeem?code=READ3MONTHS");
		// The redeem link shows the redeemed dialog and leaves the user paid.
		assertTrue(waitForDialog(home.get().getString(R.string.promo_code_redeemed_title)));
		assertTrue(Host.app().getCrashReporter().isPaid());
	}

	// B7

	@Test
	public void fiveLogoTapsDropTheCoversATapKicksAPieceAndLeavingStopsThem() throws Exception {
		ActivityController<HomeActivity> controller = explore();
		HomeActivity home = controller.get();
		tapLand(home, ANIMAL_ISLAND_X, ANIMAL_ISLAND_Y);
		ViewGroup root = (ViewGroup) shelf(home).getView();
		// Child count before the taps: the first view added after it is taken as a dropped cover.
		int children = root.getChildCount();
		View logo = root.findViewById(R.id.bookshelf_logo);
		// Five logo taps start the game and hide the grid.
		for (int i = 0; i < 5; i++) {
			logo.performClick();
		}

		assertEquals(View.GONE, root.findViewById(R.id.grid).getVisibility());
		ImageView cover = (ImageView) root.getChildAt(children);
		assertNotNull(cover.getDrawable());
		float coverStart = cover.getY(), logoStart = logo.getY();
		// Four seconds: the logo (dropped without a push) falls, the covers (thrown at random) move.
		for (int i = 0; i < 80; i++) Host.step();
		assertTrue(cover.getY() != coverStart);
		float fallen = logo.getY();
		assertTrue(fallen > logoStart);

		// One more tap on the logo moves it up within three steps.
		logo.performClick();
		for (int i = 0; i < 3; i++) Host.step();
		assertTrue(logo.getY() < fallen);

		// After pause and stop, twenty more steps leave the logo where it was, so the motion stops
		// when the activity leaves.
		controller.pause().stop();
		float leftAt = logo.getY();
		for (int i = 0; i < 20; i++) Host.step();
		assertEquals(leftAt, logo.getY(), 0f);
	}
}
