/*
 * Registers the device's push-notification token for the signed-in user with a POST to
 * users/update_pn_device_token.json. The form fields carry the token, a messaging provider code
 * and the auth token. The server's reply is parsed into a User.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.User;

import java.util.HashMap;
import java.util.Map;

public class UpdatePushTokenRequest extends JsonRequest<User> {

    private final String authToken;
    private final String pushToken;

    public UpdatePushTokenRequest(String authToken,
                                  String pushToken,
                                  Response.Listener<User> listener,
                                  Response.ErrorListener listener2) {
        super(Method.POST, getBaseUri().buildUpon()
                .appendEncodedPath("users/update_pn_device_token.json").toString(),
                User.class, null,
                listener, listener2);
        this.authToken = authToken;
        this.pushToken = pushToken;
    }

    @Override
    protected Map<String, String> getParams() {
        final Map<String, String> components = new HashMap<>();
        components.put("[user][pn_device_token]", pushToken);
        // Sent as the fixed string "1" on every call.
        components.put("[user][messaging_provider]", "1");
        components.put("auth_token", authToken);
        return components;
    }
}
