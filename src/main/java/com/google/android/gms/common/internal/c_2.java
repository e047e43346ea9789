package com.google.android.gms.common.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Click handler that opens the intent for a result. It uses the fragment when that constructor was
 * used, else the activity.
 */
public class c_2 implements DialogInterface.OnClickListener {
    private final Activity b;
    private final Fragment c;
    private final Intent d;
    private final int e;

    public c_2(Fragment fragment, Intent settingsIntent, int requestCode) {
        this.b = null;
        this.c = fragment;
        this.d = settingsIntent;
        this.e = requestCode;
    }

    public c_2(Activity activity, Intent settingsIntent, int requestCode) {
        this.b = activity;
        this.c = null;
        this.d = settingsIntent;
        this.e = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            // With a null intent nothing is started, but the dialog is still dismissed.
            if (this.d == null || this.c == null) {
                if (this.d != null) {
                    this.b.startActivityForResult(this.d, this.e);
                }
            } else {
                this.c.startActivityForResult(this.d, this.e);
            }
            dialogInterface.dismiss();
        } catch (ActivityNotFoundException e) {
            Log.e("SettingsRedirect", "Can't redirect to app settings for Google Play services");
        }
    }
}
