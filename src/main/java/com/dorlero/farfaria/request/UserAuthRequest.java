/*
 * Shared base for sign-in and sign-up requests. The subclass names the endpoint, and the
 * constructor points a POST at it. getParams builds the form fields from the stored credentials
 * plus device facts read when the body is built. The reply is parsed into a User.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlero.farfaria.AppConstants;
import com.dorlero.farfaria.data.json.model.User;
import com.dorlero.farfaria.support.DateUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for user requests that aids in creating parameters.
 */
public abstract class UserAuthRequest extends JsonRequest<User> {
    /**
     * Protected and non-final, so subclasses can change these before the body is built.
     */
    protected String device;
    protected String password;
    protected String email;
    protected boolean subscribed;

    public UserAuthRequest(
            String email,
            String password,
            String device,
            boolean subscribed,
            Response.Listener<User> listener,
            Response.ErrorListener listener2,
            String endpoint) {
        super(Request.Method.POST, getBaseUri().buildUpon()
                .appendEncodedPath(endpoint).toString(),
                User.class, null,
                listener, listener2);
        this.device = device;
        this.password = password;
        this.email = email;
        this.subscribed = subscribed;
    }

    private String getTimezone() {
        // The offset from UTC in seconds, sent as a plain decimal string.
        return Integer.toString(DateUtils.timezoneOffsetSeconds());
    }

    @Override
    protected Map<String, String> getParams() {
        final Map<String, String> map = new HashMap<>();
        map.put("[user][device]", device);
        map.put("[user][email]", email);
        map.put("[user][password]", password);
        // The timezone is read when the body is built, not at construction.
        map.put("[user][tz]", getTimezone());
        map.put("[user][platform]", "android");
        String flavor = AppConstants.FLAVOR;
        // A null flavor is sent as "base" so the field is always present.
        if (flavor == null) flavor = "base";
        map.put("[user][flavor]", flavor);
        map.put("[user][manufacturer]", android.os.Build.MANUFACTURER);
        map.put("[user][model]", android.os.Build.MODEL);
        // Sits outside the [user] group and is sent as "1" or "0".
        map.put("[subscription_is_active]",
                subscribed ? "1" : "0");
        return map;
    }
}
