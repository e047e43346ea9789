/*
 * A callback that receives the credentials entered on a LoginContentView, together with the view
 * itself.
 */
package com.dorlero.farfaria.views.modal;

import com.dorlero.farfaria.analytics.AuthenticationManager;

public interface LoginListener {
  void onLoginEntered(LoginContentView view, AuthenticationManager.Credentials credentials);
}
