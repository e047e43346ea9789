/*
 * Redeems a promo code with a GET to admin/promo_codes/<code>/redeem.json and parses the reply
 * into PromoData. appendPath encodes the code as one segment, so a '/' in it cannot change the
 * route.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.PromoData;

public class PromoCodeRedeemRequest extends JsonRequest<PromoData> {
    public PromoCodeRedeemRequest(
            String promoCode,
            Response.Listener<PromoData> listener,
            Response.ErrorListener listener2) {
        super(Method.GET, getBaseUri()
                .buildUpon()
                .appendEncodedPath("admin/promo_codes")
                .appendPath(promoCode)
                .appendPath("redeem.json").toString(),
                PromoData.class, null,
                listener, listener2);
    }
}
