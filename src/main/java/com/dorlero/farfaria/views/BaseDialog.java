package com.dorlero.farfaria.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the app's own dialogs: a plain dialog without a title bar. The constructor leaves the
 * cancelable flag alone, because ModalDialog.setCancelable needs its content view first.
 */
public class BaseDialog extends Dialog {

  public BaseDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }
}
