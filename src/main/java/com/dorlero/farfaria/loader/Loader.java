/*
 * Base of a one-shot asynchronous load whose state is derived from its key, result and error.
 * setUp must be called once; it stores the key and starts load, which a subclass implements and
 * which ends in notifySuccess or notifyError. Listeners added while loading are told once and then
 * dropped. Later listeners get the stored outcome at once, or restart the load if isExpired says
 * it is stale.
 */
package com.dorlero.farfaria.loader;

import android.util.Log;

import com.dorlero.farfaria.FarFariaApplication;

import java.util.HashSet;
import java.util.Set;

public abstract class Loader<T> {
  private static final String TAG = "d";

  public enum LoaderState {
    NOT_STARTED,
    LOADING,
    SUCCESS,
    FAILED,
    EXPIRED
  }

  private FarFariaApplication app;
  private CacheKey params;

  private T result;
  private Exception error;
  protected org.joda.time.DateTime loadStartTime;

  private Set<LoadListener<Loader<T>, T>> listeners = new HashSet<LoadListener<Loader<T>, T>>();

  /**
   * Clearing result and error first makes getState report LOADING while load runs; load may notify
   * synchronously before this returns.
   */
  private void startLoading() {
    if (params == null) {
      throw new RuntimeException(this + " called start() before setUp().");
    }
    loadStartTime = new org.joda.time.DateTime();
    result = null;
    error = null;
    load();
  }

  protected final void notifyError(Exception error) {
    Log.d(TAG, getClass().getSimpleName() + " onError: " + error);
    this.error = error;
    for (LoadListener<Loader<T>, T> listener : listeners) {
      listener.onError(this, this.error);
    }
    // Each listener hears about one outcome; clearing leaves the set empty for the next load.
    listeners.clear();
  }

  protected final void notifySuccess(T result) {
    this.result = result;
    for (LoadListener<Loader<T>, T> listener : listeners) {
      listener.onSuccess(this, this.result);
    }
    listeners.clear();
  }

  public CacheKey getParams() {
    return params;
  }

  public T getResult() {
    return result;
  }

  public LoaderState getState() {
    if (params == null && result == null && error == null) return LoaderState.NOT_STARTED;
    if (params != null && result == null && error == null) return LoaderState.LOADING;
    // EXPIRED is tested before SUCCESS and FAILED, so with the base isExpired a failed load always
    // reports EXPIRED and a new listener restarts it.
    if (params != null && isExpired() && (result != null || error != null)) return LoaderState.EXPIRED;
    if (params != null && result != null && error == null) return LoaderState.SUCCESS;
    if (params != null && result == null && error != null) return LoaderState.FAILED;
    throw new RuntimeException(this + " is in an inconsistent state. " +
        "mParams: " + params + " mResult: " + result + " mError: " + error + " expired: " + isExpired());
  }

  protected boolean isExpired() {
    // Successful results expire by the age of the load, failures always do.
    if (result != null) {
      // A result loaded at 10:00 counts as stale after 16:00.
      return loadStartTime != null && loadStartTime.isBefore(new org.joda.time.DateTime().minusHours(6));
    } else {
      return error != null;
    }
  }

  public final void removeListener(LoadListener<Loader<T>, T> listener) {
    listeners.remove(listener);
  }

  public final void addListener(LoadListener<Loader<T>, T> listener) {
    Log.d(TAG, getClass().getSimpleName() + " listener added in state " + getState());
    switch (getState()) {
      case NOT_STARTED:
        throw new RuntimeException("Tried to add listener before operation started. Have you called setUp()?");
      case FAILED:
        listener.onError(this, error);
        break;
      case EXPIRED:
        // The listener is added before restarting so that an outcome delivered synchronously by
        // load still reaches it.
        listeners.add(listener);
        startLoading();
        break;
      case LOADING:
        listeners.add(listener);
        break;
      case SUCCESS:
        listener.onSuccess(this, result);
        break;
    }
  }

  protected FarFariaApplication getApp() {
    return app;
  }

  public void setUp(FarFariaApplication app, CacheKey params) {
    if (getState() != LoaderState.NOT_STARTED) {
      throw new RuntimeException(this + " setUp called when in state " + getState());
    }
    this.app = app;
    this.params = params;
    startLoading();
  }

  protected abstract void load();
}
