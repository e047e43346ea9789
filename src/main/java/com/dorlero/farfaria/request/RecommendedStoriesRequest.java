/*
 * Fetches stories recommended for a given book as a GET to stories/recommend.json, with the book
 * id, page size and auth token as query parameters. PublishedRequest may add the published filter
 * before JsonRequest parses a StoryList.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.model.StoryList;

public class RecommendedStoriesRequest extends PublishedRequest<StoryList> {
    public RecommendedStoriesRequest(Book book,
                                     String authToken,
                                     int limit,
                                     Response.Listener<StoryList> listener,
                                     Response.ErrorListener listener2) {

        // The builder is passed unfinished so PublishedRequest can append its filter last; limit
        // becomes the "per" parameter.
        super(getBaseUri().buildUpon()
                .appendEncodedPath("stories/recommend.json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(limit))
                .appendQueryParameter("story_id", book.getId())
                .appendQueryParameter("v", "2"),
                StoryList.class,
                null,
                listener, listener2);
    }
}
