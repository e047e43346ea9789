/*
 * Serves as the root of every request type here. It holds the base URI that subclasses extend with
 * paths and sets one retry policy for all requests. Subclasses pass a finished endpoint URL to the
 * constructor, which appends shared query parameters before Volley sees it: optional app
 * credentials, platform, build code and, outside Play builds, the flavor.
 */
package com.dorlero.farfaria.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlero.farfaria.AppConstants;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.FeedbackHelper;

/**
 * A base class that all requests should inherit from.
 */
public abstract class ApiRequest<T> extends Request<T> {

    /**
     * Read once at class load from a system property, with a built-in fallback.
     */
    public static final Uri BASE_URI = Uri.parse(System.getProperty("farfaria.api.base", "https://api.readers.example/"));

    public ApiRequest(int method, String url, Response.ErrorListener listener2) {
        super(method, buildUrl(url), listener2);
        // Uses a 10-second initial timeout and one retry; the backoff multiplier of 1.0 gives the
        // retry the same timeout.
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
    }

    private static String buildUrl(String url) {
        // Retrieve credentials block.
        String credentials = "";
        if (AppConstants.APP_SECRET != null)
            credentials = String.format("app_id=%s&app_secret=%s&", AppConstants.APP_ID, AppConstants.APP_SECRET);

        // Format arguments for the base URL.
        final String delim = url.contains("?") ? "&" : "?";
        url += String.format("%s%splatform=android&build=%s", delim, credentials, FeedbackHelper.appVersionCode);

        // Append flavor name
        if (!BuildFlags.googlePlayBuild)
            url += "&flavor=" + BuildFlags.flavorName();

        return url;
    }

    protected static Uri getBaseUri() {
        return BASE_URI;
    }
}
