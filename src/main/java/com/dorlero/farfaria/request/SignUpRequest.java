/*
 * Creates a user account from one generated string, posting to users.json through UserAuthRequest.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.User;

public class SignUpRequest extends UserAuthRequest {
    public SignUpRequest(String randomString,
                         boolean subscribed,
                         Response.Listener<User> listener,
                         Response.ErrorListener listener2) {
        // Construct matching email and password for the new user.
        super(randomString + "@readers.example",
                randomString,
                randomString,
                subscribed,
                listener, listener2,
                "users.json");
    }
}
