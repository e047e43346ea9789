/*
 * Shows a four-page rating dialog through runOnce, and keeps a reminder due time in session prefs
 * under "gi". The intro's three buttons move on with ADVANCE actions. The thanks page can open the
 * store listing or schedule the reminder through remindLater. isReminderDue reads that time and
 * clearReminder removes it.
 */
package com.dorlero.farfaria.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.views.modal.ModalButton.ButtonAction;
import com.dorlero.farfaria.views.modal.ModalButton.ButtonStyle;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;

public class RatingPrompt {

	public static void register(final BaseFarFariaActivity activity) {
		// Hands show to runOnce under this key instead of calling it directly.
		activity.getFarFariaApp().getServiceManager().runOnce(
				"B3BB2BE2-2BF1-4FA2-B66B-A79BF99D9124",
				new Runnable() {
					@Override
					public void run() {
						show(activity);
					}
				}
		);
	}

	public static void clearReminder(Context context) {
		SharedPreferences prefs = SessionManager.openSessionPrefs(context);
		// Removing the key makes isReminderDue read the default 0 and return false.
		prefs.edit().remove("gi").apply();
	}

	public static boolean isReminderDue(Context context) {
		SharedPreferences prefs = SessionManager.openSessionPrefs(context);
		long dueDate = prefs.getLong("gi", 0);

		// 0 means no reminder is set. Otherwise the reminder is due once the stored millis lie in
		// the past, for example a time stored by remindLater six days ago.
		return (dueDate > 0) && (dueDate < (new org.joda.time.DateTime()).getMillis());
	}

	public static void show(final BaseFarFariaActivity activity) {
		ModalDialog.Builder dialog = new ModalDialog.Builder(activity);
		// Cancelable; a cancel runs the setOnCancel hook added at the end, which logs the close.
		dialog.setCancelable(true);

		ModalContentView.ContentBuilder ratingIntro = new ModalContentView.ContentBuilder();
		ratingIntro.setImageResId(R.drawable.pop_up_image_ratings_intro);
		ratingIntro.setTitle("Are you enjoying FarFaria?");
		// Each intro button only logs its choice here; moving on comes from its ADVANCE, ADVANCE_2
		// or ADVANCE_3 action.
		ratingIntro.addButton("Yes, I Love It!", ButtonStyle.EXPLORE, ButtonAction.ADVANCE, new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfLoveItTapped();
			}
		});
		ratingIntro.addButton("It's OK", ButtonStyle.NORMAL, ButtonAction.ADVANCE_2, new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfOkayTapped();
			}
		});
		ratingIntro.addButton("No\ufe0e", ButtonStyle.NORMAL, ButtonAction.ADVANCE_3, new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfNoTapped();
			}
		});
		dialog.addContentBuilder(ratingIntro);

		ModalContentView.ContentBuilder ratingThanks = new ModalContentView.ContentBuilder();
		ratingThanks.setImageResId(R.drawable.pop_up_image_ratings_happy);
		ratingThanks.setTitle("We feel so loved!");
		ratingThanks.setMessage("Thank you for choosing FarFaria. Help us get families like yours reading more by rating FarFaria 5 stars. It takes a moment, but a little love goes a long way.");
		ratingThanks.addButton("Rate FarFaria", ButtonStyle.EXPLORE, R.drawable.button_icon_rate_dyn, ButtonAction.DISMISS, new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfRateTapped();

				Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

				// The store intent starts only when some activity resolves it. On a device without
				// a store app the button just dismisses the dialog instead of throwing
				// ActivityNotFoundException.
				if (activity.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
					activity.startActivity(goToMarket);
				}
			}
		});
		ratingThanks.addButton("Remind Me in a Week", ButtonStyle.LINK, ButtonAction.DISMISS, new Runnable() {
			@Override
			public void run() {
				remindLater(activity);
			}
		});
		dialog.addContentBuilder(ratingThanks);

		ModalContentView.ContentBuilder ratingHelp = new ModalContentView.ContentBuilder();
		ratingHelp.setImageResId(R.drawable.pop_up_image_ratings_confused);
		ratingHelp.setTitle("We're here to help.");
		ratingHelp.setMessage("Let us know how we can help you make the most of FarFaria.");
		ratingHelp.addButton("Contact Us", ButtonStyle.NORMAL, R.drawable.button_icon_feedback_dyn, ButtonAction.DISMISS, new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfContactUsTapped();
				// The help and feedback pages send the same feedback email subject.
				activity.getFarFariaApp().getEmailHelper().sendFeedbackEmail(activity, activity.getString(R.string.feedback_email_subject));
			}
		});
		dialog.addContentBuilder(ratingHelp);

		ModalContentView.ContentBuilder ratingFeedback = new ModalContentView.ContentBuilder();
		ratingFeedback.setImageResId(R.drawable.pop_up_image_ratings_unhappy);
		ratingFeedback.setTitle("Help make FarFaria better.");
		ratingFeedback.setMessage("We value customer feedback. Please tell us how we can make FarFaria better for your family.");
		ratingFeedback.addButton("Contact Us", ButtonStyle.NORMAL, R.drawable.button_icon_feedback_dyn, ButtonAction.DISMISS, new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfContactUsTapped();
				activity.getFarFariaApp().getEmailHelper().sendFeedbackEmail(activity, activity.getString(R.string.feedback_email_subject));
			}
		});
		dialog.addContentBuilder(ratingFeedback);

		dialog.setOnCancel(new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.instance.trackEfClosed();
			}
		});

		// Pages are added in the order intro, thanks, help, feedback before build is called.
		dialog.build();
	}

	private static void remindLater(Context context) {
		// Due five days from now in millis; isReminderDue turns true once that moment has passed.
		long dueDate = new org.joda.time.DateTime().plusDays(5).getMillis();

		SharedPreferences prefs = SessionManager.openSessionPrefs(context);
		prefs.edit().putLong("gi", dueDate).apply();
	}
}
