/*
 * Pages through stories at stories.json, chosen either by bookshelf theme or by free-text query,
 * with a sort order, page size and page number. Both constructors build the same GET URL except
 * for the theme or query parameter. They map the SortOrder to the server's order_by value through
 * a static table. PublishedRequest may then add the published filter before the StoryList reply is
 * parsed.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.BookshelfTheme;
import com.dorlero.farfaria.data.json.model.StoryList;

import java.util.HashMap;

/**
 * Retrieves a list of stories with broad filters.
 *
 * Used for paging search results and the theme bookshelves.
 */
public class StoryListRequest extends PublishedRequest<StoryList> {

    /**
     * Each constant has two names: getLabel gives the readable label used for analytics, while
     * orderByParams gives the server field.
     */
    public enum SortOrder implements AnalyticsTracker.Labeled {
        PUBLISHED, TITLE, READING_LEVEL, POPULARITY;

        @Override
        public String getLabel() {
            switch (this) {
                case PUBLISHED:
                    return "newest";
                case TITLE:
                    return "title a-z";
                case READING_LEVEL:
                    return "reading level";
                case POPULARITY:
                    return "most popular";
                // Unreachable for the four current constants; a constant added without a case gets
                // "error".
                default:
                    return "error";
            }
        }
    }

    /**
     * Filled once in the static block and only read afterwards. TITLE maps to an empty string, so
     * title order sends "order_by=" with no value.
     */
    private static HashMap<SortOrder, String> orderByParams = new HashMap<>();

    static {
        orderByParams.put(SortOrder.TITLE, "");
        orderByParams.put(SortOrder.PUBLISHED, "published_at");
        orderByParams.put(SortOrder.READING_LEVEL, "az_level");
        orderByParams.put(SortOrder.POPULARITY, "read_count");
    }

    // //// //// /// //// //// ///
    // // By BookshelfTheme ////
    // //// //// /// //// //// ///
    public StoryListRequest(BookshelfTheme theme,
                            SortOrder order,
                            String authToken,
                            int limit,
                            int pageNumber,
                            Response.Listener<StoryList> listener,
                            Response.ErrorListener listener2) {

        // theme.getQueryName() supplies the "theme" value. limit and pageNumber are sent as plain
        // decimal strings in "per" and "page".
        super(getBaseUri().buildUpon()
                .appendPath("stories.json")
                .appendQueryParameter("v", "2")
                .appendQueryParameter("theme", theme.getQueryName())
                .appendQueryParameter("order_by", orderByParams.get(order))
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(limit))
                .appendQueryParameter("page", Integer.toString(pageNumber)),
                StoryList.class,
                null,
                listener,
                listener2);
    }

    // //// //// /// //// //// /// ////
    // // By searching for query ////
    // //// //// /// //// //// /// ////
    public StoryListRequest(String query,
                            SortOrder order,
                            String authToken,
                            int limit,
                            int pageNumber,
                            Response.Listener<StoryList> listener,
                            Response.ErrorListener listener2) {

        // appendQueryParameter percent-encodes the search text, so spaces and '&' in it cannot
        // break the URL.
        super(getBaseUri().buildUpon()
                .appendPath("stories.json")
                .appendQueryParameter("v", "2")
                .appendQueryParameter("query", query)
                .appendQueryParameter("order_by", orderByParams.get(order))
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(limit))
                .appendQueryParameter("page", Integer.toString(pageNumber)),
                StoryList.class,
                null,
                listener,
                listener2);
    }
}
