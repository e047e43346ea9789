/*
 * Builds a two-page parental gate: a birthdate entry page followed by an error page. A listener on
 * the birthdate page receives the age result. If allowed, it runs the caller's action and
 * dismisses the dialog. Otherwise it advances to the error page and rewrites that page's message
 * to match the result. The class itself is never meant to be instantiated; its protected
 * constructor passes a null context, and only the static helpers are used.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Activity;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

/**
 * Various functions for showing and managing a parental gate on top of activities.
 */
public abstract class ParentalGateDialog extends ModalDialog {

  public static ModalDialog createParentalGate(final Activity activity,
                                               final Runnable allowedAction) {
    final ParentalContentView birthdateContentView = ParentalContentView.create(activity);
    final ModalContentView ageErrorContentView = createNotAllowedContent(activity);
    ModalDialog.Builder builder = new ModalDialog.Builder(activity);
    builder.setCancelable(true);
    builder.addContentView(birthdateContentView);
    builder.addContentView(ageErrorContentView);
    // build() already shows the dialog; the listener is attached right after so it can refer to
    // the shown dialog.
    final ModalDialog dialog = builder.build();
    birthdateContentView.setListener(new ParentalListener() {
      @Override
      public void onResult(ParentalContentView view, ParentalContentView.AgeResult result) {
        if (result == ParentalContentView.AgeResult.ALLOWED) {
          allowedAction.run();
          dialog.dismiss();
        } else {
          // Moves from the birthdate page (index 0) to the error page (index 1).
          dialog.advance();
          showAgeError(ageErrorContentView, result);
        }
      }
    });
    return dialog;
  }

  /**
   * Builds the error page. From a HomeActivity its button dismisses and calls onExploreTouched;
   * from any other activity it is a plain Close button that only dismisses.
   */
  public static ModalContentView createNotAllowedContent(final Activity context) {
    ModalContentView.ContentBuilder ageErrorContentBuilder = new ModalContentView.ContentBuilder();
    ageErrorContentBuilder.setImageResId(R.drawable.pop_up_image_error);
    ageErrorContentBuilder.setTitle("Uh-oh!");
    ageErrorContentBuilder.setMessage(
      "You are not allowed to access this feature. Please ask a parent or guardian for help."
    );
    if (context instanceof HomeActivity) {
      final HomeActivity homeActivity = (HomeActivity) context;
      ageErrorContentBuilder.addButton("Explore StoryNook", ModalButton.ButtonStyle.EXPLORE,
        ModalButton.ButtonAction.DISMISS, new Runnable() {
        @Override
        public void run() {
          homeActivity.onExploreTouched(null);
        }
      });
    } else {
      ageErrorContentBuilder.addButton("Close", ModalButton.ButtonStyle.NORMAL,
        ModalButton.ButtonAction.DISMISS);
    }
    return ageErrorContentBuilder.build(context);
  }

  public static void showAgeError(ModalContentView ageErrorContentView,
                                  ParentalContentView.AgeResult result) {
    // Results other than TOO_OLD and TOO_YOUNG keep the generic message set in
    // createNotAllowedContent.
    if (result == ParentalContentView.AgeResult.TOO_OLD) {
      ageErrorContentView.setMessage(
        "You must be under 110 years old to use this feature. Please ask a parent or guardian " +
        "for help."
      );
    } else if (result == ParentalContentView.AgeResult.TOO_YOUNG) {
      ageErrorContentView.setMessage(
        "You must be at least 14 years old to use this feature. Please ask a parent or guardian " +
        "for help."
      );
    }
  }

  protected ParentalGateDialog() {
    super(null);
  }

}
