/*
 * Submits a user's email for the newsletter as a POST whose form fields come from getParams. The
 * reply's "email" key is read by hand instead of with Gson. A string value is a success wrapped in
 * EmailRequest. An array value is treated as a server message and sent to the error listener as
 * EmailArrayException carrying its first element; any other value becomes a ParseError.
 */
package com.dorlero.farfaria.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorlero.farfaria.data.json.model.EmailRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsletterRequest extends JsonRequest<EmailRequest> {

    private final String authToken;
    private final String userId;
    private final String email;
    private final String device;

    public NewsletterRequest(
            String userId,
            String device,
            String email,
            String authToken,
            Response.Listener<EmailRequest> listener,
            Response.ErrorListener listener2) {
        super(Method.POST, getBaseUri().buildUpon()
                .appendEncodedPath("users/newsletter.json").toString(),
                EmailRequest.class, null,
                listener, listener2);
        this.userId = userId;
        this.device = device;
        this.email = email;
        this.authToken = authToken;
    }

    @Override
    protected Response<EmailRequest> parseNetworkResponse(NetworkResponse response) {
        try {
            // Unlike JsonRequest, this takes the charset from the response's Content-Type header
            // through Volley's parser.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(
                            response.headers));
            JSONObject object = new JSONObject(json);
            // get throws JSONException when the key is absent, which lands in the ParseError
            // branch below.
            Object o = object.get("email");
            if (o instanceof String) {
                String content = (String) o;
                return Response.success(new EmailRequest(content),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else if(o instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) o;
                // Only the first array element is kept; an empty array makes get throw
                // JSONException, which becomes a ParseError.
                String content = (String) jsonArray.get(0);
                return Response.error(new EmailArrayException(content));
            } else {
                // Numbers, booleans, nested objects and JSON null all take this path.
                throw new JSONException("'email' key maps to neither a string nor an array.");
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected Map<String, String> getParams() {
        // Keys are sent literally with their brackets; Volley form-encodes both keys and values
        // when it builds the body.
        Map<String, String> components = new HashMap<>();
        components.put("[user][id]", userId);
        components.put("[user][device]", device);
        components.put("[user][email]", email);
        components.put("auth_token", authToken);
        components.put("[user][platform]", "android");
        return components;
    }

    /**
     * Inner, non-static class, so each instance is tied to a NewsletterRequest; its message is the
     * server's first array entry.
     */
    public class EmailArrayException extends VolleyError {
        public EmailArrayException(String message) {
            super(message);
        }
    }
}
