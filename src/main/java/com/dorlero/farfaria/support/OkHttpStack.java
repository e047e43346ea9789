/*
 * Adapts an OkHttpClient to Volley's HttpStack so that Volley requests run over OkHttp.
 * performRequest clones the shared client to apply the request's timeout, copies the headers, and
 * lets setConnectionParametersForRequest choose the method and body. It executes the call
 * synchronously on the calling thread, then rebuilds the result as an Apache HttpResponse, using
 * toProtocolVersion for the status line and toHttpEntity for the body. The body is handed over as
 * an unread stream, so the caller owns reading and closing it.
 */
package com.dorlero.farfaria.support;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HTTP stack implementation that delegates to an {@link OkHttpClient}.
 */
public class OkHttpStack implements HttpStack {

  /**
   * The shared base client is only cloned here, never reconfigured, so per-request settings stay
   * off it.
   */
  private final OkHttpClient httpClient;

  public OkHttpStack(OkHttpClient httpClient) {
    this.httpClient = httpClient;
  }

  @Override
  public HttpResponse performRequest(com.android.volley.Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
    // The clone gives this request its own timeouts without altering the client used by other
    // requests.
    OkHttpClient client = this.httpClient.clone();

    // The single Volley timeout applies to connecting, reading and writing alike, so a 2500 ms
    // request gets 2500 ms for each phase.
    long connectionTimeout = request.getTimeoutMs();
    client.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
    client.setReadTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
    client.setWriteTimeout(connectionTimeout, TimeUnit.MILLISECONDS);

    com.squareup.okhttp.Request.Builder okHttpRequestBuilder = new com.squareup.okhttp.Request.Builder();
    okHttpRequestBuilder.url(request.getUrl());

    Map<String, String> headers = request.getHeaders();
    for (final String name : headers.keySet()) {
      okHttpRequestBuilder.addHeader(name, headers.get(name));
    }
    // addHeader appends rather than replaces, so a name present in both maps is sent twice, with
    // the request's own header first.
    for (final String name : additionalHeaders.keySet()) {
      okHttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
    }

    setConnectionParametersForRequest(okHttpRequestBuilder, request);

    com.squareup.okhttp.Request okHttpRequest = okHttpRequestBuilder.build();
    Call okHttpCall = client.newCall(okHttpRequest);
    Response okHttpResponse = okHttpCall.execute();

    // The status line copies OkHttp's code and reason phrase as they are, for example 404 with
    // "Not Found".
    StatusLine responseStatus = new BasicStatusLine(toProtocolVersion(okHttpResponse.protocol()),
        okHttpResponse.code(), okHttpResponse.message());
    BasicHttpResponse response = new BasicHttpResponse(responseStatus);
    response.setEntity(toHttpEntity(okHttpResponse));

    Headers responseHeaders = okHttpResponse.headers();
    for (int i = 0, len = responseHeaders.size(); i < len; i++) {
      final String name = responseHeaders.name(i);
      final String value = responseHeaders.value(i);
      if (name != null) {
        response.addHeader(new BasicHeader(name, value));
      }
    }

    return response;
  }

  /**
   * Initializes an {@link HttpEntity} from the given {@link com.squareup.okhttp.Response}.
   */
  private static HttpEntity toHttpEntity(Response response) throws IOException {
    BasicHttpEntity entity = new BasicHttpEntity();
    ResponseBody body = response.body();

    // The stream is passed on unread. The length is -1 when OkHttp does not know the size, for
    // example on a chunked response.
    entity.setContent(body.byteStream());
    entity.setContentLength(body.contentLength());
    entity.setContentEncoding(response.header("Content-Encoding"));

    // A content type is set only when the response declares one.
    if (body.contentType() != null) {
      entity.setContentType(body.contentType().type());
    }
    return entity;
  }


  @SuppressWarnings("deprecation")
  /**
   * Sets the request method and body on the given builder.
   */
  private static void setConnectionParametersForRequest(com.squareup.okhttp.Request.Builder builder,
      com.android.volley.Request<?> request) throws AuthFailureError {
    // Each Volley method code maps to the matching builder call. An unrecognised code throws
    // IllegalStateException before anything is sent.
    switch (request.getMethod()) {
      case com.android.volley.Request.Method.DEPRECATED_GET_OR_POST:
        // This is the deprecated way that needs to be handled for backwards compatibility.
        // If the request's post body is null, then the assumption is that the request is
        // GET.  Otherwise, it is assumed that the request is a POST.
        byte[] postBody = request.getPostBody();
        if (postBody != null) {
          builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
        }
        break;
      case com.android.volley.Request.Method.GET:
        // Not necessary to set the request method because the builder defaults to GET but
        // being explicit here.
        builder.get();
        break;
      case com.android.volley.Request.Method.DELETE:
        builder.delete();
        break;
      case com.android.volley.Request.Method.POST:
        builder.post(buildRequestBody(request));
        break;
      case com.android.volley.Request.Method.PUT:
        builder.put(buildRequestBody(request));
        break;
      case com.android.volley.Request.Method.HEAD:
        builder.head();
        break;
      case com.android.volley.Request.Method.OPTIONS:
        builder.method("OPTIONS", null);
        break;
      case com.android.volley.Request.Method.TRACE:
        builder.method("TRACE", null);
        break;
      case com.android.volley.Request.Method.PATCH:
        builder.patch(buildRequestBody(request));
        break;
      default:
        throw new IllegalStateException("Unknown method type.");
    }
  }

  /**
   * Maps OkHttp's protocol to the Apache version shown in the status line; for example, HTTP_1_1
   * becomes HTTP/1.1 and HTTP_2 becomes HTTP/2.0.
   */
  private static ProtocolVersion toProtocolVersion(Protocol protocol) {
    switch(protocol) {
      case HTTP_1_0:
        return new ProtocolVersion("HTTP", 1, 0);
      case HTTP_1_1:
        return new ProtocolVersion("HTTP", 1, 1);
      case SPDY_3:
        return new ProtocolVersion("SPDY", 3, 1);
      case HTTP_2:
        return new ProtocolVersion("HTTP", 2, 0);
      default:
        throw new IllegalAccessError("Unknown protocol");
    }
  }

  /**
   * Returns null when the request has no body; otherwise the request's body content type is parsed as the
   * media type.
   */
  private static RequestBody buildRequestBody(com.android.volley.Request<?> request) throws AuthFailureError {
    // Reads getBody and getBodyContentType, unlike the deprecated GET-or-POST path, which uses
    // getPostBody and getPostBodyContentType.
    byte[] body = request.getBody();
    if (body == null) {
      return null;
    }
    return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
  }
}
