/*
 * Records user-activity events to Mixpanel and, when a build flag allows, to Google Analytics, all
 * through one shared instance. init must run first: it stores the application, creates the clients
 * and registers install date and device type as Mixpanel super properties. Each public track
 * method fills a property set with the inner PropertiesBuilder and hands it to
 * trackWithProperties. That method adds the common fields (flavor, install age, subscription
 * state, user id) and sends the event to each output that exists. identifyUser, setSessionCounts,
 * trackReferrerLink and trackStorySelected also register super properties, which Mixpanel attaches
 * to later events.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.model.User;
import com.dorlero.farfaria.request.StoryListRequest;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.DateUtils;
import com.dorlero.farfaria.support.ImageSelectionHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsTracker
{
    /**
     * Passed to Mixpanel as the project token when init creates the client.
     */
    public static final String mixpanelToken = BuildFlags.buildChecksum();
    /**
     * When true, trackWithProperties also shows each event name as a short Toast on the
     * application context.
     */
    public static boolean showToasts = false;

    /**
     * Eagerly built single instance; the constructor is private, so every caller shares this
     * object and must call init on it before tracking anything.
     */
    public static AnalyticsTracker instance = new AnalyticsTracker();

    private FarFariaApplication app;
    /**
     * Null until init; every Mixpanel call is guarded by a null check, so the other outputs still
     * work without it.
     */
    private com.mixpanel.android.mpmetrics.MixpanelAPI mixpanel;
    /**
     * Created only when BuildFlags.isFeatureEnabled() is true during init; while null, no Google
     * Analytics hits are sent.
     */
    private com.google.android.gms.analytics.Tracker googleTracker;
    /**
     * Raised only by trackWithProperties; trackAppOpened reads it to warn when events were sent
     * before the open event.
     */
    private int trackedEventCount;
    /**
     * Set by identifyUser and sent as user_id only while the account manager reports an
     * authenticated user.
     */
    private String identifiedUserId;

    private AnalyticsTracker()
    {
    }

    /**
     * Sends an event that carries only the common properties trackWithProperties adds.
     */
    private void track(String event)
    {
        trackWithProperties(event, new PropertiesBuilder());
    }

    /**
     * Collects event properties into one JSONObject through chainable put calls; a JSONException
     * is printed and that key is left out rather than thrown.
     */
    private class PropertiesBuilder
    {
        private JSONObject properties;

        public PropertiesBuilder()
        {
            properties = new JSONObject();
        }

        public PropertiesBuilder put(String key, String value)
        {
            // org.json removes a key when it is put with a null value, so null is stored as "-" to
            // keep the key in the event.
            try { properties.put(key, value == null ? "-" : value); }
            catch (JSONException e) { e.printStackTrace(); }
            return this;
        }

        public PropertiesBuilder put(String key, int value)
        {
            try { properties.put(key, value); }
            catch (JSONException e) { e.printStackTrace(); }
            return this;
        }

        public PropertiesBuilder put(String key, char value)
        {
            // Stored as a one-character string rather than a number.
            try { properties.put(key, Character.toString(value)); }
            catch (JSONException e) { e.printStackTrace(); }
            return this;
        }

        public PropertiesBuilder put(String key, long value)
        {
            try { properties.put(key, value); }
            catch (JSONException e) { e.printStackTrace(); }
            return this;
        }

        public PropertiesBuilder put(String key, boolean value)
        {
            try { properties.put(key, value); }
            catch (JSONException e) { e.printStackTrace(); }
            return this;
        }

        public PropertiesBuilder put(String key, Labeled value)
        {
            // A null Labeled value becomes "-"; otherwise its label is sent, e.g.
            // SubscribeButtonLocation.END_OF_STORY becomes "end of story".
            put(key, value == null ? "-" : value.getLabel());
            return this;
        }

        public JSONObject build()
        {
            // Returns the live object, not a copy, so any put made after build still changes what
            // was returned.
            return properties;
        }
    }

    /**
     * Must run before any track call, because trackWithProperties reads app without a null check.
     * It creates the clients, then registers install_date and device_type and clears the
     * test-group super properties.
     */
    public void init(FarFariaApplication application)
    {
        this.app = application;

        mixpanel = com.mixpanel.android.mpmetrics.MixpanelAPI.getInstance(
            application.getApplicationContext(),
            mixpanelToken);

        if (BuildFlags.isFeatureEnabled()) {
            googleTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(application).newTracker(R.xml.app_tracker);
        }

        org.joda.time.DateTime installDate = application.getInstallDate();
        // Converts the install instant to UTC and truncates it to midnight. An install at 01:00 in
        // a UTC+2 zone is 23:00 UTC, so it counts as the previous UTC day.
        org.joda.time.DateTime installDay = new org.joda.time.DateTime(installDate, org.joda.time.DateTimeZone.UTC).withTimeAtStartOfDay();

        if (mixpanel != null) {
            PropertiesBuilder options = new PropertiesBuilder()
                .put("install_date", DateUtils.formatDate(installDay))
                .put("device_type", ImageSelectionHelper.isTabletLayoutSet() ? "tablet" : "phone");

            mixpanel.registerSuperProperties(options.build());

            // Runs right after registration, so the test-group keys are dropped every time init
            // runs.
            clearTestGroups();
        }
    }

    public void flush()
    {
        if (mixpanel != null)
            mixpanel.flush();
    }

    public void trackAppInstalled() { track("App Installed"); }
    public void trackAppOpened() {
        // Only trackWithProperties raises the count, so this warns when any event was sent before
        // App Opened.
        if (trackedEventCount > 0)
            Log.w("Analytics", "Analytics events were tracked before App Opened");
        track("App Opened");
    }

    /**
     * Registers the five utm values as super properties, with absent ones stored as "-". It then
     * passes App Referred to the service manager's runOnce under a fixed key, so app must already
     * be set by init.
     */
    public void trackReferrerLink(String uri)
    {
        // Wrap the referrer in a URL so its utm parameters can be read as query parameters
        Uri parsed = Uri.parse("http://localhost/?referrer=" + uri);

        if (mixpanel != null) {
            PropertiesBuilder options = new PropertiesBuilder()
                .put("utm_source", parsed.getQueryParameter("utm_source"))
                .put("utm_medium", parsed.getQueryParameter("utm_medium"))
                .put("utm_term", parsed.getQueryParameter("utm_term"))
                .put("utm_content", parsed.getQueryParameter("utm_content"))
                .put("utm_campaign", parsed.getQueryParameter("utm_campaign"));

            mixpanel.registerSuperProperties(options.build());
        }

        app.getServiceManager().runOnce("25356301-03C8-480C-A88C-127425DF73EA", new Runnable() {
            @Override
            public void run() {
                trackAppReferred();
            }
        });
    }

    public void trackClickedClosePromo() { track("Clicked Close Subscription Promo"); }
    public void trackClosedPspPopup() { track("Closed PSP subscription popup"); }

    public void trackEmailCaptured() {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("email_capture_method", "entered email address");
        trackWithProperties("E-mail captured", options);
    }

    public void trackEfClosed() { track("EF - Closed"); }
    public void trackEfContactUsTapped() { track("EF - Contact Us Tapped"); }
    public void trackEfLoveItTapped() { track("EF - Love It Tapped"); }
    public void trackEfNoTapped() { track("EF - No Tapped"); }
    public void trackEfOkayTapped() { track("EF - Okay Tapped"); }
    public void trackEfRateTapped() { track("EF - Rate Tapped"); }

    public void trackPmEnjoyingViewed() { track("PM - Enjoying FarFaria Viewed"); }
    public void trackPmBlogViewed() { track("PM - Viewed FarFaria Blog"); }
    public void trackPmPrivacyViewed() { track("PM - Viewed Privacy & Legal"); }
    public void trackPmReadingLevelsViewed() { track("PM - Viewed Reading Levels"); }

    public void trackSearchOpened() { track("Search opened"); }
    public void trackEmailCaptureDialogViewed() { track("Viewed e-mail capture dialog"); }
    public void trackFavoritesViewed() {
        track("Viewed Favorites section");
        c.b.a.a_2.a("Nav: FavoritesFragment");
    }
    public void trackHomeViewed() {
        track("Viewed Home Page");
        c.b.a.a_2.a("Nav: HomeFragment");
    }
    public void trackIntroViewed() { track("Viewed Intro Screen"); }
    public void trackPspPopupViewed() { track("Viewed PSP subscription popup"); }

    /**
     * Sends story id, title and level; the midpoint, finish and exit events use the same three
     * keys.
     */
    public void trackReadStart(Book story)
    {
        PropertiesBuilder options = new PropertiesBuilder()
            .put("story_id", story.getId())
            .put("title", story.getTitle())
            .put("az_level", story.getLevel());

        trackWithProperties("Read - Start", options);
        c.b.a.a_2.a("Nav: Story (" + story.getId() + " " + story.getTitle() + ")");
    }

    public enum ShareType implements Labeled
    {
        APP,
        BOOK;

        @Override
        public String getLabel()
        {
            // Lowercases with Locale.US so the label does not change with the device locale, such
            // as Turkish dotted-I rules. It then replaces underscores with spaces, so BOOK gives
            // "book".
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    public void trackCanceledEmailCapture() { track("Canceled e-mail capture dialog"); }

    public void trackReadMidpoint(Book story)
    {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("story_id", story.getId())
                .put("title", story.getTitle())
                .put("az_level", story.getLevel());

        trackWithProperties("Read - Midpoint", options);
    }

    public void trackBookshelfViewed(String land)
    {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("land", land);

        trackWithProperties("Viewed bookshelf", options);
        c.b.a.a_2.a("Nav: BookshelfFragment (" + land + ")");
    }

    public void trackSearch(String query)
    {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("query", query);

        trackWithProperties("Search made", options);
    }

    public void trackPushNotificationTapped(String url)
    {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("url", url);

        trackWithProperties("Tapped push notification", options);
    }

    /**
     * The book fields and percentage are added only when a book is given; an app share sends
     * share_type plus the common fields.
     */
    public void trackShareStarted(ShareType shareType, Book book, int percentage)
    {
        PropertiesBuilder options = new PropertiesBuilder()
            .put("share_type", shareType);

        if (book != null)
            options.put("story_id", book.getId())
                .put("title", book.getTitle())
                .put("az_level", book.getLevel())
                .put("percentage", percentage);

        trackWithProperties("Share - Started", options);
    }

    public void trackAppReferred() { track("App Referred"); }
    /**
     * Every tracked event passes through here. It increments trackedEventCount and adds the common
     * keys, overwriting any caller key of the same name. It then sends to Mixpanel, to Google
     * Analytics as a Usage event with the name as action, and to a Toast when showToasts is set.
     */
    private void trackWithProperties(String name, PropertiesBuilder propertiesBuilder)
    {
        trackedEventCount++;

        org.joda.time.DateTime installDate = app.getInstallDate();

        propertiesBuilder
            .put("flavor", BuildFlags.flavorName())
            .put("days_since_install", new org.joda.time.Duration(installDate, new org.joda.time.DateTime()).getStandardDays())
            .put("subscriber_status", app.getCrashReporter().isPaid() ? "subscribed" : "none")
            .put("subscriber_type", app.getCrashReporter().getSubscriptionType());

        AuthenticationManager am = app.getAccountManager();
        // A null id is stored as "-", so signed-out events and events sent before identifyUser
        // both carry "-".
        propertiesBuilder.put("user_id", am.isAuthenticated() ? identifiedUserId : null);

        if (mixpanel != null)
            mixpanel.track(name, propertiesBuilder.build());

        if (googleTracker != null) {
            googleTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Usage").setAction(name).build());
        }

        if (showToasts)
            Toast.makeText(app, name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Registered as super properties, so both counts go with every later Mixpanel event until they
     * are set again.
     */
    public void setSessionCounts(int lifetime, int today)
    {
        if (mixpanel != null) {
            PropertiesBuilder props = new PropertiesBuilder()
                .put("lifetime_session_count", lifetime)
                .put("session_count_today", today);

            mixpanel.registerSuperProperties(props.build());
        }
    }

    /**
     * Does nothing without mixpanel. Each of these nine super properties is unregistered.
     */
    public void clearTestGroups()
    {
        if (mixpanel != null)
        {
            mixpanel.unregisterSuperProperty("price_test_sku");
            mixpanel.unregisterSuperProperty("price_test_sku_yearly");
            mixpanel.unregisterSuperProperty("price_test_group");
            mixpanel.unregisterSuperProperty("test_group");
            mixpanel.unregisterSuperProperty("access_test_group");
            mixpanel.unregisterSuperProperty("map_test_group");
            mixpanel.unregisterSuperProperty("freemium_test_group");
            mixpanel.unregisterSuperProperty("notification_test_group");
            mixpanel.unregisterSuperProperty("promo_test_group");
        }
    }

    /**
     * Writes the session flag only while it is still false, so apply runs at most once per unset
     * state. It then keeps the id for later user_id values and registers teacher status and
     * account age.
     */
    public void identifyUser(User user)
    {
        SharedPreferences session = SessionManager.openSessionPrefs(app);
        if (!session.getBoolean("uK", false)) {
            SharedPreferences.Editor editor = session.edit();
            editor.putBoolean("uK", true);
            editor.apply();
        }

        identifiedUserId = user.getId();

        c.b.a.a_2.d(user.getId());
        c.b.a.a_2.b(user.getEmail());

        // getStandardDays rounds down, so an account created 50 hours ago gives 2.
        long daysSinceCreated = new org.joda.time.Duration(user.getCreatedDate(), new org.joda.time.DateTime()).getStandardDays();

        if (mixpanel != null) {
            PropertiesBuilder props = new PropertiesBuilder()
                .put("is_teacher", user.isTeacher())
                .put("days_since_user_created", daysSinceCreated);

            mixpanel.registerSuperProperties(props.build());
        }
    }

    public enum SelectLocation implements Labeled
    {
        FARFOODLE,
        LAND,
        EOB_RECOMMENDED, // End of book recommendation
        FAVORITES,
        FEATURED,
        SPOTLIGHT,
        URL,
        SEARCH,
        RECENT, // Recently Read section of home page
        NOTIFICATION,
        ONEBOOK_HOME;

        @Override
        public String getLabel()
        {
            // RECENT has a fixed label; the other values follow the lowercase rule, e.g.
            // EOB_RECOMMENDED gives "eob recommended".
            return this == RECENT ? "homepage section - Recently Read" : toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * Registers location and land as last_read_* super properties before sending Story selected. A
     * FAVORITES selection also sends a second event, so trackedEventCount grows by two.
     */
    public void trackStorySelected(String storyId, String title, SelectLocation selectLocation, String land)
    {
        if (mixpanel != null) {
            PropertiesBuilder props = new PropertiesBuilder()
                .put("last_read_select_location", selectLocation)
                .put("last_read_select_land", land);

            mixpanel.registerSuperProperties(props.build());
        }

        PropertiesBuilder props = new PropertiesBuilder()
            .put("story_id", storyId)
            .put("title", title)
            .put("select_location", selectLocation)
            .put("land", land);

        trackWithProperties("Story selected", props);

        if (selectLocation == SelectLocation.FAVORITES) {
            PropertiesBuilder props2 = new PropertiesBuilder()
                .put("story_id", storyId)
                .put("title", title);
            trackWithProperties("Clicked on Favorited book", props2);
        }
    }

    /**
     * The mode goes through the Labeled overload, so its label is what gets sent.
     */
    public void trackReadToMeChosen(Book story, ReadingController.ReadingMode type)
    {
        PropertiesBuilder options = new PropertiesBuilder()
            .put("story_id", story.getId())
            .put("title", story.getTitle())
            .put("az_level", story.getLevel())
            .put("read_to_me_type", type);

        trackWithProperties("Read - Choose Read To Me type", options);
    }

    public void trackReadFinish(Book story)
    {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("story_id", story.getId())
                .put("title", story.getTitle())
                .put("az_level", story.getLevel());

        trackWithProperties("Read - Finish", options);
    }

    /**
     * pagePosition is sent under the percentage key exactly as passed, with no conversion here.
     */
    public void trackStoryExit(Book story, int pagePosition)
    {
        PropertiesBuilder options = new PropertiesBuilder()
                .put("story_id", story.getId())
                .put("title", story.getTitle())
                .put("az_level", story.getLevel())
                .put("percentage", pagePosition);

        trackWithProperties("Read - Story exit", options);
    }

    public enum SubscribeButtonLocation implements Labeled
    {
        MAP_FOOTER,
        END_OF_STORY,
        TAKEOVER,
        CAROUSEL,
        DEEP_LINK,
        NONE,
        WELCOME,
        PSP_POPUP;

        @Override
        public String getLabel()
        {
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    public void trackSubscribeButtonClicked(SubscribeButtonLocation location)
    {
        PropertiesBuilder props = new PropertiesBuilder()
            .put("subscribe_btn_location", location);

        trackWithProperties("Clicked subscribe button", props);
    }

    public enum SubscribeViewSource implements Labeled
    {
        UNKNOWN,
        PROMO,
        TAKEOVER,
        END_OF_STORY;

        @Override
        public String getLabel()
        {
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    public void trackSubscriptionPageViewed(SubscribeViewSource source)
    {
        PropertiesBuilder props = new PropertiesBuilder()
            .put("subscribe_view_source", source);

        trackWithProperties("Viewed subscription page", props);
    }

    public void trackSubscriptionTypeClicked(SubscriptionCatalog.Item current)
    {
        SubscriptionCatalog.Product product = current.getProduct();
        // The type goes through the Labeled overload, so its label is sent next to the raw sku.
        SubscriptionManager.SubscriptionType subscriptionType = product.getType();

        PropertiesBuilder props = new PropertiesBuilder()
            .put("subscription_type", subscriptionType)
            .put("sku", product.getSku());

        trackWithProperties("Clicked subscription type", props);
    }

    /**
     * Successfully subscribed is always sent. The Google transaction and item hits follow only
     * when orderInfo is given and the Google tracker exists.
     */
    public void trackSubscribed(Context context, SubscriptionCatalog.Item current, JSONObject orderInfo)
    {
        SubscriptionCatalog.Product product = current.getProduct();
        SubscriptionManager.SubscriptionType subscriptionType = product.getType();

        PropertiesBuilder props = new PropertiesBuilder()
            .put("subscription_type", subscriptionType)
            .put("sku", product.getSku());

        trackWithProperties("Successfully subscribed", props);

        if (orderInfo != null) {
            try {
                // getString throws a JSONException when orderId is missing, which skips both hits.
                // The catch below takes that and any other exception, so none reaches the caller.
                String orderId = orderInfo.getString("orderId");

                if (googleTracker != null) {
                    googleTracker.send(new com.google.android.gms.analytics.HitBuilders.TransactionBuilder()
                        .setTransactionId(orderId)
                        .setAffiliation("Google Play")
                        .setRevenue(0.0)
                        .setTax(0.0)
                        .setCurrencyCode("USD")
                        .build());

                    // Reuses orderId so the item hit is tied to the transaction hit sent just
                    // before.
                    googleTracker.send(new com.google.android.gms.analytics.HitBuilders.ItemBuilder()
                        .setTransactionId(orderId)
                        .setSku(current.getProduct().getSku())
                        .setCategory(current.getProduct().getType().getLabel())
                        .setName(current.getProduct().getName())
                        .setQuantity(1L)
                        .setCurrencyCode("USD")
                        .build());
                }
            }
            catch (Exception e) {
                c.b.a.a_2.a(e);
            }
        }
    }

    public void trackSortTypeChosen(StoryListRequest.SortOrder sortOrder)
    {
        PropertiesBuilder props = new PropertiesBuilder()
            .put("sort_type", sortOrder);

        trackWithProperties("Chose new sort type", props);
    }

    public void trackEasterEgg(String name)
    {
        PropertiesBuilder props = new PropertiesBuilder()
            .put("egg", name);

        trackWithProperties("Easter egg activated", props);
    }

    /**
     * Built like trackShareStarted: story fields and percentage are added only when a story is
     * given.
     */
    public void trackParentalGatePassed(ShareType shareType, Book story, int pagePosition)
    {
        PropertiesBuilder options = new PropertiesBuilder()
            .put("share_type", shareType);

        if (story != null)
            options.put("story_id", story.getId())
                .put("title", story.getTitle())
                .put("az_level", story.getLevel())
                .put("percentage", pagePosition);

        trackWithProperties("Share - Passed Parental Gate", options);
    }

    /**
     * Implemented by the enums here to give put(String, Labeled) the text to send.
     */
    public interface Labeled
    {
        String getLabel();
    }
}
