package com.dorlero.farfaria.loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A DeferredLoader wrapper around a Request. Keeps track of
 * the result using callbacks. Does not do any caching.
 */
public abstract class RequestLoader<T> extends DeferredLoader<T>
    implements Response.Listener<T>, Response.ErrorListener {

  @Override
  protected void submitRequest(String token) {
    getApp().getSettings().getRequestQueue().add(createRequest(token));
  }

  protected abstract Request<?> createRequest(String token);

  /**
   * Both callbacks only forward to the Loader notifiers, which drop all listeners after
   * delivering.
   */
  @Override
  public void onErrorResponse(VolleyError error) {
    notifyError(error);
  }

  @Override
  public void onResponse(T response) {
    notifySuccess(response);
  }
}
