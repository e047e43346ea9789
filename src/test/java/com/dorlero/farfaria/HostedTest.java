package com.dorlero.farfaria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dorlero.farfaria.standin.ApiServer;
import com.dorlero.farfaria.standin.BillingService;
import com.dorlero.farfaria.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests that run the app in its host against the stand-in API server and billing service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
	protected static ApiServer server;
	protected BillingService billing;

	@BeforeClass
	public static void startServer() {
		server = ApiServer.shared();
	}

	@Before
	public void bindBilling() {
		billing = BillingService.install(Host.app());
	}

	@After
	public void restoreServer() {
		server.failWith(0);
		ApiServer.shared();
	}

	protected static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Starts HomeActivity from the intent and, when it asks for a sign-in, runs AuthenticationActivity to its end; then
	 * when the store's answer is still to come (it comes from a background task, which settling does not wait for),
	 * waits for it and lets what the welcome layer does with it settle, so that no modal shows up later.
	 */
	protected static ActivityController<HomeActivity> startHome(Intent intent) throws Exception {
		ActivityController<HomeActivity> home = Host.launch(HomeActivity.class, intent);
		if (org.robolectric.Shadows.shadowOf(home.get()).peekNextStartedActivityForResult() != null) {
			Host.runStartedForResult(home);
		}
		if (home.get().getBillingHelper().getStore().isPending()) {
			assertTrue(Host.runUntil(() -> !home.get().getBillingHelper().getStore().isPending()));
			Host.settle();
		}
		return home;
	}

	/** The dialog showing now, or null. */
	protected static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Runs the main looper until the showing dialog holds the given text; false when 20 s pass first. A dialog that
	 * another screen left showing does not end the wait.
	 */
	protected static boolean waitForDialog(CharSequence text) {
		return Host.runUntil(() -> shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), text) != null);
	}

	/** The first view under root whose text is the given text, or null. */
	protected static TextView findText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The first view under root of the given type, or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Answers the parental gate showing now with a grown-up's birth date. */
	protected static void passParentalGate(Activity activity) {
		find(shownDialog().getWindow().getDecorView(), DatePicker.class).updateDate(1980, 0, 1);
		click(activity, "Continue");
	}

	/** Clicks the view with the given text in the showing dialog, or else in the activity, and lets requests settle. */
	protected static void click(Activity activity, CharSequence text) {
		Dialog dialog = shownDialog();
		TextView view = dialog != null ? findText(dialog.getWindow().getDecorView(), text) : null;
		if (view == null) view = findText(activity.getWindow().getDecorView(), text);
		assertNotNull("no view shows \"" + text + "\"", view);
		view.performClick();
		Host.settle();
	}
}
