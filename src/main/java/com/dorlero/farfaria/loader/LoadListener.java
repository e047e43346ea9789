package com.dorlero.farfaria.loader;

/**
 * An interface for objects that want to listen on the result of an Operation.
 */
public interface LoadListener<O extends Loader, R>  {
  /**
   * Called at most once per registration, because the loader forgets listeners after notifying
   * them.
   */
  void onError(O operation, Exception error);
  void onSuccess(O operation, R result);
}
