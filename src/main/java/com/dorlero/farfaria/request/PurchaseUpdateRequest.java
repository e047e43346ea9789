/*
 * Reports a purchase analytics event with a POST to a path named after the event. The body carries
 * the auth token, a subscribed-user flag on Play builds, and the event's own payload. The reply is
 * parsed into EmptyModel.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.analytics.SubscriptionManager.SubscriptionType;
import com.dorlero.farfaria.analytics2.AnalyticsEvent;
import com.dorlero.farfaria.data.json.model.EmptyModel;
import com.dorlero.farfaria.support.BuildFlags;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PurchaseUpdateRequest extends JsonRequest<EmptyModel> {

    /**
     * The event supplies both the URL path and most of the body.
     */
    private final AnalyticsEvent purchase;
    private final SubscriptionType user;
    private final String authToken;

    public PurchaseUpdateRequest(AnalyticsEvent purchase,
                                 String authToken,
                                 SubscriptionType user,
                                 Response.Listener<EmptyModel> listener,
                                 Response.ErrorListener listener2) {
        // appendPath encodes getName() as a single segment, so a slash in it would become %2F.
        super(Method.POST, getBaseUri().buildUpon()
                .appendPath(purchase.getName()).toString(), EmptyModel.class, null,
                listener, listener2);

        this.user = user;
        this.authToken = authToken;
        this.purchase = purchase;
    }

    @Override
    public byte[] getBody() {
        try {
            // Only the token is encoded here. getPayload() is appended verbatim and must already be
            // form-encoded, e.g. "auth_token=t&is_subscribed_user=true&<query>".
            String body = "auth_token=" + URLEncoder.encode(authToken, "UTF-8");
            // Only Play builds send the flag, and only they read user; other builds leave the
            // field out.
            if (BuildFlags.googlePlayBuild) {
                body += "&is_subscribed_user="
                        + (user.isPaidPlan() ? "true" : "false");
            }
            // The payload is appended even when empty, which leaves the body ending in '&'.
            body += "&" + purchase.getPayload();
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
