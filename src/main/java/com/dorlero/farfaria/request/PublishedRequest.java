/*
 * Acts as a base for list requests whose URL may carry a "published" filter. The filter is chosen
 * from the date picker's shared static flags, read once when the request is built.
 */
package com.dorlero.farfaria.request;

import android.net.Uri;

import com.android.volley.Response;
import com.dorlero.farfaria.support.DatePickerHelper;

import java.util.Map;

public abstract class PublishedRequest<T> extends JsonRequest<T> {
    public PublishedRequest(Uri.Builder builder, Class<T> responseStructure, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener listener2) {
        super(appendPublishedFilter(builder).toString(), responseStructure, headers, listener, listener2);
    }

    private static Uri.Builder appendPublishedFilter(Uri.Builder builder) {
        boolean pickerEnabled = DatePickerHelper.pickerEnabled;
        boolean dateSelected = DatePickerHelper.dateSelected;

        // Equal flags add nothing. Picker enabled with no date selected gives published=true; date
        // selected with the picker disabled gives published=false.
        if (pickerEnabled == dateSelected) return builder;
        else if (dateSelected) return builder.appendQueryParameter("published", "false");
        else return builder.appendQueryParameter("published", "true");
    }
}
