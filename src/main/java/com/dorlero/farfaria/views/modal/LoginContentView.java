/*
 * A modal page that collects an e-mail address and a password and passes them to its LoginListener
 * as Credentials when Log in is pressed. The constructor adds both fields to the form area.
 * create() then sets the title, message and button through ContentBuilder.fill, which leaves the
 * form area untouched, so the fields stay between the message and the button.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.dorlero.farfaria.analytics.AuthenticationManager;

/**
 * Sign-in page: e-mail and password fields and a Log in button. A previous failure is shown as
 * the message.
 */
public class LoginContentView extends ModalContentView {
  private final EditText emailField;
  private final EditText passwordField;
  private LoginListener listener;

  public LoginContentView(Context context) {
    super(context);
    emailField = new EditText(context);
    emailField.setHint("E-mail");
    emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    addFormView(emailField);
    passwordField = new EditText(context);
    passwordField.setHint("Password");
    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    addFormView(passwordField);
  }

  public static LoginContentView create(Activity activity,
                                        AuthenticationManager.AuthenticationError error) {
    // view is final so that the button's Runnable, created before fill runs, can call submit() on
    // this same instance.
    final LoginContentView view = new LoginContentView(activity);
    // ButtonAction.NONE has an advance count of 0. ModalContentView therefore runs submit()
    // directly and then reports NONE to its button listener, so the page stays where it is.
    new ContentBuilder()
        .setTitle("Log in")
        .setMessage(error != null ? error.getMessage(activity)
            : "Enter the e-mail address and password of your account.")
        .addButton("Log in", ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.NONE,
            new Runnable() {
              @Override
              public void run() {
                view.submit();
              }
            })
        .fill(view);
    return view;
  }

  public void setListener(LoginListener listener) {
    this.listener = listener;
  }

  private void submit() {
    // When no listener is set, pressing Log in does nothing. Only the e-mail is trimmed; the
    // password is passed exactly as typed.
    if (listener != null) {
      listener.onLoginEntered(this, new AuthenticationManager.Credentials(
          emailField.getText().toString().trim(), passwordField.getText().toString()));
    }
  }
}
