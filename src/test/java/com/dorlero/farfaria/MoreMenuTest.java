/*
 * Tests the More menu: the parental gate that guards it, and what each of its rows does. touchMore
 * starts Home, taps More, enters a birth date in the gate's DatePicker and clicks Continue.
 * clickMoreRow passes the gate as a 30-year-old and clicks one row. Each test then checks the
 * intent the row started, read from the activity's shadow, the dialog that now shows, or the
 * session preferences. chosen unwraps the intent offered through a chooser, and
 * assertFeedbackEmail builds on it to check the feedback address.
 */
package com.dorlero.farfaria;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;

import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.bookshelf.MapOverlayFragment;
import com.dorlero.farfaria.bookshelf.MoreFragment;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.support.DateUtils;
import com.dorlero.farfaria.views.rainbar.RainBarTab;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreMenuTest extends HostedTest {
	/** Starts Home, touches the More tab and enters a birth date at the parental gate. */
	private static ActivityController<HomeActivity> touchMore(Calendar birthDate) throws Exception {
		ActivityController<HomeActivity> home = startHome(launcherIntent());
		// Clears what Home started during launch, so chosen() and getNextStartedActivity see only
		// what the menu starts.
		shadowOf(home.get()).clearNextStartedActivities();
		home.get().findViewById(R.id.button_more).performClick();
		Host.settle();
		DatePicker picker = find(shownDialog().getWindow().getDecorView(), DatePicker.class);
		// DatePicker takes zero-based months, as Calendar.MONTH gives them, so the Calendar fields
		// can be passed straight through.
		picker.updateDate(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));
		// A height above zero means the Continue button is laid out and visible, not just present
		// in the view tree.
		assertTrue(findText(shownDialog().getWindow().getDecorView(), "Continue").getHeight() > 0);
		click(home.get(), "Continue");
		return home;
	}

	private static Calendar yearsAgo(int years, int days) {
		// Example: yearsAgo(14, 1) is today minus 14 years plus one day. That birthday falls
		// tomorrow, so the person is still 13.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, -years);
		date.add(Calendar.DAY_OF_MONTH, days);
		return date;
	}

	/** Opens the More menu as a grown-up and clicks one of its rows. */
	private static HomeActivity clickMoreRow(int rowId) throws Exception {
		HomeActivity home = touchMore(yearsAgo(30, 0)).get();
		View row = home.findViewById(rowId);
		// isShown needs the row and every ancestor to be visible, so this fails unless the gate
		// has let the menu open.
		assertTrue(row.isShown());
		row.performClick();
		Host.settle();
		return home;
	}


	/** The intent a chooser the activity started offers, checked to be a chooser. */
	private static Intent chosen(HomeActivity home) {
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the intent it offers in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void assertFeedbackEmail(HomeActivity home) {
		Intent email = chosen(home);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(email.getData().toString().startsWith("mailto:feedback@mail.example?"));
	}

	@Test
	public void grownUpPassesTheGateToTheMoreMenu() throws Exception {
		// A birth date exactly 14 years ago today passes, so the gate's lower bound includes 14
		// itself.
		ActivityController<HomeActivity> home = touchMore(yearsAgo(14, 0));

		assertNull(shownDialog());
		assertTrue(home.get().getFragmentManager().findFragmentById(R.id.overlay_container) instanceof MoreFragment);
		assertTrue(home.get().findViewById(R.id.button_more).isSelected());
		assertNotNull(findText(home.get().findViewById(R.id.overlay_container), "Version 1.0"));
	}

	@Test
	public void tooYoungOrTooOldGetsTheMessagePage() throws Exception {
		// One day short of 14 years is refused and gets the age message in place of the menu.
		ActivityController<HomeActivity> home = touchMore(yearsAgo(14, 1));
		View page = shownDialog().getWindow().getDecorView();
		assertNotNull(findText(page, "You must be at least 14 years old to use this feature. Please ask a parent or guardian for help."));
		assertFalse(home.get().getFragmentManager().findFragmentById(R.id.overlay_container) instanceof MoreFragment);
		// "Explore StoryNook" closes the message and opens the map overlay.
		click(home.get(), "Explore StoryNook");
		assertNull(shownDialog());
		assertTrue(home.get().getFragmentManager().findFragmentById(R.id.overlay_container) instanceof MapOverlayFragment);

		home.get().findViewById(R.id.button_more).performClick();
		DatePicker picker = find(shownDialog().getWindow().getDecorView(), DatePicker.class);
		// A birth date exactly 110 years ago is refused with the upper-limit message. Together
		// with the cases above, the gate admits ages from 14 up to but not including 110.
		Calendar old = yearsAgo(110, 0);
		picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
		click(home.get(), "Continue");
		assertNotNull(findText(shownDialog().getWindow().getDecorView(),
				"You must be under 110 years old to use this feature. Please ask a parent or guardian for help."));
	}

	@Test
	public void feedbackRowOpensAnEmailWithTheDiagnosticLines() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_feedback);

		Intent email = chosen(home);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		Uri mailto = Uri.parse(email.getData().toString().replaceFirst("^mailto:", "mailto://"));
		assertEquals("feedback@mail.example", mailto.getAuthority());
		assertEquals(home.getString(R.string.feedback_email_subject), mailto.getQueryParameter("subject"));
		String body = mailto.getQueryParameter("body");
		FarFariaApplication app = Host.app();
		// The body holds one pipe-separated diagnostic line: user id, version "1.0 (1) BASE",
		// Android release and device model, and then the plan.
		assertTrue(body, body.contains(app.getAccountManager().getUserId() + " | 1.0 (1) BASE | Android "
				+ Build.VERSION.RELEASE + " " + Build.MODEL + " | Plan: "));
		// The account token must not appear anywhere in the body, even though the user id does.
		assertFalse(body, body.contains(app.getAccountManager().getToken()));
		// The body ends with the formatted install date followed by "(*)".
		assertTrue(body, body.endsWith(" | Installed: " + DateUtils.formatDate(app.getInstallDate()) + "(*)"));
	}

	@Test
	public void readingLevelTabsLoadTheBundledPagesAndErrorsTheErrorPage() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_reading_levels);
		// No active network is reported, yet every guide page below still loads, because the pages
		// come from bundled assets.
		shadowOf(home.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		home.findViewById(R.id.button_faz_guide).performClick();
		Host.settle();
		Dialog guide = shownDialog();
		WebView web = guide.findViewById(R.id.faz_webview);
		// The page is the guide's main area: taller than the grade tabs above it.
		assertTrue(web.getMeasuredHeight() > guide.findViewById(R.id.rainbar).getHeight());
		ShadowWebView page = shadowOf(web);
		// The guide opens on its first tab, the pre-K page.
		assertEquals("file:///android_asset/faz/faz_pre_k.html", page.getLastLoadedUrl());

		ViewGroup tabs = guide.findViewById(R.id.rainbar_tab_container);
		String[] pages = {"faz_pre_k", "faz_kindergarten", "faz_grade_1", "faz_grade_2", "faz_grade_3", "faz_grade_4"};
		// Tabs are clicked from last to first, because the first page is already loaded and
		// clicking it first would change nothing. Opening each asset proves the file exists in the
		// app's assets, not just that its URL was requested.
		for (int i = pages.length - 1; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			String url = "file:///android_asset/faz/" + pages[i] + ".html";
			assertEquals(url, page.getLastLoadedUrl());
			assertNotNull(home.getAssets().open(url.substring("file:///android_asset/".length())));
		}

		// Reports a load failure to the page's WebViewClient, which answers by loading the bundled
		// error page.
		page.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page.getLastLoadedUrl());
		assertEquals("file:///android_asset/faz/faz_error.html", page.getLastLoadedUrl());
		assertNotNull(home.getAssets().open("faz/faz_error.html"));
	}

	@Test
	public void blogAndPrivacyRowsOpenTheBrowser() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_farfaria_blog);
		Intent blog = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, blog.getAction());
		assertEquals("http://blog.storynest.example/", blog.getDataString());

		home.findViewById(R.id.menu_row_legal_and_privacy).performClick();
		Intent privacy = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://www.storynest.example/privacy.html", privacy.getDataString());
	}

	@Test
	public void shareRowOffersTheAppToAChosenApp() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_share);

		Intent share = chosen(home);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.storynest.example"));
	}

	@Test
	public void lovingItRatesInTheStoreWhenAStoreTakesTheLink() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_enjoying_farfaria);
		click(home, "Yes, I Love It!");
		click(home, "Rate FarFaria");
		// Without any app to take the market link, the rate button closes the dialog and starts
		// nothing.
		assertNull(shownDialog());
		assertNull(shadowOf(home).getNextStartedActivity());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + home.getPackageName()));
		// A ResolveInfo is registered for the exact market intent, so the package manager now
		// reports an app that handles it.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "StoreActivity";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, store);
		home.findViewById(R.id.menu_row_enjoying_farfaria).performClick();
		click(home, "Yes, I Love It!");
		click(home, "Rate FarFaria");
		// With a handler present, the same taps start the market details link for this package.
		assertEquals(market.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void okayAndNoLeadToTheFeedbackEmail() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_enjoying_farfaria);
		// "It's OK" and "No" open different pages, but the "Contact Us" button on each leads to
		// the same feedback e-mail.
		click(home, "It's OK");
		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "We're here to help."));
		click(home, "Contact Us");
		assertFeedbackEmail(home);

		home.findViewById(R.id.menu_row_enjoying_farfaria).performClick();
		// The "No" label carries U+FE0E, the text-presentation selector, so the search text must
		// include it to match.
		click(home, "No\ufe0e");
		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "Help make FarFaria better."));
		click(home, "Contact Us");
		assertFeedbackEmail(home);
		assertNull(shownDialog());
	}

	@Test
	public void remindMeInAWeekShowsThePromptAtAStartAWeekLater() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_enjoying_farfaria);
		click(home, "Yes, I Love It!");
		click(home, "Remind Me in a Week");
		assertNull(shownDialog());
		// "Remind Me in a Week" stores a due time under "gi" in the session preferences. It must
		// lie more than a day ahead and no more than a week ahead.
		long due = SessionManager.openSessionPrefs(home).getLong("gi", 0);
		assertTrue(due > new DateTime().plusDays(1).getMillis() && due <= new DateTime().plusWeeks(1).getMillis());

		// The Joda clock is fixed a week and a minute ahead, so this start comes after the due
		// time. finally restores the system clock even if startHome throws.
		DateTimeUtils.setCurrentMillisFixed(new DateTime().plusWeeks(1).plusMinutes(1).getMillis());
		try {
			startHome(launcherIntent());
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}
		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "Are you enjoying FarFaria?"));
		// Once the prompt has shown, the due time is removed, so the reminder does not fire at
		// later starts.
		assertFalse(SessionManager.openSessionPrefs(home).contains("gi"));
	}

	@Test
	public void closingThePromptIsTracked() throws Exception {
		HomeActivity home = clickMoreRow(R.id.menu_row_enjoying_farfaria);
		shownDialog().findViewById(R.id.button_cancel).performClick();

		assertNull(shownDialog());
		// Waits until SystemTest.queuedEvent finds an event named "EF - Closed" rather than
		// checking once.
		assertTrue(Host.runUntil(() -> SystemTest.queuedEvent("EF - Closed") != null));
	}
}
