/*
 * Each test starts HomeActivity from a launcher intent under Robolectric and acts through button
 * text or a view id. It then restarts the activity to check what the welcome layer remembers from
 * one start to the next. Assertions read the dialog currently shown and the fragment held in the
 * overlay container. restart() replaces the controller, so the helpers act on the newest activity.
 */
package com.dorlero.farfaria;

import android.app.Dialog;
import android.app.Fragment;

import com.dorlero.farfaria.bookshelf.FazGuidePopup;
import com.dorlero.farfaria.bookshelf.HomeFragment;
import com.dorlero.farfaria.bookshelf.MapOverlayFragment;
import com.dorlero.farfaria.bookshelf.PromoFragment;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.views.TakeoverDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job A5: the welcome layer's intro modal, FAZ intro, or straight on to the pending section. */
public class WelcomeTest extends HostedTest {
	private ActivityController<HomeActivity> home;

	@Test
	public void introModalWithTheStorePriceShowsOnTheFirstStartOnly() throws Exception {
		home = startHome(launcherIntent());
		assertNotNull(findText(shownDialog().getWindow().getDecorView(), "Welcome to FarFaria!"));
		assertNotNull(findText(shownDialog().getWindow().getDecorView(),
				"Subscribe for $4.99 to read every story, even offline.\nOr explore the map and read one free story a day."));

		click(home.get(), "Subscribe");
		assertTrue(overlay() instanceof PromoFragment);

		// The intro modal must not come back after Subscribe has been chosen once.
		restart();
		assertNull(shownDialog());
		assertTrue(overlay() instanceof HomeFragment);
	}

	@Test
	public void fazIntroThenGuideOnceABadgeIsUnlocked() throws Exception {
		home = startHome(launcherIntent());
		click(home.get(), "Explore the Map");
		assertTrue(overlay() instanceof MapOverlayFragment);
		// The test expects three recorded plays to be enough to unlock the badge that brings up
		// the FAZ intro at the next start.
		for (int i = 0; i < 3; i++) Host.app().getApiClient().recordPlay();

		restart();
		assertTrue(shownDialog() instanceof TakeoverDialog);
		click(home.get(), "Got it");
		Dialog guide = shownDialog();
		assertTrue(guide instanceof FazGuidePopup);
		guide.findViewById(R.id.faz_button_ok).performClick();
		Host.settle();
		assertNull(shownDialog());
		assertTrue(overlay() instanceof HomeFragment);

		// A third start checks that finishing the guide keeps both the FAZ intro and the guide
		// from showing again.
		restart();
		assertNull(shownDialog());
	}

	private void restart() throws Exception {
		// The old instance is paused, stopped and destroyed before a new controller starts, so the
		// next start sees only what outlived the first activity.
		home.pause().stop().destroy();
		home = startHome(launcherIntent());
	}

	private Fragment overlay() {
		return home.get().getFragmentManager().findFragmentById(R.id.overlay_container);
	}
}
