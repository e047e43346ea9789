/*
 * Decides whether to offer the email-collection modal, and sends the entered address to the
 * server. getBlockReason checks four things in order: a stored email under "xP", a paid user,
 * saved login credentials and the "fE" flag. shouldShow is true only when none of them blocks. The
 * constructor sets "fE" through runOnce, and a successful submitEmail clears it and stores the
 * returned address, so the modal stays blocked after that.
 */
package com.dorlero.farfaria.support;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.request.NewsletterRequest;
import com.dorlero.farfaria.data.json.model.EmailRequest;
import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.views.modal.ModalPresenter;

public class AuthGate {
	private FarFariaApplication app;
	private SharedPreferences prefs;

	public AuthGate(FarFariaApplication app) {
		this.app = app;
		prefs = SessionManager.openSessionPrefs(app);

		// Turns collection on ("fE" true) unless this is a beta or free-trial build; the write
		// goes through runOnce under this key.
		app.getServiceManager().runOnce("20B991BB-030E-42C7-B4BB-B98D39A18105", new Runnable() {
			@Override
			public void run() {
				boolean wantsCollect = !BuildFlags.betaBuild && !BuildFlags.freeTrialBuild;

				prefs.edit().putBoolean("fE", wantsCollect).apply();
			}
		});
	}

	public boolean shouldShow() {
		return (getBlockReason() == null);
	}

	public void show(Activity activity, Runnable onComplete) {
		ModalPresenter.show(activity, this, onComplete);
	}

	public void submitEmail(String email, final Runnable onSuccess, com.android.volley.Response.ErrorListener errorCallback) {
		NewsletterRequest request = new NewsletterRequest(
			app.getAccountManager().getUserId(),
			app.getDatabase().getId(),
			email,
			app.getAccountManager().getToken(),

			// On success:
			new com.android.volley.Response.Listener<EmailRequest>() {
				@Override
				public void onResponse(EmailRequest response) {
					// Runs in Volley's success callback. Clearing "fE" and storing the email make
					// getBlockReason return "Collected" from then on. Failures go straight to
					// errorCallback and leave prefs unchanged.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("fE", false);
					editor.putString("xP", response.getEmail());
					editor.apply();

					onSuccess.run();
				}
			},

			// On failure:
			errorCallback
		);

		// The request runs asynchronously on the app's Volley queue, so this method returns before
		// either callback fires.
		app.getSettings().getRequestQueue().add(request);
	}

	public String getBlockReason() {
		// Don't spam if we've already got it.
		String stashedEmail = prefs.getString("xP", "");
		if (stashedEmail.length() > 0)
			return "Collected";

		// Don't spam subscribers.
		if (app.getCrashReporter().isPaid())
			return "User is subscribed";

		// And don't spam logged-in users.
		if (app.getAccountManager().loadCredentials() != null)
			return "User is logged in";

		// Collection not enabled
		if (!prefs.getBoolean("fE", false))
			return "Collection skipped";

		return null;
	}
}
