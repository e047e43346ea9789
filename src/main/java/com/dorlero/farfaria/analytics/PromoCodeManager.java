/*
 * Lets a user type a promotional code in a dialog, sends it to the server and shows the outcome.
 * submitCode strips spaces and rejects an empty code, validateCode shows a blocking progress
 * dialog and queues the redeem request, and the response either goes to redeemCode, which records
 * the purchase and reports the expiry, or to an error dialog chosen by the kind of request error.
 * progressDialog holds the dialog of the latest validation so either callback can close it.
 */
package com.dorlero.farfaria.analytics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.model.PromoData;
import com.dorlero.farfaria.request.PromoCodeRedeemRequest;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PromoCodeManager {
  private final RequestQueue requestQueue;
  private ProgressDialog progressDialog;
  private final BaseFarFariaActivity activity;

  public PromoCodeManager(BaseFarFariaActivity activity) {
    this.activity = activity;
    this.requestQueue = activity.getFarFariaApp().getSettings().getRequestQueue();
  }

  public void showCodeDialog() {
    // Created before the dialog so the submit button and the keyboard listener both read the same
    // view.
    final EditText input = new EditText(activity);

    final Dialog dialog = new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.promo_code_enter_code_title))
        .setPositiveButton(activity.getString(R.string.button_submit), new DialogInterface.OnClickListener() {
          // The dialog closes itself after a button click, so this path needs no explicit dismiss.
          public void onClick(DialogInterface arg0, int arg1) {
            submitCode(input);
          }
        })

        .setNegativeButton(activity.getString(R.string.button_cancel), null)
        .setView(input)

        .setCancelable(true).create();
    
    input.setSingleLine();
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the Done or Search keyboard actions, or an Enter key press on its down event;
        // the event is only read when the action id is neither of those.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_ACTION_DONE
            || (event.getAction() == KeyEvent.ACTION_DOWN 
            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          // The keyboard path must dismiss the dialog itself before submitting.
          dialog.dismiss();
          submitCode(input);
            return true;
        }
        return false;
      }
    });

    // Always show the soft keyboard when the dialog opens.
    dialog.getWindow().setSoftInputMode(4);
    dialog.show();
  }

  public void submitCode(EditText input) {
    Editable text = input.getText();
    // Trims and then removes every space, so " AB 12 CD " becomes "AB12CD"; a null text gives an
    // empty code.
    final String code = text != null ? input.getText().toString().trim().replace(" ", "") : "";
    if (code.length() == 0) {
      new AlertDialog.Builder(activity)
          .setTitle(activity.getString(R.string.promo_code_no_code_entered_title))
          .setMessage(activity.getString(R.string.promo_code_no_code_entered_message))
          .setPositiveButton(activity.getString(R.string.button_okay), null)
          .show();
    } else {
      validateCode(code);
    }
  }

  public void validateCode(final String code) {
    Log.i("PromoCodeManager", "Validating code.");

    // Not cancelable, so only the response or error callback closes it; each validation creates a
    // new dialog in the field.
    progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage(activity.getString(R.string.promo_code_validating_message));
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    progressDialog.show();

    PromoCodeRedeemRequest request = new PromoCodeRedeemRequest(code, new Response.Listener<PromoData>() {
      public void onResponse(PromoData data) {
        Log.i("PromoCodeManager", "Response: " + data);
        progressDialog.dismiss();
        // Only the first promo code in the response sets the subscription end.
        DateTime subscription = data.getFirstPromoCode().getExpiryPeriod();
        redeemCode(code, subscription);
      }
    }, new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        Log.w("PromoCodeManager", "Error: " + error);
        progressDialog.dismiss();
        String message = activity.getString(R.string.promo_code_redeem_failed_message_other_error);
        // A ServerError with status 404 means an unknown code, any other ServerError keeps the
        // generic message, and a NetworkError means the server could not be reached.
        if (error instanceof ServerError) {
          ServerError serverError = (ServerError) error;
          if (serverError.networkResponse.statusCode == 404) {
            message = activity.getString(R.string.promo_code_redeem_failed_message_invalid_code);
          }
        } else if (error instanceof NetworkError) {
          message = activity.getString(R.string.promo_code_redeem_failed_message_server_unreachable);
        }
        new AlertDialog.Builder(activity)
          .setTitle(activity.getString(R.string.promo_code_redeem_failed_title))
          .setMessage(message)
          .setNegativeButton(activity.getString(R.string.button_okay), null)
          .show();
      }
    });

    requestQueue.add(request);
  }

  private void redeemCode(final String code, final DateTime subscription) {
    // The purchase is recorded before the expiry check, so a code that has already expired is
    // still recorded.
    activity.getFarFariaApp().getCrashReporter().recordPurchase(code, subscription);
    if (subscription.isAfterNow()) {
      new AlertDialog.Builder(activity)
          .setTitle(activity.getString(R.string.promo_code_redeemed_title))
          .setMessage(
              String.format(activity.getString(R.string.promo_code_redeemed_message), DateTimeFormat.forPattern("MMMM d, yyyy").print(subscription)))
          .setPositiveButton(activity.getString(R.string.button_lets_go), null)
          .show();
    } else {
      new AlertDialog.Builder(activity)
          .setTitle("Expired")
          .setMessage("Your promotional subscription has expired.")
          .setPositiveButton(activity.getString(R.string.button_okay), null)
          .show();
    }
  }
}
