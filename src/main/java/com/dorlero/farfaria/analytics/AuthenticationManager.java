/*
 * Tracks one sign-in session with the server and tells registered listeners how it ended. start()
 * clears state, then signs in with the credentials stored in the session preferences or, when none
 * are stored, sends a sign-up request keyed on the database id; login() sends the sign-in
 * directly. Each response goes through checkSubscription and then onLoginSucceeded or
 * onLoginFailed, which update the shared fields started, authenticating, userId, token and
 * lastFailure and notify listeners. The user id and token getters throw until a sign-in has
 * finished without a recorded failure, and runWhenAuthenticated holds work back until the next
 * success.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.model.User;
import com.dorlero.farfaria.request.SignInRequest;
import com.dorlero.farfaria.request.SignUpRequest;
import com.dorlero.farfaria.support.BuildFlags;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationManager {
  private final FarFariaApplication app;

  private boolean started = false;
  private boolean authenticating;
  private String userId;
  private String token;
  private AuthenticationFailure lastFailure;

  /**
   * Errors reported to listeners and carried by AuthenticationException; getMessage gives string
   * resources for the credential, server and unknown cases and fixed English text for the rest.
   */
  public enum AuthenticationError {
    NOT_STARTED, STILL_AUTHENTICATING, SERVER_NOT_REACHABLE, SERVER_DECLINED, UNKNOWN_AUTHENTICATION_FAILURE, EMAIL_OR_PASSWORD_INCORRECT, USER_NOT_SUBSCRIBED_ON_SERVER;

    public String getMessage(Context context) {
      switch (this) {
        case EMAIL_OR_PASSWORD_INCORRECT:
          return context.getString(R.string.authentication_failure_message_incorrect_email_or_password);
        case SERVER_DECLINED:
          return context.getString(R.string.authentication_failure_message_server_denied_access);
        case SERVER_NOT_REACHABLE:
          return context.getString(R.string.authentication_failure_message_server_unreachable);
        case STILL_AUTHENTICATING:
          return "Authentication is not complete.";
        case NOT_STARTED:
          return "Authentication hasn't begun yet.";
        case USER_NOT_SUBSCRIBED_ON_SERVER:
          return "You need a subscription to log in. Please purchase a subscription at subscriptions.example.";
        default:
          // Fall through
      }
      // UNKNOWN_AUTHENTICATION_FAILURE and any constant without its own case reach this resource
      // string.
      return context.getString(R.string.authentication_failure_message_unknown_error);
    }
  }

  /**
   * Listeners are called in the order they were added; pendingActions holds work from
   * runWhenAuthenticated until the next successful sign-in.
   */
  private List<AuthenticationListener> listeners = new ArrayList<AuthenticationListener>();
  private List<Runnable> pendingActions = new ArrayList<Runnable>();

  public interface AuthenticationListener {
    public void onAuthenticated();
    public void onAuthenticationFailed(AuthenticationError error);
    public void onReset();
  }

  /**
   * Base type for why a sign-in failed; toError turns it into an AuthenticationError.
   * ExceptionFailure wraps the request error and SubscriptionFailure marks a subscription that has
   * expired.
   */
  public class AuthenticationFailure {}

  public class ExceptionFailure extends AuthenticationFailure {
    private final VolleyError exception;

    public ExceptionFailure(VolleyError exception) {
      this.exception = exception;
    }

    public VolleyError getException() {
      return exception;
    }
  }

  public class SubscriptionFailure extends AuthenticationFailure {}

  public AuthenticationManager(FarFariaApplication app) {
    this.app = app;
  }

  /**
   * A null failure, or any subclass other than the two checked here, falls through to
   * UNKNOWN_AUTHENTICATION_FAILURE.
   */
  public static AuthenticationError toError(AuthenticationFailure failure) {
    if (failure instanceof ExceptionFailure) {
      VolleyError exception = ((ExceptionFailure) failure).getException();

      if (exception instanceof NetworkError) {
        Throwable cause = exception.getCause();
        if (cause != null) {
          String msg = cause.getMessage();
          // A NetworkError whose cause has exactly this message is taken as rejected credentials;
          // every other NetworkError, including one with no cause, maps to SERVER_NOT_REACHABLE.
          if (msg != null && msg.equals("No authentication challenges found")) {
            return AuthenticationError.EMAIL_OR_PASSWORD_INCORRECT;
          }
        }
        return AuthenticationError.SERVER_NOT_REACHABLE;
      } else if (exception instanceof ServerError) {
        return AuthenticationError.SERVER_DECLINED;
      } else if (exception instanceof AuthFailureError) {
        return AuthenticationError.EMAIL_OR_PASSWORD_INCORRECT;
      } else {
        return AuthenticationError.UNKNOWN_AUTHENTICATION_FAILURE;
      }
    } else if (failure instanceof SubscriptionFailure) {
      return AuthenticationError.USER_NOT_SUBSCRIBED_ON_SERVER;
    } else {
      return AuthenticationError.UNKNOWN_AUTHENTICATION_FAILURE;
    }
  }

  /**
   * Ignores the authenticating flag: login() does not clear userId, so a user stays authenticated
   * while a repeat sign-in is still in flight.
   */
  public boolean isAuthenticated() {
    return started && userId != null;
  }

  /**
   * True once a request has finished, whether it succeeded or failed.
   */
  public boolean isReady() {
    return started && !authenticating;
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Clears the user id, token and last failure, marks the manager as not started and calls onReset
   * on every listener; authenticating and the queued actions are left as they were.
   */
  public void stop() {
    reset(false);
  }

  /**
   * Throws AuthenticationException unless checkAuthenticated passes, so callers must wait for a
   * finished, successful sign-in.
   */
  public String getUserId() {
    checkAuthenticated();
    return userId;
  }

  public String getToken() {
    checkAuthenticated();
    return token;
  }

  /**
   * Missing keys read as empty strings, so null is returned unless both the stored username and
   * password are non-empty.
   */
  public Credentials loadCredentials() {
    SharedPreferences prefs = SessionManager.openSessionPrefs(app);
    final String username = prefs.getString("MM", "");
    final String password = prefs.getString("rR", "");

    if (username.length() > 0 && password.length() > 0) {
      return new Credentials(username, password);
    }

    return null;
  }

  public void start() {
    // stop() runs first so listeners see onReset and the old user id is gone; both flags are set
    // before any request so checkAuthenticated throws STILL_AUTHENTICATING until a callback
    // arrives.
    stop();
    started = true;
    authenticating = true;
    Credentials credentials = loadCredentials();
    if (credentials != null) {
      login(credentials);
    } else {
      // Without stored credentials the device signs up with its database id and the isPaid flag;
      // unlike login(), this path does not save credentials on success.
      SignUpRequest request = new SignUpRequest(
          app.getDatabase().getId(),
          app.getCrashReporter().isPaid(),
          new Response.Listener<User>() {
            public void onResponse(User user) {
              AuthenticationFailure failure = checkSubscription(user);
              if (failure == null) {
                onLoginSucceeded(user);
              } else {
                onLoginFailed(failure);
              }
            }
          },
          new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
              // Recording the failure here lets checkAuthenticated and notifyCurrentState report
              // it later; onLoginFailed itself does not set lastFailure.
              lastFailure = new ExceptionFailure(error);
              AuthenticationManager.this.onError(error);
            }
          });
      app.getSettings().getRequestQueue().add(request);
    }
  }

  /**
   * The checks run in a fixed order and the first one that applies picks the exception. Example:
   * after start() whose sign-up request errored, started is true and authenticating false, so the
   * recorded failure is thrown.
   */
  private void checkAuthenticated() {
    if (!started) {
      throw new AuthenticationException(AuthenticationError.NOT_STARTED);
    }
    if (authenticating) {
      throw new AuthenticationException(AuthenticationError.STILL_AUTHENTICATING);
    }
    if (lastFailure != null) {
      throw new AuthenticationException(lastFailure);
    }
    if (userId == null) {
      throw new AuthenticationException(AuthenticationError.UNKNOWN_AUTHENTICATION_FAILURE);
    }
  }

  public void clearCredentials() {
    SharedPreferences.Editor editor = SessionManager.openSessionPrefs(app).edit();
    editor.remove("MM");
    editor.remove("rR");
    editor.remove("Sx");
    // apply() writes in the background; the in-memory preferences change at once, so a following
    // loadCredentials call already returns null.
    editor.apply();
  }

  /**
   * Queued actions run only in onLoginSucceeded; a failure or reset leaves them waiting for a
   * later success.
   */
  public void runWhenAuthenticated(Runnable action) {
    if (isAuthenticated()) {
      action.run();
    } else {
      pendingActions.add(action);
    }
  }

  public static class Credentials {
    public final String username;
    public final String password;

    public Credentials(String username, String password) {
      this.username = username;
      this.password = password;
    }
  }

  public void onLoginSucceeded(User user) {
    c.b.a.a.a("[ ->  ONLINE ] Authentication succeeded.");
    // Fields are set before pending actions and listeners run, so they see isAuthenticated true
    // and can read the token.
    token = user.getAuthenticationToken();
    userId = user.getId();
    authenticating = false;
    lastFailure = null;
    app.getApiClient().setFirstSessionTime(user.getCreatedDate());
    app.getCrashReporter().setWebExpiry(user.getSubscriptionExpirationDate());
    app.getCrashReporter().refreshSubscriptionState();
    AnalyticsTracker.instance.identifyUser(user);
    app.getTimer().sendNext();
    // Pending actions run before listeners are told, then the queue is emptied so each runs once.
    for (Runnable pendingAction : pendingActions) {
      pendingAction.run();
    }
    pendingActions.clear();
    // With a null failure, notifyListener reports onAuthenticated because authenticating is now
    // false and userId is set.
    notifyListeners(null);
  }

  /**
   * Called only from the sign-in path after the subscription check passes, so rejected credentials
   * are never stored; the expiration is kept as epoch milliseconds.
   */
  private void saveCredentials(Credentials credentials, DateTime expiration) {
    SharedPreferences.Editor editor = SessionManager.openSessionPrefs(app).edit();
    editor.putString("MM", credentials.username);
    editor.putString("rR", credentials.password);
    editor.putLong("Sx", expiration.getMillis());
    editor.apply();
    app.getCrashReporter().refreshSubscriptionState();
  }

  /**
   * The argument becomes the new started value; authenticating is not changed.
   */
  public void reset(boolean started) {
    c.b.a.a.a("[ -> OFFLINE ] Authentication reset.");
    lastFailure = null;
    token = null;
    userId = null;
    this.started = started;
    for (AuthenticationListener listener : listeners) {
      listener.onReset();
    }
  }

  /**
   * Ends the in-flight attempt and maps the failure to an error for the cleanup below and for
   * every listener.
   */
  public void onLoginFailed(AuthenticationFailure failure) {
    c.b.a.a.a("[ -> ....... ] Authentication error: " + failure);
    Log.e("AuthenticationManager", "Error while authenticating: " + failure);
    this.authenticating = false;
    final AuthenticationError error = toError(failure);

    // If the error would indicate that the credentials we have
    // stored are no longer valid, drop the stored expiration.
    if (error == AuthenticationError.USER_NOT_SUBSCRIBED_ON_SERVER
        || error == AuthenticationError.EMAIL_OR_PASSWORD_INCORRECT) {
      SharedPreferences.Editor editor = SessionManager.openSessionPrefs(app).edit();
      editor.remove("Sx");
      editor.apply();
    }

    notifyListeners(failure);
  }

  public void login(final Credentials credentials) {
    // Unlike start(), nothing is reset first, so listeners get no onReset and the previous user id
    // and token stay until the response arrives.
    started = true;
    authenticating = true;

    SignInRequest request = new SignInRequest(credentials.username, credentials.password, app.getDatabase().getId(), app.getCrashReporter()
        .isPaid(), new Response.Listener<User>() {
      public void onResponse(User user) {
        AuthenticationFailure failure = checkSubscription(user);
        if (failure == null) {
          saveCredentials(credentials, user.getSubscriptionExpirationDate());
          onLoginSucceeded(user);
        } else {
          onLoginFailed(failure);
        }
      }
    }, new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        AuthenticationManager.this.onError(error);
      }
    });

    app.getSettings().getRequestQueue().add(request);

  }

  /**
   * Wraps a request error for onLoginFailed; for example a ServerError reaches listeners as
   * SERVER_DECLINED.
   */
  public void onError(VolleyError error) {
    onLoginFailed(new ExceptionFailure(error));
  }

  public void notifyListeners(AuthenticationFailure failure) {
    for (AuthenticationListener l : listeners) {
      notifyListener(l, failure);
    }
  }

  /**
   * A non-null failure always wins; otherwise the current fields decide: STILL_AUTHENTICATING
   * while a request is in flight, UNKNOWN_AUTHENTICATION_FAILURE when no user id is set, as after
   * a reset, and onAuthenticated only when both checks pass.
   */
  public void notifyListener(AuthenticationListener l, AuthenticationFailure failure) {
    if (failure != null) {
      l.onAuthenticationFailed(toError(failure));
    } else if (authenticating) {
      l.onAuthenticationFailed(AuthenticationError.STILL_AUTHENTICATING);
    } else if (userId == null) {
      l.onAuthenticationFailed(AuthenticationError.UNKNOWN_AUTHENTICATION_FAILURE);
    } else {
      l.onAuthenticated();
    }
  }

  public void addListener(AuthenticationListener l) {
    listeners.add(l);
  }

  /**
   * Reports the current state to one listener, treating lastFailure as the failure.
   */
  public void notifyCurrentState(AuthenticationListener e) {
    notifyListener(e, lastFailure);
  }

  public void removeListener(AuthenticationListener listener) {
    listeners.remove(listener);

  }

  /**
   * The message is the enum constant name, or the failure's toString when built from a recorded
   * failure.
   */
  public class AuthenticationException extends RuntimeException {
    public AuthenticationException(AuthenticationError err) {
      super(err.toString());
    }

    public AuthenticationException(AuthenticationFailure err) {
      super(err.toString());
    }
  }

  /**
   * Returns null to accept the user. When the ads build flag is on every user is accepted;
   * otherwise an expiration date already in the past, such as one a day ago, yields a
   * SubscriptionFailure.
   */
  public AuthenticationFailure checkSubscription(User user) {
    if (BuildFlags.adsEnabled()) {
      // No matter what, subscription is always allowed.
      return null;
    }
    DateTime expirationDate = user.getSubscriptionExpirationDate();
    if (expirationDate.isBeforeNow()) {
      return new SubscriptionFailure();
    }
    return null;
  }
}
