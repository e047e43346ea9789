/*
 * Shows a subscription promo popup whose price label carries the default item's price, or a
 * no-price text when no item is given. Tapping subscribe dismisses the popup, records the click
 * and then runs the caller's action. Tapping cancel records the close and cancels the dialog, and
 * each call to show records a view before the dialog appears.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.PurchaseItem;

public class PspPromoDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Run only after the popup has been dismissed from the subscribe button; it is not
     * null-checked there, so callers must supply one.
     */
    private final Runnable subscribeAction;

    public PspPromoDialog(Context context, Runnable subscribeAction, PurchaseItem defaultItem) {
        super(context);

        this.subscribeAction = subscribeAction;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_psp_promo, null);

        setContentView(view);

        view.findViewById(R.id.button_subscribe).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        // Looked up after setContentView so it resolves within the inflated layout; if the layout
        // has no such label, pricing is skipped.
        TextView priceLabel = (TextView)this.findViewById(R.id.popup_psp_promo_price_label);
        if (priceLabel != null) {

            String priceText = getContext().getText(R.string.welcome_enrich_text_no_price).toString();
            if (defaultItem != null) {
                priceText = getContext().getText(R.string.welcome_enrich_text).toString();
                // Only the literal token "[PRICE]" is swapped, e.g. a text containing "[PRICE]"
                // with an item price of "$4.99" shows "$4.99" in its place.
                priceText = priceText.replace("[PRICE]", defaultItem.getPrice());
            }

            priceLabel.setText(priceText);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.button_cancel) {
            AnalyticsTracker.instance.trackClosedPspPopup();
            this.cancel();
        }

        // Dismiss the popup before starting the subscription flow
        if (view.getId() == R.id.button_subscribe) {
            // Dismissed before the action runs, so whatever the action opens is not layered under
            // this popup.
            this.dismiss();

            AnalyticsTracker.instance.trackSubscribeButtonClicked(
                    AnalyticsTracker.SubscribeButtonLocation.PSP_POPUP);

            subscribeAction.run();
        }
    }


    @Override
    public void show() {
        // Track every time the popup is shown
        AnalyticsTracker.instance.trackPspPopupViewed();
        super.show();
    }
}
