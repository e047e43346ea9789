/*
 * Runs the sign-in screen. On start it chooses between an automatic login, a login with stored
 * credentials and a login form. It then reacts to AuthenticationManager callbacks by either
 * finishing with a result or showing a modal. Every modal goes into the single dialog field, and
 * each new one first dismisses the previous one. onPause removes the activity as the manager's
 * listener, and onResume asks a ready manager to report its current state to it. Finishing
 * normally goes through finishActivity, which counts down a shared latch and may delay finish() so
 * the screen stays up for a minimum time.
 */
package com.dorlero.farfaria;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.analytics.AuthenticationManager.AuthenticationError;
import com.dorlero.farfaria.analytics.AuthenticationManager.AuthenticationListener;
import com.dorlero.farfaria.analytics.AuthenticationManager.Credentials;
import com.dorlero.farfaria.data.internal.SubscriptionCatalog;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.FeedbackHelper;
import com.dorlero.farfaria.views.modal.LoginContentView;
import com.dorlero.farfaria.views.modal.LoginListener;
import com.dorlero.farfaria.views.modal.ModalButton;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ParentalGateDialog;

import org.joda.time.format.DateTimeFormat;

public class AuthenticationActivity extends BaseFarFariaActivity implements AuthenticationListener {
	private AuthenticationManager authManager;
	private ProgressBar progressBar;
	/**
	 * Reset on every onResume, so finishActivity measures time on screen from the latest resume,
	 * not from creation.
	 */
	private long startTimeNanos;
	/**
	 * Most recently built modal. It is replaced on each show and only dismissed, never cleared.
	 */
	private Dialog dialog;

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Shown from onAuthenticated when betaBuild is set and isPaid() is false. The dialog cannot be
	 * cancelled, so the user must choose one of its two buttons.
	 */
	private void showThankYouDialog() {
		dismissDialog();
		ModalDialog.Builder builder = new ModalDialog.Builder(this);
		builder.setCancelable(false);
		ModalContentView.ContentBuilder contentBuilder = new ModalContentView.ContentBuilder();
		contentBuilder.setImageResId(R.drawable.pop_up_image_parental_gate_thank_you);
		contentBuilder.setTitle("Thank You!");
		contentBuilder.setMessage("We hope you have enjoyed Storyland EDU for the 2014/2015 school year and that your school year wrapped-up nicely. This version of the Storyland EDU app has stopped providing access to Storyland stories as of June 30, 2015.\n\nIf you have any feedback on your experience with Storyland or questions about next school year, please email us at schoolfeedback@storyland.example.");
		contentBuilder.addButton("Email us", ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.NONE, new Runnable() {
			public void run() {
				// The feedback email is only opened after the parental gate passes.
				ParentalGateDialog.createParentalGate(AuthenticationActivity.this, new Runnable() {
					public void run() {
						FeedbackHelper helper = AuthenticationActivity.this.getFarFariaApp().getEmailHelper();
						Activity activity = AuthenticationActivity.this;
						helper.sendFeedbackEmail(activity, activity.getString(R.string.feedback_email_subject));
					}
				});
			}
		});
		contentBuilder.addButton(getText(R.string.button_exit), ModalButton.ButtonStyle.SUBSCRIBE, ModalButton.ButtonAction.NONE, new Runnable() {
			public void run() {
				AuthenticationActivity.this.dismissDialog();
				// RESULT_CANCELED (0), then finishActivity, so the minimum display time still
				// applies on this exit.
				AuthenticationActivity.this.setResult(0);
				AuthenticationActivity.this.finishActivity();
			}
		});
		builder.addContentBuilder(contentBuilder);
		this.dialog = builder.build();
	}

	/**
	 * Ends with result code 5599619, which is distinct from RESULT_OK (-1) and RESULT_CANCELED
	 * (0). The free-trial failure path and the offline-mode button use it.
	 */
	private void finishWithResult() {
		setResult(5599619);
		finishActivity();
	}

	/**
	 * Passing null makes attemptLogin call start() instead of login().
	 */
	private void startLogin() {
		attemptLogin(null);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		this.progressBar = (ProgressBar) findViewById(R.id.progress);
		this.authManager = getFarFariaApp().getAccountManager();
	}

	protected void onPause() {
		super.onPause();
		this.authManager.removeListener(this);
	}

	protected void onResume() {
		super.onResume();
		// Fades the root layout in over 1000 ms on every resume, not only the first.
		ObjectAnimator.ofFloat((ViewGroup) findViewById(R.id.layout), "alpha", new float[] { 0.0f, 1.0f }).setDuration(1000).start();
		this.startTimeNanos = System.nanoTime();
		// A manager that is not ready is not asked to report its state here.
		if (this.authManager.isReady()) {
			this.authManager.notifyCurrentState(this);
		}
	}

	protected void onStart() {
		super.onStart();
		// The start_new extra discards stored credentials and stops any running manager, so the
		// branches below always begin a fresh login.
		if (getIntent().getBooleanExtra("start_new", false)) {
			this.authManager.clearCredentials();
			this.authManager.stop();
		}
		// Without start_new, an already started manager is left running, and this activity relies
		// on onResume to learn its state.
		if (this.authManager.isStarted() && !getIntent().getBooleanExtra("start_new", false)) {
			return;
		}
		// Builds with ads enabled always log in automatically. Other builds log in if stored
		// credentials load, and otherwise show the login form with no error.
		if (BuildFlags.adsEnabled()) {
			startLogin();
		} else if (this.authManager.loadCredentials() != null) {
			startLogin();
		} else {
			showLoginDialog(null);
		}
	}

