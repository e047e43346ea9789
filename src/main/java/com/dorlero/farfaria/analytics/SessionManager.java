package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlero.farfaria.FarFariaApplication;
import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;

/**
 * Manages access to data about the current usage session.
 */

public class SessionManager {
    /**
     * Shared with SubscriptionManager, which opens the same "session" file, so every key below
     * must differ from the keys used there.
     */
    private final SharedPreferences prefs;
    private final FarFariaApplication application;

    private static final String KEY_FIRST_SESSION_TIME = "gZ";
    private static final String KEY_TUTORIAL_SHOWN = "cF";

    private static final String KEY_RECENT_SESSION_COUNT = "vR";
    private static final String KEY_RECENT_SESSION_TIME = "Tm";

    private static final String KEY_PLAY_COUNT = "rA";
    private static final String KEY_RECENT_PLAY_COUNT = "Bp";
    private static final String KEY_RECENT_PLAY_TIME = "Ty";

    private static final String KEY_APP_LAUNCH_COUNT = "Jp";
    private static final String KEY_RECENT_LAUNCH_COUNT = "nQ";
    private static final String KEY_RECENT_LAUNCH_TIME = "xE";
    private static final String KEY_SESSION_COUNT = "Ud";
    /**
     * endSession writes the stop time under this key, and startSession reads it back to decide
     * whether a session is resumed.
     */
    private static final String KEY_LAST_SESSION_END = "Ne";

    public SessionManager(FarFariaApplication application) {
        this.prefs = openSessionPrefs(application);
        this.application = application;
    }

    private static DateTime startOfToday() {
        return new DateTime().withTimeAtStartOfDay();
    }

    /**
     * Return how many times the app has been launched.
     */
    public int getAppLaunchCount() {
        return prefs.getInt(KEY_APP_LAUNCH_COUNT, 0);
    }

    /**
     * Return how many times the app has been launched recently.
     */
    public int getRecentLaunchCount() {
        return getRecentCount(KEY_RECENT_LAUNCH_COUNT, KEY_RECENT_LAUNCH_TIME);
    }

    /**
     * Return the time of the first session.
     */
    public DateTime getFirstSessionTime() {
        // loadInstant gives null for a missing or non-positive value, so callers here get a zero
        // instant instead of null.
        final DateTime firstSession = loadInstant(KEY_FIRST_SESSION_TIME);
        return firstSession == null ? new DateTime(0L) : firstSession;
    }

    /**
     * Return how many plays have been recorded.
     */
    public int getPlayCount() {
        return prefs.getInt(KEY_PLAY_COUNT, 0);
    }

    /**
     * Return how many plays have been recorded recently.
     */
    public int getRecentPlayCount() {
        return getRecentCount(KEY_RECENT_PLAY_COUNT, KEY_RECENT_PLAY_TIME);
    }

    /**
     * Get how many times the app was used.
     */
    public int getSessionCount() {
        return prefs.getInt(KEY_SESSION_COUNT, 0);
    }

    /**
     * Get how many sessions were started recently.
     */
    public int getRecentSessionCount() {
        return getRecentCount(KEY_RECENT_SESSION_COUNT, KEY_RECENT_SESSION_TIME);
    }

    /**
     * Record that a user has launched the app.
     */
    public void recordAppLaunch() {
        // Counts are read before the edit, so each write is the stored value plus one; an expired
        // recent count restarts at 1.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_APP_LAUNCH_COUNT, getAppLaunchCount() + 1);
        editor.putInt(KEY_RECENT_LAUNCH_COUNT, getRecentLaunchCount() + 1);
        editor.putLong(KEY_RECENT_LAUNCH_TIME, new DateTime().getMillis());
        editor.apply();
    }

    /**
     * Record that a play has started.
     */
    public void recordPlay() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_PLAY_COUNT, getPlayCount() + 1);
        editor.putInt(KEY_RECENT_PLAY_COUNT, getRecentPlayCount() + 1);
        editor.putLong(KEY_RECENT_PLAY_TIME, new DateTime().getMillis());
        editor.apply();
    }

    public boolean isTutorialShown() {
        return prefs.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    /**
     * A stop time stored less than 15 minutes ago counts as a resumed session: no counters,
     * tracking or install event.
     */
    public void startSession() {
        AbstractInstant lastEnd = loadInstant(KEY_LAST_SESSION_END);

        if (lastEnd != null && lastEnd.isAfter(new DateTime().minusMinutes(15))) {
            Log.d("SessionManager", "[session] Session resumed (<15 minutes).");
            return;
        }
        else {
            Log.d("SessionManager", "[session] Session starting.");
        }

        // Zero means no session was ever counted, so this one also sets the first session time.
        int newCount = getSessionCount();
        final long now = new DateTime().getMillis();

        SharedPreferences.Editor editor = prefs.edit();

        if (newCount == 0) {
            // First recorded session: use the present time as the first session time.
            editor.putLong(KEY_FIRST_SESSION_TIME, now);
        }
        else if (loadInstant(KEY_FIRST_SESSION_TIME) == null) {
            // No first session time stored: use the installation date.
            editor.putLong(KEY_FIRST_SESSION_TIME, application.getInstallDate().getMillis());
        }

        newCount++;
        editor.putInt(KEY_SESSION_COUNT, newCount);
        editor.putInt(KEY_RECENT_SESSION_COUNT, getRecentSessionCount() + 1);
        editor.putLong(KEY_RECENT_SESSION_TIME, now);
        editor.apply();

        // apply() updates the in-memory values at once, so these reads already see the incremented
        // counts.
        AnalyticsTracker.instance.setSessionCounts(getSessionCount(), getRecentSessionCount());
        AnalyticsTracker.instance.trackAppOpened();

        // trackAppInstalled goes through runOnce under this fixed key, while trackAppOpened runs
        // on every counted session.
        application.getServiceManager().runOnce("831809E9-D843-4251-8093-288B0CC82F9F", new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.instance.trackAppInstalled();
            }
        });
    }

    public void endSession() {
        Log.d("SessionManager", "[session] Session stopped.");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_SESSION_END, new DateTime().getMillis());
        editor.apply();
    }

    /**
     * A stored value of 0 or below reads as absent, so writing 0 clears an instant.
     */
    private DateTime loadInstant(String key) {
        final long time = prefs.getLong(key, 0L);
        return time > 0L ? new DateTime(time) : null;
    }

    /**
     * Returns 0 when no time is stored or the stored time is before today. For example, a
     * stored count of 4 that is no longer recent reads as 0, and the next record writes 1.
     */
    private int getRecentCount(final String key, final String timeKey) {
        DateTime recentTime = loadInstant(timeKey);
        if (recentTime == null || recentTime.isBefore(startOfToday())) {
            return 0;
        }
        else {
            return prefs.getInt(key, 0);
        }
    }

    public void setFirstSessionTime(DateTime firstSessionTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_FIRST_SESSION_TIME, firstSessionTime.getMillis());
        editor.commit();                // Synchronous
    }

    /**
     * The end of the free trial: the first session time plus the trial length.
     */
    public DateTime getClock() {
        return getFirstSessionTime().plus(FarFariaApplication.sessionDuration);
    }

    public void setTutorialShown(boolean tutorialShown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_TUTORIAL_SHOWN, tutorialShown);
        editor.apply();
    }

    /**
     * Static so SubscriptionManager can open the same preferences file without a SessionManager.
     */
    public static SharedPreferences openSessionPrefs(Context context) {
        final int privateMode = Context.MODE_PRIVATE;
        return context.getSharedPreferences("session", privateMode);
    }
}
