package com.dorlero.farfaria;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import com.dorlero.farfaria.bookshelf.MapFragment;
import com.dorlero.farfaria.bookshelf.WelcomeFragment;
import com.dorlero.farfaria.standin.ApiServer;
import com.dorlero.farfaria.standin.BillingService;
import com.dorlero.farfaria.standin.Host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void startServer() {
		ApiServer.shared();
	}

	@Before
	public void bindBilling() {
		BillingService.install(Host.app());
	}

	@Test
	public void launcherStartSignsUpAnonymouslyAndShowsMapAndWelcome() throws Exception {
		ActivityController<HomeActivity> home = Host.launch(HomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(61455, shadowOf(home.get()).peekNextStartedActivityForResult().requestCode);

		ActivityController<? extends Activity> auth = Host.runStartedForResult(home);

		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
		String email = Host.app().getDatabase().getId() + "@readers.example";
		assertEquals(ApiServer.shared().authToken(email), Host.app().getAccountManager().getToken());
		FragmentManager fragments = home.get().getFragmentManager();
		assertTrue(fragments.findFragmentById(R.id.map_container) instanceof MapFragment);
		assertTrue(fragments.findFragmentById(R.id.bookshelf_container) instanceof WelcomeFragment);
	}
}
