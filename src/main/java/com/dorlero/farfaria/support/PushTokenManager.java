/*
 * Obtains a push registration token and, once the account manager reports a signed-in user, sends
 * it to the server with a Volley request. The token is fetched immediately, while the upload waits
 * inside the Runnable handed to runWhenAuthenticated.
 */
package com.dorlero.farfaria.support;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.data.json.model.User;
import com.dorlero.farfaria.request.UpdatePushTokenRequest;

/**
 * Registers this install for push messages and sends its token to the server once signed in.
 */
public class PushTokenManager {
	private final FarFariaApplication app;

	public PushTokenManager(Context context) {
		// The cast requires that the given context belongs to this app's FarFariaApplication; any
		// other application class throws a ClassCastException here.
		this.app = (FarFariaApplication) context.getApplicationContext();
	}

	public void register() {
		final String pushToken = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(app).register();
		final AuthenticationManager accounts = app.getAccountManager();
		accounts.runWhenAuthenticated(new Runnable() {
			@Override
			public void run() {
				// The auth token is read inside the Runnable, at the moment authentication is
				// available, rather than when register() was called.
				UpdatePushTokenRequest request = new UpdatePushTokenRequest(accounts.getToken(), pushToken,
						new Response.Listener<User>() {
							@Override
							public void onResponse(User user) {
								Log.d("PushTokenManager", "Push token sent.");
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A failed upload is only logged; nothing retries it.
								Log.w("PushTokenManager", "Failed to send the push token.", error);
							}
						});
				app.getSettings().getRequestQueue().add(request);
			}
		});
	}
}
