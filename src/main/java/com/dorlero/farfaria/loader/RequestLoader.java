package com.dorlero.farfaria.loader;

import c.a.b.l;
import c.a.b.n;
import c.a.b.s;

/**
 * A DeferredLoader wrapper around a Request. Keeps track of
 * the result using callbacks. Does not do any caching.
 */
public abstract class RequestLoader<T> extends DeferredLoader<T>
    implements n.b_2<T>, n.a_2 {

  @Override
  protected void submitRequest(String token) {
    getApp().getSettings().getRequestQueue().a(createRequest(token));
  }

  protected abstract l createRequest(String token);

  /**
   * Both callbacks only forward to the Loader notifiers, which drop all listeners after
   * delivering.
   */
  @Override
  public void a(s error) {
    notifyError(error);
  }

  @Override
  public void a(T response) {
    notifySuccess(response);
  }
}
