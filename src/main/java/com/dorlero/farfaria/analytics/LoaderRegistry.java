/*
 * Keeps one loader for each pair of loader class and cache key. getOrCreate creates and sets up a
 * loader the first time a pair is asked for and returns that same loader afterwards. dispatch
 * attaches a listener to it, and removeListenerFromAll detaches a listener from every loader held.
 */
package com.dorlero.farfaria.analytics;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.loader.CacheKey;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.Loader;

import java.util.HashSet;
import java.util.Set;

public class LoaderRegistry {
  /**
   * Lookup is a linear scan in getOrCreate that matches the exact class and equal params; hashing
   * is not used for lookup.
   */
  private final Set<Loader> instances = new HashSet<Loader>();
  private FarFariaApplication app;

  public LoaderRegistry(FarFariaApplication app) {
    this.app = app;
  }

  public Loader getOrCreate(Class<? extends Loader> loaderClass, CacheKey key) {
    // A null key becomes CacheKey.EMPTY, so null and EMPTY requests share one loader.
    if (key == null) {
      key = CacheKey.EMPTY;
    }
    Loader loader = null;
    for (Loader i : instances) {
      // Exact class match, so a loader of a subclass of loaderClass is never reused for it.
      if (i.getClass() == loaderClass && i.getParams().equals(key)) {
        loader = i;
        break;
      }
    }

    if (loader == null) {
      try {
        // Needs an accessible no-argument constructor. setUp runs before the add, so a setUp that
        // throws leaves nothing in the set.
        loader = loaderClass.newInstance();
        loader.setUp(app, key);
        instances.add(loader);
      } catch (InstantiationException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    return loader;
  }

  public void dispatch(Class<? extends Loader> loaderClass, CacheKey key, LoadListener<?, ?> listener) {
    Loader loader = getOrCreate(loaderClass, key);
    loader.addListener(listener);
  }

  public void removeListenerFromAll(LoadListener<?, ?> listener) {
    for (Loader i : instances) {
      i.removeListener(listener);
    }
  }
}
