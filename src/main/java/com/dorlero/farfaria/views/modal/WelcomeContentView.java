/*
 * First-run welcome page built through ContentBuilder. The offer text includes the product price
 * only when a product is given. Subscribe runs onSubscribe and dismisses the dialog; Explore only
 * cancels it.
 */
package com.dorlero.farfaria.views.modal;

import android.content.Context;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.data.internal.PurchaseItem;

/**
 * First-run welcome page: subscribe (runs onSubscribe) or go explore the map (cancels the dialog,
 * whose cancel action the caller sets).
 */
public class WelcomeContentView extends ModalContentView {

  public WelcomeContentView(Context context) {
    super(context);
  }

  public static WelcomeContentView create(HomeActivity activity, PurchaseItem product,
                                          Runnable onSubscribe) {
    // A null product, for example when no price is available, drops the price from the text
    // instead of failing.
    String offer = product != null
        ? "Subscribe for " + product.getPrice() + " to read every story, even offline."
        : "Subscribe to read every story, even offline.";
    WelcomeContentView view = new WelcomeContentView(activity);
    new ContentBuilder()
        .setTitle("Welcome to FarFaria!")
        .setMessage(offer + "\nOr explore the map and read one free story a day.")
        .addButton("Subscribe", ModalButton.ButtonStyle.SUBSCRIBE, ModalButton.ButtonAction.DISMISS,
            onSubscribe)
        .addButton("Explore the Map", ModalButton.ButtonStyle.EXPLORE,
            ModalButton.ButtonAction.CANCEL)
        .fill(view);
    return view;
  }
}
