/*
 * Fills a page with one subscription takeover layout whatever side it is on. It returns false from
 * canFlip, unlike the base default of true.
 */
package com.dorlero.farfaria.views.pageview;

import android.content.Context;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.internal.SubscriptionPage;

public class SubscriptionTakeoverPageView extends PageView {
    public SubscriptionTakeoverPageView(Context context, SubscriptionPage page, ReadingPagingFragment.PageHolderSide side) {
        super(context, side);
    }

    /**
     * All three sides return the same layout, so the page looks the same wherever it is placed.
     */
    protected int getLeftLayout() {
        return R.layout.pageview_subscription_takeover;
    }

    protected int getRightLayout() {
        return R.layout.pageview_subscription_takeover;
    }

    protected int getPortraitLayout() {
        return R.layout.pageview_subscription_takeover;
    }

    @Override
    public boolean canFlip() {
        return false;
    }
}
