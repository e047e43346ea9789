package com.dorlero.farfaria.loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.request.BytesRequest;

public class PageLoader extends Loader<BitmapDecoder> {
  private CacheStore bookCache;
  private CacheStore pageCache;
  private CacheStore mediaCache;

  /**
   * Expired only when none of the three stores holds the page, so an evicted page reloads on the
   * next addListener().
   */
  @Override
  protected boolean isExpired() {
    return !bookCache.contains(getPage()) &&
        !pageCache.contains(getPage()) &&
        !mediaCache.contains(getPage());
  }

  public MediaFile getPage() {
    return (MediaFile) getParams().getPrimary();
  }

  public String getKeyName() {
    return getPage().getKey();
  }

  @Override
  protected void load() {
    bookCache = getApp().getImageStore();
    pageCache = getApp().getProductStore();
    mediaCache = getApp().getAssetStore();

    final MediaFile page = getPage();

    // A hit in any store succeeds synchronously, before load() returns and without queueing a
    // request.
    if (pageCache.contains(page) ||
        bookCache.contains(page) ||
        mediaCache.contains(page)) {
      notifySuccess(new BitmapDecoder(page, pageCache, bookCache, mediaCache));
      return;
    }

    getApp().getSettings().getRequestQueue().add(new BytesRequest(page,
        new Response.Listener<byte[]>() {
          @Override
          public void onResponse(byte[] response) {
            // Stored first, so isExpired() sees the page cached once success is reported.
            bookCache.put(page, response);
            notifySuccess(new BitmapDecoder(page, pageCache, bookCache, mediaCache));
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            notifyError(error);
          }
        }));
  }
}
