/*
 * Fetches one story as a GET to stories/<id>.json with the auth token and a timings_format of
 * "pinspot", and parses the reply into Story.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.Story;

public class StoryRequest extends JsonRequest<Story> {
    public StoryRequest(final String storyId,
                        final String authToken,
                        Response.Listener<Story> listener,
                        Response.ErrorListener listener2) {
        super(getBaseUri().buildUpon()
                .appendPath("stories")
                .appendPath(storyId + ".json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("timings_format", "pinspot")
                .toString(), Story.class, null,
                listener, listener2);
    }
}
