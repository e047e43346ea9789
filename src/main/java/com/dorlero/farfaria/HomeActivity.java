/*
 * Hosts the main screen: a map fragment sits underneath, a bookshelf container and an overlay
 * container hold the swappable screens, and a row of tab buttons chooses the overlay. Tab taps,
 * deep-link intents and bookshelf callbacks all route through showFragment or onBookshelfAttached,
 * and tab highlighting is recomputed from the overlay fragment's type, either directly or from the
 * back stack listener. Subscription callbacks toggle which tabs are visible, with the listener
 * registered from onResume until onPause. The chosen sort order is kept in memory, persisted to
 * session prefs by ordinal and restored in onCreate.
 */
package com.dorlero.farfaria;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorlero.farfaria.request.StoryListRequest.SortOrder;
import com.dorlero.farfaria.data.internal.BookshelfTheme;
import com.dorlero.farfaria.data.internal.IntentBookshelfTheme;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.PromoCodeManager;
import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.bookshelf.AbstractBookshelfFragment;
import com.dorlero.farfaria.bookshelf.BaseBookshelfFragment;
import com.dorlero.farfaria.bookshelf.SortFragment;
import com.dorlero.farfaria.bookshelf.BookshelfFragment;
import com.dorlero.farfaria.bookshelf.FavoritesBookshelfFragment;
import com.dorlero.farfaria.bookshelf.HomeFragment;
import com.dorlero.farfaria.bookshelf.MapFragment;
import com.dorlero.farfaria.bookshelf.MapOverlayFragment;
import com.dorlero.farfaria.bookshelf.MenuFragment;
import com.dorlero.farfaria.bookshelf.MoreFragment;
import com.dorlero.farfaria.bookshelf.PromoFragment;
import com.dorlero.farfaria.bookshelf.WelcomeFragment;
import com.dorlero.farfaria.reader.SortOrderHost;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.PushTokenManager;
import com.dorlero.farfaria.views.modal.ModalButton;
import com.dorlero.farfaria.views.modal.ModalContentView.ContentBuilder;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ParentalGateDialog;

