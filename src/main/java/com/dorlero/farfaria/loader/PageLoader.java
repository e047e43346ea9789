/*
 * Loads the page image for the MediaFile key as a BitmapDecoder over three stores taken from the
 * app: image, product and asset. A file found in any store succeeds at once; otherwise a
 * BytesRequest downloads it into the image store before succeeding. A result stays fresh only
 * while some store still holds the file.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.request.BytesRequest;

public class PageLoader extends Loader<BitmapDecoder> {
  private CacheStore diskCache;
  private CacheStore fileCache;
  private CacheStore assetCache;

  /**
   * The store fields are set in load, which runs before any result or error exists for getState to
   * check.
   */
  @Override
  protected boolean isExpired() {
    return !diskCache.contains(getMediaFile()) &&
        !fileCache.contains(getMediaFile()) &&
        !assetCache.contains(getMediaFile());
  }

  public MediaFile getMediaFile() {
    return (MediaFile) getParams().getPrimary();
  }

  public String getKeyName() {
    return getMediaFile().getKey();
  }

  @Override
  protected void load() {
    diskCache = getApp().getImageStore();
    fileCache = getApp().getProductStore();
    assetCache = getApp().getAssetStore();

    final MediaFile mediaFile = getMediaFile();

    if (fileCache.contains(mediaFile) ||
        diskCache.contains(mediaFile) ||
        assetCache.contains(mediaFile)) {
      notifySuccess(new BitmapDecoder(mediaFile, fileCache, diskCache, assetCache));
      return;
    }

    getApp().getSettings().getRequestQueue().add(new BytesRequest(mediaFile,
        new Response.Listener<byte[]>() {
          @Override
          public void onResponse(byte[] response) {
            // Storing the bytes in the image store first lets the decoder and later isExpired
            // checks find them.
            diskCache.put(mediaFile, response);
            notifySuccess(new BitmapDecoder(mediaFile, fileCache, diskCache, assetCache));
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
