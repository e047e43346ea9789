/*
 * Checks the app's effects at system level: push messages arriving as GCM broadcasts, analytics
 * events, and how media is cached on disk. queuedEvent reads the analytics queue directly from its
 * SQLite file, and push sends the same ordered broadcast GCM would after granting the SEND
 * permission. The tests then inspect notifications, shadow logs and files, and the media test
 * restarts the application by calling onCreate again to see what survives a start.
 */
package com.dorlero.farfaria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.bookshelf.BookshelfFragment;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.standin.Host;
import com.dorlero.farfaria.support.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemTest extends HostedTest {
	/** The properties of the newest event of that name in Mixpanel's queue (its database), or null. */
	static JSONObject queuedEvent(String name) {
		File file = Host.app().getDatabasePath("mixpanel");
		// Returns null instead of failing while the queue database does not exist yet, so callers
		// can poll it with runUntil.
		if (!file.exists()) return null;
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor rows = db.rawQuery("SELECT data FROM events ORDER BY _id DESC", null)) {
			while (rows.moveToNext()) {
				JSONObject event = new JSONObject(rows.getString(0));
				if (name.equals(event.getString("event"))) return event.getJSONObject("properties");
			}
		} catch (Exception e) {
			// A read or JSON error, e.g. the events table not existing yet, also gives null so
			// polling simply goes on.
			return null;
		}
		return null;
	}

	/** Sends a push message the way GCM does: an ordered broadcast from a holder of the SEND permission. */
	private static void push(String message, String url) {
		shadowOf(Host.app()).grantPermissions("com.google.android.c2dm.permission.SEND");
		Host.app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(Host.app().getPackageName())
				.putExtra("message", message).putExtra("url", url), null);
		Host.step();
	}

	private static NotificationManager notifications() {
		return Host.app().getSystemService(NotificationManager.class);
	}

	@Test
	public void pushMessageShowsANotificationWhoseTapOpensThePushedLink() throws Exception {
		startHome(launcherIntent());
		push("A new story is waiting on Animal Island!", "farfaria://openTheme?theme=Animal%20Island");

		// The notification is looked up under the id it is posted with; the next test reads the
		// same id.
		Notification shown = shadowOf(notifications()).getNotification(26153);
		assertEquals("FarFaria", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new story is waiting on Animal Island!", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Sending the content intent records the started activity on the application's shadow,
		// where it is read back.
		shown.contentIntent.send();
		Intent tapped = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
		assertTrue(tapped.getBooleanExtra("is_notification", false));

		HomeActivity home = Host.launch(HomeActivity.class, tapped).get();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.bookshelf_container) instanceof BookshelfFragment);
		// The tap event is queued asynchronously, so the queue is polled until it appears.
		assertTrue(Host.runUntil(() -> queuedEvent("Tapped push notification") != null));
		assertEquals("farfaria://openTheme?theme=Animal%20Island", tapped.getDataString());
	}

	@Test
	public void pushShowsNothingWhenNotificationsAreOffUnlessTheOverrideIsOn() throws Exception {
		// With false written under bM, a push must leave no notification; after an Oq value of 1
		// below, a push must show one anyway.
		SessionManager.openSessionPrefs(Host.app()).edit().putBoolean("bM", false).commit();
		push("Hello", null);
		assertEquals(0, shadowOf(notifications()).size());

		SessionManager.openSessionPrefs(Host.app()).edit().putInt("Oq", 1).commit();
		// An empty url gives a tap intent with no data, like no link at all, yet it is still
		// marked as coming from a notification.
		push("Hello", "");
		Intent tapped = shadowOf(shadowOf(notifications()).getNotification(26153).contentIntent).getSavedIntent();
		assertNull(tapped.getData());
		assertTrue(tapped.getBooleanExtra("is_notification", false));
	}

	@Test
	public void homeSendsThePushTokenOnceSignedIn() throws Exception {
		startHome(launcherIntent());

		String email = Host.app().getDatabase().getId() + "@readers.example";
		// The token registered with GCM must be the one the server stored for the anonymous
		// account's email.
		assertEquals(com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(Host.app()).register(), server.pushToken(email));
	}

	@Test
	public void trackedActionReachesMixpanelGoogleAnalyticsAndTheCrashLog() throws Exception {
		// Makes GAv4 loggable at DEBUG so its hit messages reach the shadow log searched below.
		ShadowLog.setLoggable("GAv4", Log.DEBUG);
		HomeActivity home = startHome(launcherIntent()).get();
		home.findViewById(R.id.button_home).performClick();
		Host.settle();

		assertTrue(Host.runUntil(() -> queuedEvent("Viewed Home Page") != null));
		JSONObject properties = queuedEvent("Viewed Home Page");
		assertEquals("base", properties.getString("flavor"));
		assertTrue(properties.has("days_since_install"));
		assertEquals("none", properties.getString("subscriber_status"));
		// The expected label comes from the same subscription state the app reads, so this checks
		// the value is passed through, whatever the type is.
		assertEquals(Host.app().getCrashReporter().getSubscriptionType().getLabel(), properties.getString("subscriber_type"));
		assertEquals(Host.app().getAccountManager().getUserId(), properties.getString("user_id"));
		// The hit is recognised by its opening words and by the action and category it carries.
		assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log ->
				log.msg.startsWith("Hit delivery requested") && log.msg.contains("ea=Viewed Home Page, ec=Usage"))));
		assertTrue(ShadowLog.getLogsForTag("CrashReporter").stream().anyMatch(log -> log.msg.equals("Nav: HomeFragment")));
	}

	@Test
	public void mediaIsCachedWhileSavedFilesWinAndTheAudioCacheGoesAtEachStart() throws Exception {
		startHome(launcherIntent());
		FarFariaApplication app = Host.app();
		// A thumbnail address built on the cover base, ending in ai01/thumb_cover.png, names the
		// media file to load.
		MediaFile thumb = MediaFile.fromUri(MediaFile.COVER_IMAGE_BASE_URI.buildUpon().appendPath("ai01").appendPath("thumb_cover.png").build());
		AtomicReference<BitmapDecoder> loaded = new AtomicReference<>();
		app.getContentManager().subscribe(thumb, new LoadListener<PageLoader, BitmapDecoder>() {
			@Override public void onSuccess(PageLoader loader, BitmapDecoder result) { loaded.set(result); }
			@Override public void onError(PageLoader loader, Exception e) { }
		});
		assertTrue(Host.runUntil(() -> loaded.get() != null));
		byte[] downloaded = loaded.get().readBytes();
		assertNotNull(loaded.get().decodeFull());
		assertTrue(app.getImageStore().contains(thumb));
		assertFalse(app.getProductStore().contains(thumb));
		// The downloaded image is written in the cache directory under images/ as its key with the
		// suffix .0.
		assertTrue(new File(app.getCacheDir(), "images/" + thumb.getKey() + ".0").isFile());

		byte[] saved = "saved copy".getBytes();
		app.getProductStore().put(thumb, saved);
		// After a saved copy is put in the product store, the same decoder's reads return the
		// saved bytes, so a saved file wins over the cached download.
		assertArrayEquals(saved, loaded.get().readBytes());
		// reading a saved file or making its player leaves no file open
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			app.getProductStore().readBytes(thumb);
			app.getProductStore().createPlayer(thumb).release();
		}
		// Counting the entries of /proc/self/fd before and after 20 rounds shows descriptors are
		// released; a margin of fewer than 10 extra allows for unrelated files.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);

		File audio = new File(app.getCacheDir(), "audio/left-over.mp3");
		audio.getParentFile().mkdirs();
		FileUtils.writeBytesToFile(audio, downloaded);
		// Calling onCreate again stands for an app start: the leftover audio directory must be
		// gone while the image and product copies keep their bytes.
		app.onCreate();
		assertFalse(audio.getParentFile().exists());
		assertArrayEquals(downloaded, app.getImageStore().readBytes(thumb));
		assertArrayEquals(saved, app.getProductStore().readBytes(thumb));
	}
}
