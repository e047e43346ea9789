/*
 * Signs in an existing user through UserAuthRequest's POST and form fields against
 * users/sign_in.json. The caller supplies the email, password, device and subscription flag, and
 * the reply is parsed into a User.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.User;

public class SignInRequest extends UserAuthRequest {
    public SignInRequest(String email,
                         String password,
                         String device,
                         boolean subscribed,
                         Response.Listener<User> listener,
                         Response.ErrorListener listener2) {
        super(email, password, device, subscribed, listener,
                listener2, "users/sign_in.json");
    }
}
