/*
 * Removes a story from the favorites with a DELETE whose path embeds the story id and whose query
 * repeats it alongside the auth token.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.UnusedModel;

public class RemoveFavoriteRequest extends JsonRequest<UnusedModel> {
    public RemoveFavoriteRequest(String storyId,
                                 String authToken,
                                 Response.Listener<UnusedModel> listener,
                                 Response.ErrorListener listener2) {
        super(Method.DELETE, getBaseUri()
                .buildUpon()
                .appendEncodedPath("favorites/"+storyId+".json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("story_id", storyId)
                .toString(),
                UnusedModel.class, null,
                listener, listener2);
    }
}
