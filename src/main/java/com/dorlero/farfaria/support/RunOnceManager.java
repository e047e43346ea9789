package com.dorlero.farfaria.support;

import android.content.SharedPreferences;
import android.os.Looper;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics.SessionManager;

/**
 * A one-time call task runner. This is used to avoid repeating tasks that should only run once,
 * but from many different places.
 */
public class RunOnceManager {
  private final SharedPreferences prefs;
  private final FarFariaApplication app;

  public RunOnceManager(FarFariaApplication app) {
    this.app = app;
    this.prefs = SessionManager.openSessionPrefs(app);
  }

  /**
   * Marks the key as done and returns true if it was not marked before.
   *
   * @param returnTrueFirstSessionOnly if the current call returns true, to only return true during
   *                                   the first session.
   */
  private boolean tryMarkOnce(String key, boolean returnTrueFirstSessionOnly) {
    // The contains-then-write below is not atomic, so callers are confined to the main thread
    // unless allowNonMainThread is set.
    if (Looper.myLooper() != Looper.getMainLooper() && !allowNonMainThread) {
      throw new RuntimeException("runOnce should only be called on the main thread.");
    }

    if (returnTrueFirstSessionOnly) {
      int sessionCount = app.getApiClient().getSessionCount();
      if (sessionCount < 0) {
        throw new RuntimeException("sessionCount is 0 in returnTrueOnce");
      } else if (sessionCount > 1) {
        return false;
      }
    }

    // The stored key is "RO." followed by a hash of the caller's key.
    key = keyFor(key);

    if (!prefs.contains(key)) {
      // apply writes to disk asynchronously, but the in-memory prefs hold the key at once, so a
      // repeat call in this process returns false.
      prefs.edit().putBoolean(key, true).apply();
      return true;
    }

    return false;
  }

  public void runOnceThisSession(String key, Runnable r) {
    if (tryMarkOnce(key, true)) {
      r.run();
    }
  }

  public static boolean allowNonMainThread = false;

  private static String keyFor(String key) {
    return "RO." + Hashing.hash(key);
  }

  /**
   * @return true if this is the first time call with that key, and will certainly return false at
   * the next session, but will return false if this has already been requested in an older session.
   */
  public boolean markFirstRun(String key) {
    return tryMarkOnce(key, false);
  }

  /**
   * r runs only on the first call ever made with this key, across all sessions.
   */
  public void runOnce(String key, Runnable r) {
    if (markFirstRun(key)) {
      r.run();
    }
  }
}
