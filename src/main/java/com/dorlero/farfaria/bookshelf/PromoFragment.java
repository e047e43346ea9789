/*
 * Shows the subscription promotion as the fragment's entire view and logs a subscription-page view
 * on every start. The promo view is built in code rather than inflated. It is bound to the
 * application's crash reporter, the host activity's billing helper and the session helper, in
 * normal web-view mode.
 */
package com.dorlero.farfaria.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.views.PromoWebView;
import com.dorlero.farfaria.views.SubscriptionPromoView;

public class PromoFragment extends BaseBookshelfFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new view is built on every onCreateView, so nothing carries over when the view is
        // recreated.
        SubscriptionPromoView promo = new SubscriptionPromoView(getActivity());
        promo.bind(getFarFariaApplication().getCrashReporter(), getBookshelfActivity().getBillingHelper(), getFarFariaApplication().getSessionHelper(), PromoWebView.PromoWebViewMode.NORMAL);
        return promo;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AnalyticsTracker.instance.trackSubscriptionPageViewed(AnalyticsTracker.SubscribeViewSource.PROMO);
    }
}
