/*
 * Dialog button handler that sends the user to a settings screen and then closes the dialog. The
 * constructor used decides whether the settings screen is started from a support Fragment or from
 * an Activity. The request code is passed along so the result comes back to that caller's
 * onActivityResult.
 */
package com.google.android.gms.common.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

public class SettingsRedirect implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Fragment fragment;
    private final Intent intent;
    private final int requestCode;

    public SettingsRedirect(Fragment fragment, Intent settingsIntent, int requestCode) {
        this.activity = null;
        this.fragment = fragment;
        this.intent = settingsIntent;
        this.requestCode = requestCode;
    }

    public SettingsRedirect(Activity activity, Intent settingsIntent, int requestCode) {
        this.activity = activity;
        this.fragment = null;
        this.intent = settingsIntent;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // When a fragment was given, it starts the intent; otherwise the activity does. A null
            // intent starts nothing, but the dialog is still dismissed.
            if (this.intent == null || this.fragment == null) {
                if (this.intent != null) {
                    this.activity.startActivityForResult(this.intent, this.requestCode);
                }
            } else {
                this.fragment.startActivityForResult(this.intent, this.requestCode);
            }
            // This line is skipped when no app can open the intent. In that case the dialog stays
            // open and only a log line is written.
            dialogInterface.dismiss();
        } catch (ActivityNotFoundException e) {
            Log.e("SettingsRedirect", "Can't redirect to app settings for Google Play services");
        }
    }
}