public class HomeActivity extends BaseFarFariaActivity implements BaseBookshelfFragment.BookshelfListener, BaseBookshelfFragment.FragmentCloseListener, FragmentManager.OnBackStackChangedListener,
	SubscriptionManager.SubscriptionListener, SortOrderHost {
	private static final String TAG = "HomeActivity";
	/**
	 * Session-prefs key under which the sort order's ordinal is stored; onCreate reads it and
	 * setSortOrder writes it.
	 */
	private static final String SORT_ORDER_KEY = "jQ";

	/**
	 * Destinations for navigateTo; SUBSCRIBE is also recorded by an openSub deep link that arrives
	 * during creation.
	 */
	public enum HomeSection {
		HOME, MAP, SUBSCRIBE
	}

	private View rootLayout;
	private Button homeButton, exploreButton, subscribeButton, favoritesButton, moreButton;
	/**
	 * Kept so a repeat call does not build a second dialog while one is showing, and so
	 * onBillingResumed can dismiss it.
	 */
	private ModalDialog offlineDialog;
	/**
	 * Fallback for navigateTo(null); changed only by an openSub deep link handled while the
	 * activity is being created.
	 */
	private HomeSection currentSection = HomeSection.HOME;
	private SortOrder sortOrder = SortOrder.TITLE;
	/**
	 * Set by the bookshelf through setCurrentShelf so a new sort order can be pushed to it at
	 * once.
	 */
	private AbstractBookshelfFragment currentShelf;

	/**
	 * Each tab is selected only if the fragment is of its type, so a null fragment or the plain
	 * Fragment placed by onBookshelfAttached deselects every tab.
	 */
	private void updateTabSelection(final Fragment fragment) {
		homeButton.setSelected(fragment instanceof HomeFragment);
		exploreButton.setSelected(fragment instanceof MapOverlayFragment);
		subscribeButton.setSelected(fragment instanceof PromoFragment);
		favoritesButton.setSelected(fragment instanceof FavoritesBookshelfFragment);
		moreButton.setSelected(fragment instanceof MenuFragment);
	}

	private Fragment getOverlayFragment() {
		return getFragmentManager().findFragmentById(R.id.overlay_container);
	}

	private void showOfflineDialog() {
		if (offlineDialog != null && offlineDialog.isShowing()) {
			return;
		}

		final ContentBuilder contentBuilder = new ContentBuilder();
		contentBuilder.setImageResId(R.drawable.pop_up_image_offline);
		contentBuilder.setTitle("It looks like you are offline!");

		// Only the paid branch adds the favorites button, so the dialog has two buttons when paid
		// and one otherwise.
		if (getFarFariaApp().getCrashReporter().isPaid()) {
			contentBuilder.setMessage("While offline, you can only access stories in your Favorites.");
			contentBuilder.addButton("Go to Favorites", ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.DISMISS, new Runnable() {
				@Override
				public void run() {
					onFavoritesTouched(null);
				}
			});
		}
		else {
			contentBuilder.setMessage("Sorry, only subscribers can read their favorites while offline.");
		}
		// Added in both branches, after the favorites button when that one is present.
		contentBuilder.addButton(new ModalButton("Connect to FarFaria", ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.NONE, new Runnable() {
			@Override
			public void run() {
				reauthenticate();
			}
		}));

		final ModalDialog.Builder dialogBuilder = new ModalDialog.Builder(this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.addContentBuilder(contentBuilder);
		offlineDialog = dialogBuilder.build();
	}

	/**
	 * force skips the paused check; onNewIntent uses it to show the promo screen from a deep link.
	 * Without addToBackStack the overlay is swapped with no animation and no tab update.
	 */
	public void showFragment(final Fragment fragment, final boolean addToBackStack, final boolean force) {
		if (isActivityPaused() && !force) {
			return;
		}

		final FragmentManager fragmentManager = getFragmentManager();
		final Fragment currentOverlayFragment = getOverlayFragment();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (addToBackStack) {
			// Fades in at normal speed when leaving the map overlay, and instantly from any other
			// overlay.
			final int fadeInAnimResId = currentOverlayFragment instanceof MapOverlayFragment ? R.animator.fast_fade_in : R.animator.instant_fade_in;
			transaction.setCustomAnimations(fadeInAnimResId, R.animator.fast_fade_out, fadeInAnimResId, R.animator.fast_fade_out);

			// Subscription builds skip the back stack, so onBackStackChanged never fires for them
			// and the tabs must be updated here instead.
			if (BuildFlags.subscriptionBuild) {
				updateTabSelection(fragment);
			}
			else {
				transaction.addToBackStack(null);
			}
		}
		transaction.replace(R.id.overlay_container, fragment);
		transaction.commit();
	}

	public void pushOverlay(final Fragment fragment) {
		showFragment(fragment, true, false);
	}

	@Override
	public void showSortMenu() {
		// Added on top of the bookshelf rather than replacing it, and put on the back stack so
		// Back removes just the menu.
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.instant_fade_in, R.animator.fast_fade_out, R.animator.instant_fade_in, R.animator.fast_fade_out)
				.add(R.id.bookshelf_container, new SortFragment())
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onBackStackChanged() {
		// Runs on pushes and pops alike, so popping back restores the highlight of whatever
		// overlay is uncovered.
		updateTabSelection(getFragmentManager().findFragmentById(R.id.overlay_container));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(null);

		initBillingService();

		final boolean signedIn = ensureAuthenticated();

		setContentView(R.layout.activity_home);
		rootLayout = findViewById(R.id.layout);

		homeButton = (Button) findViewById(R.id.button_home);
		exploreButton = (Button) findViewById(R.id.button_explore);
		subscribeButton = (Button) findViewById(R.id.button_subscribe);
		favoritesButton = (Button) findViewById(R.id.button_favorites);
		moreButton = (Button) findViewById(R.id.button_more);

		// Each button is shown only when its flag returns true and is removed from layout
		// otherwise.
		homeButton.setVisibility(BuildFlags.isPaywallHidden() ? View.VISIBLE : View.GONE);
		moreButton.setVisibility(BuildFlags.isStoreButtonHidden() ? View.VISIBLE : View.GONE);

		// The default is the current field's ordinal, so a missing key keeps TITLE; a stored
		// ordinal past the end of values() is ignored and TITLE is kept too.
		final int sortOrderIndex = SessionManager.openSessionPrefs(getFarFariaApp()).getInt(SORT_ORDER_KEY, sortOrder.ordinal());
		final SortOrder[] values = SortOrder.values();
		if (sortOrderIndex < values.length) {
			sortOrder = values[sortOrderIndex];
		}

		// Registered before any transaction is committed so later back stack changes keep the tabs
		// in sync.
		getFragmentManager().addOnBackStackChangedListener(this);

		getFragmentManager().beginTransaction().replace(R.id.map_container, new MapFragment()).commit();

		// Handles the launching intent while isCreating() is true, so an openSub link only records
		// SUBSCRIBE in currentSection instead of showing a fragment.
		onNewIntent(getIntent());

		// When checkNetworkAndSignIn returns true the suspended path shows the offline dialog;
		// otherwise the resumed path loads the welcome screen.
		if (signedIn) {
			if (checkNetworkAndSignIn()) {
				onBillingSuspended();
			}
			else {
				onBillingResumed();
			}
		}
	}

	public void onExploreTouched(final View view) {
		// Both checks are needed: the tab can stay selected while another overlay, such as the
		// blank one from onBookshelfAttached, is in place.
		if (exploreButton.isSelected() && getOverlayFragment() instanceof MapOverlayFragment) {
			// already on the map
			return;
		}
		pushOverlay(new MapOverlayFragment());
	}

	public void onFavoritesTouched(final View view) {
		if (favoritesButton.isSelected()) {
			return;
		}

		// With a story count of zero a guidance dialog is built instead of opening the favorites
		// shelf; its button leads to the map.
		if (getFarFariaApp().getAnalytics().getStoryCount() == 0) {
			// user doesn't have any favorites yet, guide them to the map
			final ModalDialog.Builder dialogBuilder = new ModalDialog.Builder(this);
			dialogBuilder.setCancelable(true);

			final ContentBuilder contentBuilder = new ContentBuilder();
			contentBuilder.setTitle("Start Reading Your Favorites Offline");
			contentBuilder.setMessage("Simply tap the \"Favorite\" button at the top of any story and it will be saved to \"My Favorites\" for easy access.");
			contentBuilder.setImageResId(R.drawable.pop_up_image_my_favorites_empty);
			contentBuilder.addButton("Explore FarFaria", ModalButton.ButtonStyle.EXPLORE, ModalButton.ButtonAction.DISMISS, new Runnable() {
				@Override
				public void run() {
					onExploreTouched(null);
				}
			});
			dialogBuilder.addContentBuilder(contentBuilder);
			dialogBuilder.build();
		}
		else {
			AnalyticsTracker.instance.trackFavoritesViewed();
			pushOverlay(new FavoritesBookshelfFragment());
		}
	}

	public void onHomeTouched(final View view) {
		// Home doubles as the explore tab when isPaywallHidden is false, which is also when
		// onCreate hides this button.
		if (!BuildFlags.isPaywallHidden()) {
			onExploreTouched(view);
			return;
		}

		if (homeButton.isSelected()) {
			// already home
			return;
		}

		// Same gate as the other tabs: a true result shows the offline dialog instead of loading
		// the home overlay.
		if (checkNetworkAndSignIn()) {
			showOfflineDialog();
		}
		else {
			pushOverlay(new HomeFragment());
		}
	}

	public void onMoreTouched(final View view) {
		if (moreButton.isSelected() && getOverlayFragment() instanceof MoreFragment) {
			// already shown
			return;
		}

		// MoreFragment is pushed only from the gate's callback, after the gate is passed.
		ParentalGateDialog.createParentalGate(this, new Runnable() {
			@Override
			public void run() {
				pushOverlay(new MoreFragment());
			}
		});
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		final boolean wasTappedFromNotification = intent.getBooleanExtra("is_notification", false);
		if (wasTappedFromNotification) {
			// The full intent URI is sent so the tracked event carries the notification's extras.
			AnalyticsTracker.instance.trackPushNotificationTapped(intent.toUri(0));
		}

		Log.d(TAG, "New intent: " + intent);

		if (intent.getData() != null) {
			final String host = intent.getData().getHost();
			if (host != null) {
				// Counted for every non-null host, including openStory, redeem and unknown hosts,
				// before the host is matched.
				AnalyticsTracker.instance.trackSubscribeButtonClicked(AnalyticsTracker.SubscribeButtonLocation.DEEP_LINK);

				if (host.equalsIgnoreCase("openSub")) {
					// During creation the fragment manager is not yet set up for overlays, so the
					// section is stored and navigateTo picks it up later.
					if (isCreating()) {
						currentSection = HomeSection.SUBSCRIBE;
					}
					else {
						showFragment(new PromoFragment(), true, true);
					}
				}
				else if (host.equalsIgnoreCase("openStory")) {
					openStoryReader(intent.getData().getQueryParameter("id"), null, wasTappedFromNotification ? AnalyticsTracker.SelectLocation.NOTIFICATION : AnalyticsTracker.SelectLocation.URL, null);
				}
				else if (host.equalsIgnoreCase("openTheme")) {
					final String themeId = intent.getData().getQueryParameter("theme");
					// A theme id missing from the repository falls back to a theme built from the
					// intent's own data.
					BookshelfTheme theme = getFarFariaApp().getLandRepository().getLand(themeId);
					if (theme == null) {
						theme = new IntentBookshelfTheme(intent);
					}

					final BookshelfFragment content = new BookshelfFragment();
					final Bundle bundle = new Bundle();
					bundle.putParcelable("THEME", theme);
					content.setArguments(bundle);
					// Reuses the normal shelf path, so the offline check and back stack behavior
					// are the same as for a tapped shelf.
					onBookshelfAttached(content);
				}
				else if (host.equalsIgnoreCase("redeem")) {
					new PromoCodeManager(this).validateCode(intent.getData().getQueryParameter("code"));
				}
				else {
					Log.w(TAG, "Don't know how to handle host: " + host);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the addListener in onResume so no subscription callback reaches a paused
		// activity.
		getFarFariaApp().getCrashReporter().removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getFarFariaApp().getCrashReporter().addListener(this);
		// Re-syncs the tabs at once, since changes made while paused were not delivered.
		onSubscriptionChanged(getFarFariaApp().getCrashReporter().getSubscriptionType());
	}

	public void onSubscribeTouched(final View view) {
		// The network check runs before the selection check, so the offline dialog appears even
		// when the promo tab is already selected.
		if (checkNetworkAndSignIn()) {
			showOfflineDialog();
		}
		else {
			if (subscribeButton.isSelected()) {
				// already on the promo screen
				return;
			}

			AnalyticsTracker.instance.trackSubscribeButtonClicked(AnalyticsTracker.SubscribeButtonLocation.MAP_FOOTER);

			pushOverlay(new PromoFragment());
		}
	}

	public void onWelcomeTryOneFreeBookTouched(final View view) {
		// Put on the back stack so Back brings the welcome shelf back.
		removeBookshelfFragment(true);
	}

	@Override
	protected void onBillingSuspended() {
		super.onBillingSuspended();

		// Updates tab visibility from the stored subscription before the offline dialog is shown
		// over it.
		onSubscriptionChanged(getFarFariaApp().getCrashReporter().getSubscriptionType());

		showOfflineDialog();
	}

	@Override
	protected void onBillingResumed() {
		// Replaces whatever shelf was showing with the welcome screen each time billing resumes.
		getFragmentManager().beginTransaction()
				.replace(R.id.bookshelf_container, new WelcomeFragment())
				.commit();

		if (offlineDialog != null && offlineDialog.isShowing()) {
			offlineDialog.dismiss();
			offlineDialog = null;
		}

		// Fades the whole layout from transparent to opaque over 500 ms.
		ObjectAnimator.ofFloat(rootLayout, "alpha", 0, 1).setDuration(500).start();

		// The pending-story sync runs unless this session flag is true; a missing flag counts as
		// false.
		final boolean skipRefresh = SessionManager.openSessionPrefs(this).getBoolean("MQ", false);
		if (!skipRefresh) {
			getFarFariaApp().getAnalytics().syncPendingStories();
		}

		final PushTokenManager pushTokenManager = new PushTokenManager(this);
		pushTokenManager.register();
	}

	/**
	 * Needs a laid-out rootLayout: a zero width or height makes createBitmap throw, and the fade
	 * rows must lie within its height.
	 */
	public Bitmap captureHeaderBitmap() {
		final int width = rootLayout.getWidth();
		final int height = rootLayout.getHeight();
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmap);
		final View mapLayout = rootLayout.findViewById(R.id.map_container);

		// render the map
		mapLayout.draw(canvas);

		final GradientDrawable drawable = LayoutHelper.createGradientWithOpacity(width, height, 1);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		// modify the pixels to make the bottom of the header fade out completely
		final int fadePadding = getResources().getDimensionPixelOffset(R.dimen.fragment_search_banner_height);
		final int start = fadePadding;
		final int end = start + fadePadding / 3;
		// Fades the rows from fadePadding to fadePadding plus a third of it. With fadePadding 90,
		// end is 120 and range 30: y 90 gives alpha 255, y 105 gives 127, y 119 gives 8.
		for (int y = start, range = end - start; y < end; y++) {
			// replace the alpha channel with a linear fade
			final int alpha = (int) (((end - y) / (float) range) * 255) << 24;
			for (int x = 0; x < width; x++) {
				// & binds tighter than |, so the old alpha is cleared first and the new one is
				// ORed in, keeping the colour bits.
				bitmap.setPixel(x, y, bitmap.getPixel(x, y) & 0x00FFFFFF | alpha);
			}
		}

		// Crops to the top end rows, so the bottom of the result is the faded strip.
		return Bitmap.createBitmap(bitmap, 0, 0, width, end);
	}

	@Override
	public void setCurrentShelf(final AbstractBookshelfFragment fragment) {
		currentShelf = fragment;
	}

	@Override
	public SortOrder getSortOrder() {
		return sortOrder;
	}

	@Override
	public void onBookshelfAttached(final AbstractBookshelfFragment fragment) {
		if (checkNetworkAndSignIn()) {
			showOfflineDialog();
		}
		else {
			// The blank Fragment empties the overlay while the shelf is shown; both replacements
			// are one back stack entry, so one Back restores the old shelf and overlay together.
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.slide_in_from_bottom, R.animator.slide_out_to_bottom, R.animator.slide_in_from_bottom, R.animator.slide_out_to_bottom)
					.replace(R.id.bookshelf_container, fragment)
					.replace(R.id.overlay_container, new Fragment())
					.addToBackStack(null)
					.commit();
		}
	}

	@Override
	public void setSortOrder(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
		// apply writes asynchronously. The in-memory field is the value read by getSortOrder.
		SessionManager.openSessionPrefs(getFarFariaApp()).edit().putInt(SORT_ORDER_KEY, sortOrder.ordinal()).apply();
		// This is null until a bookshelf registers through setCurrentShelf. The order is still saved
		// then.
		if (currentShelf != null) {
			currentShelf.showShelf(sortOrder);
		}
	}

	private void removeBookshelfFragment(final boolean addToBackStack) {
		final FragmentTransaction transaction = getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fast_fade_in, R.animator.fast_fade_out, R.animator.fast_fade_in, R.animator.fast_fade_out)
				.remove(getFragmentManager().findFragmentById(R.id.bookshelf_container));

		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	public void onClose(final Fragment content) {
		// Closing a fragment pops the back stack the same way the Back key does.
		onBackPressed();
	}

	@Override
	public void onSubscriptionChanged(final SubscriptionManager.SubscriptionType newSubscription) {
		Log.i(TAG, "Subscription type changed to " + newSubscription);

		// Paid plans swap the subscribe tab for the favorites tab; any other plan shows subscribe
		// and hides favorites.
		if (newSubscription.isPaidPlan()) {
			subscribeButton.setVisibility(View.GONE);
			favoritesButton.setVisibility(View.VISIBLE);
		}
		else {
			subscribeButton.setVisibility(View.VISIBLE);
			favoritesButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the bookshelf fragment and navigates to the given section,
	 * or to the pending section if none is given
	 * 
	 * @param homeSection The section to show
	 */
	public void navigateTo(final HomeSection homeSection) {
		// Not put on the back stack, so Back cannot bring the removed shelf back.
		removeBookshelfFragment(false);

		// A null argument falls back to currentSection, which stays HOME unless an openSub link
		// set SUBSCRIBE during creation.
		final HomeSection section = homeSection == null ? currentSection : homeSection;
		switch (section) {
			case HOME:
				onHomeTouched(null);
				break;
			case MAP:
				onExploreTouched(null);
				break;
			case SUBSCRIBE:
				onSubscribeTouched(null);
				break;
		}
	}
}