	public void finishActivity() {
		DateTimeFormat.forPattern("yyyyMMdd").print(getFarFariaApp().getInstallDate());
		SubscriptionCatalog.passLatch.countDown();
		// Nanoseconds since the last onResume, converted to seconds.
		float duration = ((float) (System.nanoTime() - this.startTimeNanos)) / 1.0E9f;
		// The value from BuildFlags.trialPrice() is used here as a minimum time on screen, in
		// seconds.
		float minDuration = BuildFlags.trialPrice();
		// A zero minimum, or a stay already longer than it, finishes immediately. For example, a
		// minimum of 4 s after 1.5 s leaves 2.5 s, so finish() is posted 2500 ms later.
		if (minDuration == 0.0f || duration > minDuration) {
			finish();
			return;
		}
		float left = minDuration - duration;
		View view = findViewById(R.id.layout);
		// Without the layout view there is nothing to post on, so the activity finishes at once.
		if (view != null) {
			view.postDelayed(new Runnable() {
				public void run() {
					AuthenticationActivity.this.finish();
				}
			}, (long) (1000.0f * left));
		} else {
			finish();
		}
	}

	/**
	 * Try again restarts through start(), and offline mode is offered only while isTutorialShown()
	 * is false. Exit finishes directly with RESULT_CANCELED, so it skips finishActivity's latch
	 * countdown and delay.
	 */
	private void showErrorDialog(AuthenticationError error) {
		dismissDialog();
		ModalContentView.ContentBuilder content = new ModalContentView.ContentBuilder();
		content.setImageResId(R.drawable.pop_up_image_error);
		content.setTitle(getText(R.string.authentication_failure_title));
		content.setMessage(error.getMessage(this));
		content.addButton(getText(R.string.button_try_again), ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.NONE, new Runnable() {
			public void run() {
				AuthenticationActivity.this.startLogin();
			}
		});
		if (!getFarFariaApp().getApiClient().isTutorialShown()) {
			content.addButton(getText(R.string.button_offline_mode), ModalButton.ButtonStyle.EXPLORE, ModalButton.ButtonAction.NONE, new Runnable() {
				public void run() {
					AuthenticationActivity.this.dismissDialog();
					AuthenticationActivity.this.finishWithResult();
				}
			});
		}
		content.addButton(getText(R.string.button_exit), ModalButton.ButtonStyle.SUBSCRIBE, ModalButton.ButtonAction.NONE, new Runnable() {
			public void run() {
				AuthenticationActivity.this.dismissDialog();
				AuthenticationActivity.this.setResult(0);
				AuthenticationActivity.this.finish();
			}
		});
		ModalDialog.Builder builder = new ModalDialog.Builder(this);
		builder.setCancelable(false);
		builder.addContentBuilder(content);
		this.dialog = builder.build();
	}

	/**
	 * Shows the credentials form and passes any error to LoginContentView to display. Entered
	 * credentials go to attemptLogin, which dismisses this form before logging in.
	 */
	private void showLoginDialog(AuthenticationError error) {
		dismissDialog();
		LoginContentView contentView = LoginContentView.create(this, error);
		ModalDialog.Builder builder = new ModalDialog.Builder(this);
		builder.setCancelable(false);
		builder.addContentView(contentView);
		this.dialog = builder.build();
		contentView.setListener(new LoginListener() {
			@Override
			public void onLoginEntered(LoginContentView view, Credentials c) {
				Log.d("TAG", "Login entered");
				AuthenticationActivity.this.attemptLogin(c);
			}
		});
	}

	/**
	 * For beta builds that are not paid, this wipes credentials, sets tutorialShown and shows the
	 * thank-you modal instead of finishing. Otherwise it clears tutorialShown, so a later error
	 * dialog offers offline mode again, and returns RESULT_OK (-1).
	 */
	@Override
	public void onAuthenticated() {
		if (BuildFlags.betaBuild && !getFarFariaApp().getCrashReporter().isPaid()) {
			this.authManager.clearCredentials();
			getFarFariaApp().getApiClient().setTutorialShown(true);
			showThankYouDialog();
			return;
		}
		getFarFariaApp().getApiClient().setTutorialShown(false);
		setResult(-1);
		finishActivity();
	}

	/**
	 * With ads enabled, wrong credentials are discarded and start() is called again, leaving the
	 * progress bar visible. Every other failure hides the bar (8 is GONE) first.
	 */
	@Override
	public void onAuthenticationFailed(AuthenticationError error) {
		if (error == AuthenticationError.EMAIL_OR_PASSWORD_INCORRECT && BuildFlags.adsEnabled()) {
			this.authManager.clearCredentials();
			startLogin();
			return;
		}
		this.progressBar.setVisibility(8);
		// The branches are checked in order. Free-trial builds always leave with 5599619. Ads
		// builds and server-side errors get the retry dialog. All remaining errors return to the
		// login form with the error shown.
		if (BuildFlags.freeTrialBuild) {
			finishWithResult();
		} else if (BuildFlags.adsEnabled() || error == AuthenticationError.SERVER_NOT_REACHABLE || error == AuthenticationError.SERVER_DECLINED) {
			showErrorDialog(error);
		} else {
			showLoginDialog(error);
		}
	}

	/**
	 * Dismisses any modal and shows the progress bar (0 is VISIBLE) before calling the manager.
	 * Only onAuthenticationFailed hides the bar again.
	 */
	private void attemptLogin(Credentials c) {
		dismissDialog();
		this.progressBar.setVisibility(0);
		if (c != null) {
			this.authManager.login(c);
		} else {
			this.authManager.start();
		}
	}
}
