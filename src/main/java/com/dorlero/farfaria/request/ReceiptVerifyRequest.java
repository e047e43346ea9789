package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.internal.AmazonReceipt;
import com.dorlero.farfaria.data.internal.AndroidReceipt;
import com.dorlero.farfaria.data.internal.Purchase;
import com.dorlero.farfaria.data.json.model.EmptyModelTwo;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a purchase to the verification endpoint for its receipt type. The auth_token goes in the
 * query and the receipt fields go in the form body.
 */
public class ReceiptVerifyRequest extends JsonRequest<EmptyModelTwo> {

    private final Purchase receipt;
    private final String userId;
    private final String device;
    private final String sku;

    /**
     * Creates a request with the user ID
     * and device token for validating a receipt on the
     * server. Listeners provide status payloads
     * back to the caller about what happened with the request.
     *
     * @param receipt the purchase to verify
     * @param userId an identifier for the user
     * @param userAuthToken a token received from the user object
     * @param device a token for the user's device
     * @param listener callback for the returned response
     * @param listener2 callback for an error or other problem
     */
    public ReceiptVerifyRequest(String userId,
                                String userAuthToken,
                                String device,
                                Purchase receipt,
                                Response.Listener<EmptyModelTwo> listener,
                                Response.ErrorListener listener2) {

        super(Method.POST, getBaseUri()
                .buildUpon()
                .appendEncodedPath(getReceiptPath(receipt))
                .appendQueryParameter("auth_token", userAuthToken)
                .toString(),
                EmptyModelTwo.class, null,
                listener, listener2);

        this.userId = userId;
        this.device = device;
        // The SKU is read at construction, so the receipt's product must already be set.
        this.sku = receipt.getProduct().getSku();
        this.receipt = receipt;
    }

    /**
     * AndroidReceipt and AmazonReceipt each have their own endpoint.
     */
    private static String getReceiptPath(Purchase receipt) {
        if (receipt instanceof AndroidReceipt) {
            return "android_receipts/verify.json";
        } else if (receipt instanceof AmazonReceipt) {
            return "amazon_receipts/verify.json";
        }
        return null;
    }

    @Override
    protected Map<String, String> getParams() {
        final Map<String, String> map = new HashMap<>();

        // Keys nest under the receipt type, e.g. "[amazon_receipt][sku]". Any receipt that is not
        // an AmazonReceipt uses the android root.
        String rootKey = "[android_receipt]";
        if (receipt instanceof AmazonReceipt) {
            rootKey = "[amazon_receipt]";
        }

        map.put(rootKey + "[device]", device);
        map.put(rootKey + "[user_id]", userId);
        map.put(rootKey + "[sku]", sku);

        if (receipt instanceof AndroidReceipt) {
            AndroidReceipt android = (AndroidReceipt) receipt;
            // Android receipts send their purchase data together with its signature.
            map.put(rootKey + "[data]", android.getPurchaseData());
            map.put(rootKey + "[signature]", android.getSignature());
        }
        if (receipt instanceof AmazonReceipt) {
            AmazonReceipt amazon = (AmazonReceipt) receipt;
            map.put(rootKey + "[receipt_id]", amazon.getReceiptId());
            // Purchase time is sent in its toString form, and user data as a JSON string.
            map.put(rootKey + "[purchase_time]", amazon.getPurchaseTime().toString());
            map.put(rootKey + "[user_data]", amazon.getUserData().toJSON().toString());
        }

        return map;
    }
}
