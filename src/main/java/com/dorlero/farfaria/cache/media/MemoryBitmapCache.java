/*
 * Acts as Volley's image cache: an in-memory LRU of bitmaps keyed by URL, with a byte budget. Each
 * entry is weighed by its pixel bytes.
 */
package com.dorlero.farfaria.cache.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/** Memory bitmap cache */
public class MemoryBitmapCache extends LruCache<String, Bitmap>
        implements ImageLoader.ImageCache, CacheMarker {

    public MemoryBitmapCache(Context context) {
        super(cacheSize(context));
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Weighs entries in bytes to match the byte-based maximum; a 100x50 ARGB_8888 bitmap has
        // 400-byte rows and counts as 20,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * With a 96 MB maximum heap this gives 8 MB; with 192 MB it gives 16 MB, which is cut to
     * 10,485,760 bytes.
     */
    private static int cacheSize(Context context) {
        // Use 1/12th of the max heap in bytes, capped at 10MB.
        return Math.min((int) (Runtime.getRuntime().maxMemory() / 12), 10 * 1024 * 1024);
    }
}
