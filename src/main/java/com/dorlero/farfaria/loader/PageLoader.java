package com.dorlero.farfaria.loader;

import c.a.b.n;
import c.a.b.s;

import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.data.internal.AudioFile;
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

  public AudioFile getPage() {
    return (AudioFile) getParams().getPrimary();
  }

  public String getKeyName() {
    return getPage().getKey();
  }

  @Override
  protected void load() {
    bookCache = getApp().getImageStore();
    pageCache = getApp().getProductStore();
    mediaCache = getApp().getAssetStore();

    final AudioFile page = getPage();

    // A hit in any store succeeds synchronously, before load() returns and without queueing a
    // request.
    if (pageCache.contains(page) ||
        bookCache.contains(page) ||
        mediaCache.contains(page)) {
      notifySuccess(new BitmapDecoder(page, pageCache, bookCache, mediaCache));
      return;
    }

    getApp().getSettings().getRequestQueue().a(new BytesRequest(page,
        new n.b_2<byte[]>() {
          @Override
          public void a(byte[] response) {
            // Stored first, so isExpired() sees the page cached once success is reported.
            bookCache.put(page, response);
            notifySuccess(new BitmapDecoder(page, pageCache, bookCache, mediaCache));
          }
        },
        new n.a_2() {
          @Override
          public void a(s error) {
            notifyError(error);
          }
        }));
  }
}
