package com.dorlero.farfaria.data.internal;

import com.dorlero.farfaria.analytics.AnalyticsTracker;

/**
 * A subscription offer shown as a page of the reader.
 */
public class SubscriptionPage implements PageId {
    private final AnalyticsTracker.SubscribeViewSource source;

    public SubscriptionPage(AnalyticsTracker.SubscribeViewSource source) {
        this.source = source;
    }

    public AnalyticsTracker.SubscribeViewSource getSource() {
        return source;
    }
}
