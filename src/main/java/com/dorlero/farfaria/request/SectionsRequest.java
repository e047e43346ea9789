/*
 * Loads the section list for a given day as a GET to sections.json, with the auth token and the
 * date formatted by DateUtils as query parameters. The reply is parsed into SectionList. It
 * extends JsonRequest directly, not PublishedRequest, so no published filter is added.
 */
package com.dorlero.farfaria.request;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.model.SectionList;
import com.dorlero.farfaria.support.DateUtils;

import java.util.Calendar;

public class SectionsRequest extends JsonRequest<SectionList> {
    public SectionsRequest(String authToken,
                           Calendar date,
                           Response.Listener<SectionList> listener,
                           Response.ErrorListener listener2) {
        super(getBaseUri().buildUpon()
                .appendPath("sections.json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("v", "2")
                .appendQueryParameter("date", DateUtils.formatCalendar(date))
                .toString(),
                SectionList.class, null,
                listener, listener2);
    }
}
