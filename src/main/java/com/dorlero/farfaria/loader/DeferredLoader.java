package com.dorlero.farfaria.loader;

/**
 * A Loader that submits its request only once the account manager hands over a token.
 */
public abstract class DeferredLoader<T> extends Loader<T> {

  /**
   * Unless the result can be delivered locally, wait for the account manager,
   * then submit the request with its token.
   */
  @Override
  protected final void load() {
    // Returning here means the account manager is never consulted and no request is submitted.
    if (loadWithoutRequest()) return;

    getApp().getAccountManager().runWhenAuthenticated(new Runnable() {
      @Override
      public void run() {
        // The token is read only once the manager is ready, not when load() starts.
        submitRequest(getApp().getAccountManager().getToken());
      }
    });
  }

  /**
   * Do anything that might avoid calling submitRequest().
   * Returns true if the result was delivered without a request.
   */
  protected boolean loadWithoutRequest() {
    return false;
  }
  
  protected abstract void submitRequest(String token);
}
