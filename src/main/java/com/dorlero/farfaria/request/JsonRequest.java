/*
 * Issues a request and turns the UTF-8 response body into an instance of the given model class
 * with Gson, then hands it to the success listener on delivery. Models that implement JsonSavable
 * also keep the raw JSON string. Custom headers, when supplied, replace Volley's defaults
 * entirely. Subclasses add a POST body by overriding getBody or getParams.
 */
package com.dorlero.farfaria.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.dorlero.farfaria.data.internal.JsonSavable;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonRequest<T> extends ApiRequest<T> {

    /**
     * Each request owns its own Gson instance.
     */
    private final Gson gson = new Gson();

    private final Class<T> responseType;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    /**
     * Shortcut for a GET request.
     */
    public JsonRequest(String url,
                       Class<T> model,
                       Map<String, String> headers,
                       Response.Listener<T> listener,
                       Response.ErrorListener listener2) {
        super(Method.GET, url, listener2);
        this.responseType = model;
        this.headers = headers;
        this.listener = listener;
    }

    public JsonRequest(int method,
                       String url,
                       Class<T> model,
                       Map<String, String> headers,
                       Response.Listener<T> listener,
                       Response.ErrorListener listener2) {
        super(method, url, listener2);
        this.responseType = model;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T model) {
        listener.onResponse(model);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // null means no custom headers and falls back to the base headers; a non-null map is
        // returned as it is, not merged with them.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset is fixed at UTF-8 here, whatever the Content-Type header says.
            String json = new String(
                    response.data,
                    "UTF-8");

            T model = gson.fromJson(json, responseType);
            // Lets the model store the exact text it was built from.
            if (model instanceof JsonSavable) {
                ((JsonSavable) model).setRawJson(json);
            }

            // The cache entry comes from the response's HTTP cache headers.
            return Response.success(
                    model,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (com.google.gson.JsonSyntaxException je) {
            // Malformed JSON reaches the error listener as a ParseError instead of being thrown.
            return Response.error(new ParseError(je));
        }
    }
}
