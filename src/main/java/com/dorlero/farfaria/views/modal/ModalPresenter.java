/*
 * Builds and shows the e-mail capture modal. An EditText is added to a ModalContentView, the
 * builder fills in the title, the message and two buttons, and a ModalDialog then wraps the
 * content. Submit hands the trimmed address to gate.submitEmail. On success it records analytics,
 * dismisses the dialog and runs onComplete. On failure it only rewrites the modal's message. The
 * dialog is built after the Submit runnable, so that runnable reaches it through a one-element
 * array filled in at the end.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.request.NewsletterRequest;
import com.dorlero.farfaria.support.AuthGate;

/**
 * The e-mail capture modal shown before a story. The address goes to AuthGate.submitEmail; an
 * address the server refuses shows the server's message and the modal stays. onComplete runs
 * after a successful submit or a cancel.
 */
public class ModalPresenter {

  public static void show(Activity activity, final AuthGate gate, final Runnable onComplete) {
    final ModalContentView content = new ModalContentView(activity);
    final EditText emailField = new EditText(activity);
    emailField.setHint("E-mail address");
    emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    content.addFormView(emailField);
    // Anonymous runnables can only capture effectively final locals, so the dialog built below is
    // passed through this array. It stays null until the assignment at the end, which runs before
    // any button can be pressed.
    final ModalDialog[] dialog = new ModalDialog[1];

    new ModalContentView.ContentBuilder()
        .setTitle("Get free stories by e-mail")
        .setMessage("Grown-ups: enter your e-mail address for reading tips and news of new stories.")
        .addButton("Submit", ModalButton.ButtonStyle.EXPLORE, ModalButton.ButtonAction.NONE,
            new Runnable() {
              @Override
              public void run() {
                gate.submitEmail(emailField.getText().toString().trim(), new Runnable() {
                  @Override
                  public void run() {
                    AnalyticsTracker.instance.trackEmailCaptured();
                    // The dialog is dismissed before onComplete runs, so the caller's next screen
                    // does not open underneath a modal that is still showing.
                    dialog[0].dismiss();
                    onComplete.run();
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    // An EmailArrayException carries the server's own wording and is shown as it
                    // is. Any other VolleyError gets a generic retry text. In both cases the
                    // dialog stays open so the address can be edited and sent again.
                    if (error instanceof NewsletterRequest.EmailArrayException) {
                      content.setMessage(error.getMessage());
                    } else {
                      content.setMessage("The address could not be sent. Please try again.");
                    }
                  }
                });
              }
            })
        .addButton("No thanks", ModalButton.ButtonStyle.LINK, ModalButton.ButtonAction.CANCEL)
        .fill(content);

    // The view is counted here, before the dialog is built.
    AnalyticsTracker.instance.trackEmailCaptureDialogViewed();
    dialog[0] = new ModalDialog.Builder(activity)
        .setCancelable(true)
        .setOnCancel(new Runnable() {
          @Override
          public void run() {
            AnalyticsTracker.instance.trackCanceledEmailCapture();
            onComplete.run();
          }
        })
        .addContentView(content)
        .build();
  }
}
