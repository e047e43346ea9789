/*
 * Adds a story to the user's favorites with a POST to favorites.json. getBody builds a form-style
 * body from the auth token and story id. JsonRequest parses the reply into UnusedModel. ApiRequest
 * also appends its platform and build query parameters to the URL.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.UnusedModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddFavoriteRequest extends JsonRequest<UnusedModel> {
    private final String authToken;
    private final String storyId;

    public AddFavoriteRequest(String storyId,
                              String authToken,
                              Response.Listener<UnusedModel> listener,
                              Response.ErrorListener listener2) {
        // A POST, so the story and token travel in the request body rather than
        // the URL.
        super(Method.POST, getBaseUri().buildUpon()
                .appendPath("favorites.json").toString(),
                UnusedModel.class, null, listener, listener2);
        this.authToken = authToken;
        this.storyId = storyId;
    }

    @Override
    public byte[] getBody() {
        try {
            // Only the token is URL-encoded; storyId is appended as it is, so it must not contain
            // '&' or '='. For token "a b" and story "42" the body is "auth_token=a+b&story_id=42".
            final String body = "auth_token=" + URLEncoder.encode(authToken, "UTF-8")
                    + "&story_id=" + storyId;
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap into an unchecked
            // exception is reached only if that guarantee fails.
            throw new RuntimeException(e);
        }
    }
}
