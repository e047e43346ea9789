/*
 * Shows either a login form or a logout form, chosen by whether the authentication manager has
 * stored credentials, plus a status message built from the web subscription expiry. The login
 * button checks the typed email and password, shows a progress dialog and passes the credentials
 * to the authentication manager. The result arrives through onAuthenticated or
 * onAuthenticationFailed, which dismiss the dialog and redraw through updateLoginState. The
 * fragment listens only between onResume and onPause, so onResume redraws the state itself.
 * onCreateView must run first, because it sets the manager and the views that every other method
 * uses.
 */
package com.dorlero.farfaria.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.support.DateUtils;
import org.joda.time.DateTime;

public class MoreLoginFragment extends MenuFragment implements AuthenticationManager.AuthenticationListener {

    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;
    private TextView messageView;
    private ProgressDialog progressDialog;

    private AuthenticationManager authManager;
    private View loginForm;
    private View logoutForm;

    /**
     * The user counts as logged in when loadCredentials returns non-null. In that case the message
     * depends on getWebExpiry: a future date gives the with-subscription text and a past date
     * gives the expired text, both with the formatted date. errorMessage always replaces the error
     * text, so passing "" clears it.
     */
    public void updateLoginState(FarFariaApplication app, String errorMessage) {
        AuthenticationManager.Credentials credentials = authManager.loadCredentials();
        boolean isLoggedIn = credentials != null;
        String message = getString(R.string.login_text_logged_out);
        if (isLoggedIn) {
            DateTime subscription = app.getCrashReporter().getWebExpiry();
            // A null subscription, or one equal to the instant 0L, gets the
            // logged-in-without-subscription text.
            if (subscription == null || subscription.isEqual(0L)) {
                message = getString(R.string.login_text_logged_in_without_subscription);
            } else if (subscription.isAfterNow()) {
                message = String.format(
                        getString(R.string.login_text_logged_in_with_subscription),
                        DateUtils.formatDate(subscription));
            } else {
                message = String.format(
                        getString(R.string.login_text_logged_in_with_expired_subscription),
                        DateUtils.formatDate(subscription));
            }
        }
        messageView.setText(message);
        errorView.setText(errorMessage);
        // Exactly one of the two forms is visible at a time.
        loginForm.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        logoutForm.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        if (isLoggedIn) {
            // After a login the typed email and password are wiped from the hidden form.
            emailField.setText("");
            passwordField.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive once the fragment is detached are ignored, because the dialog and the
        // strings need the activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_login:
                hideKeyboard();
                Editable emailEditable = emailField.getText();
                Editable passwordEditable = passwordField.getText();
                // The email is trimmed but the password is kept as typed. If either is empty, only
                // an error is shown and no login starts. Example: an email of "  " with any
                // password gives the invalid-entry message.
                if (emailEditable != null && passwordEditable != null) {
                    String email = emailEditable.toString().trim();
                    String password = passwordEditable.toString();
                    if (email.length() > 0 && password.length() > 0) {
                        errorView.setText("");
                        // The dialog cannot be cancelled. Only onAuthenticated,
                        // onAuthenticationFailed or a resume after the login ended dismisses it.
                        showProgressDialog(activity, R.string.login_authenticating);
                        AuthenticationManager.Credentials credentials =
                                new AuthenticationManager.Credentials(email, password);
                        authManager.login(credentials);
                    } else {
                        errorView.setText(activity.getString(
                                R.string.login_invalid_email_or_passwords_entered));
                    }
                }
                break;

            case R.id.button_logout:
                // Logout clears nothing here. It opens AuthenticationActivity with start_new set
                // and waits for a result under request code 61455, or it returns without doing
                // anything when the application is unavailable.
                FarFariaApplication app = getFarFariaApplication();
                if (app == null) {
                    return;
                }
                Intent authIntent = new Intent(getBookshelfActivity(), AuthenticationActivity.class)
                        .putExtra("start_new", true);
                startActivityForResult(authIntent, 61455);
                break;

            // Tapping the background layout only hides the keyboard.
            case R.id.login_layout:
                hideKeyboard();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without the application the fragment throws at once, rather than running on with a null
        // authManager.
        FarFariaApplication app = getFarFariaApplication();
        if (app == null) {
            throw new RuntimeException("Could not get application in MoreAboutFragment#" +
                    "onCreateView()");
        }
        authManager = app.getAccountManager();
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_more_login, container, false);
        emailField = (EditText) view.findViewById(R.id.edittext_email);
        passwordField = (EditText) view.findViewById(R.id.edittext_password);
        errorView = (TextView) view.findViewById(R.id.text_error);
        messageView = (TextView) view.findViewById(R.id.text_message);
        loginForm = view.findViewById(R.id.form_login);
        logoutForm = view.findViewById(R.id.form_logout);
        // All three views send their clicks to onClick above.
        setClickListenerById(view, R.id.button_login);
        setClickListenerById(view, R.id.button_logout);
        setClickListenerById(view, R.id.login_layout);

        setUpLayout(view);
        return view;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onPause() {
        // While the fragment is paused, callbacks are not received.
        authManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh first, because results that arrived while paused were never delivered; a login
        // that ended meanwhile also closes its progress dialog here.
        updateLoginState(getFarFariaApplication(), "");
        if (progressDialog != null && authManager.isReady()) progressDialog.dismiss();
        authManager.addListener(this);
    }

    @Override
    public void onAuthenticated() {
        // The dialog is dismissed before the activity check, so it closes even when the fragment
        // has been detached. After the redraw, the activity's billing helper is asked to refresh.
        if (progressDialog != null) progressDialog.dismiss();
        BaseFarFariaActivity activity = getBookshelfActivity();
        if (activity == null) {
            return;
        }

        updateLoginState(activity.getFarFariaApp(), "");
        activity.getBillingHelper().refresh();
    }

    @Override
    public void onAuthenticationFailed(AuthenticationManager.AuthenticationError error) {
        if (progressDialog != null) progressDialog.dismiss();
        BaseFarFariaActivity activity = getBookshelfActivity();
        if (activity == null) {
            return;
        }
        // The error resolves its own text with the activity, and that text goes into errorView
        // through updateLoginState.
        String errorMessage = error.getMessage(activity);
        updateLoginState(activity.getFarFariaApp(), errorMessage);
    }

    private void showProgressDialog(Activity activity, int messageId) {
        // Each call creates a new dialog and overwrites the field, so only the latest dialog can
        // be dismissed by the callbacks.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(messageId));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }
}
