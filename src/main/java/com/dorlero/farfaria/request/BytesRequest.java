package com.dorlero.farfaria.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorlero.farfaria.data.internal.MediaFile;

/**
 * Fetches a media file as raw bytes. The file URL still gets the platform and build query
 * parameters appended by ApiRequest.
 */
public class BytesRequest extends ApiRequest<byte[]> {

    private final Response.Listener<byte[]> listener;

    public BytesRequest(MediaFile mediaFile,
                        Response.Listener<byte[]> listener,
                        Response.ErrorListener listener2) {
        super(Method.GET, mediaFile.getUrl(), listener2);
        this.listener = listener;
        // Audio payloads are kept out of Volley's response cache.
        setShouldCache(false);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
