/*
 * Builds the app's Volley networking on an OkHttp-based stack and holds an in-memory bitmap cache
 * for image loading. getRequestQueue hands out the queue made by Volley.newRequestQueue.
 * getImageLoader lazily wraps that queue and the bitmap cache in a single ImageLoader.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorlero.farfaria.cache.media.MemoryBitmapCache;
import com.dorlero.farfaria.support.OkHttpStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

public class RequestManager {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private MemoryBitmapCache bitmapCache;

    public RequestManager(Context appContext) {
        // share connection pools with okhttp
        OkHttpClient httpClient = new OkHttpClient();
        requestQueue = Volley.newRequestQueue(appContext, new OkHttpStack(httpClient));
        createRequestQueue(appContext, httpClient);

        bitmapCache = new MemoryBitmapCache(appContext);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (null == imageLoader) {
            // Created on first use and then reused, so every caller shares the same in-memory
            // bitmaps.
            imageLoader = new ImageLoader(requestQueue, bitmapCache);
        }

        return imageLoader;
    }

    public void clearBitmapCache() {
        bitmapCache.evictAll();
    }

    // started request queue with a single network thread and its own disk cache in "volley-serial"
    public static RequestQueue createRequestQueue(Context context, OkHttpClient httpClient) {
        File cacheDir = new File(context.getCacheDir(), "volley-serial");

        OkHttpStack stack = new OkHttpStack(httpClient);
        BasicNetwork network = new BasicNetwork(stack);
        DiskBasedCache cache = new DiskBasedCache(cacheDir);
        // A thread-pool size of 1 gives a single network dispatcher, so requests on this queue run
        // one after another.
        RequestQueue queue = new RequestQueue(cache, network, 1);
        // start() launches the cache and network dispatchers; a queue that is never started sends
        // nothing.
        queue.start();

        return queue;
    }
}
