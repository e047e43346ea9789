/*
 * Forwards media-file loads to the application's dispatch call, using PageLoader as the loader
 * type and a CacheKey built from the file. The first subscribe advances the given PreloadTracker
 * once per file on both success and error, so failed loads count toward progress too. The second
 * subscribe passes the caller's listener through unchanged.
 */
package com.dorlero.farfaria.analytics;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.loader.CacheKey;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.data.internal.MediaFile;

@Deprecated
public class LegacyDispatcher
{

    private final FarFariaApplication application;

    public LegacyDispatcher(FarFariaApplication application, CacheStore cache)
    {
        this.application = application;
    }

    public void subscribe(MediaFile audioFile, final PreloadTracker tracker)
    {
        application.getPreferences().dispatch(PageLoader.class, new CacheKey(audioFile), new LoadListener<PageLoader, BitmapDecoder>() {
            @Override
            public void onSuccess(PageLoader loader, BitmapDecoder result)
            {
                tracker.advanceProgress();
            }

            @Override
            public void onError(PageLoader sender, Exception e)
            {
                tracker.advanceProgress();
            }
        });
    }

    public void subscribe(MediaFile audioFile, LoadListener<PageLoader, BitmapDecoder> listener)
    {
        application.getPreferences().dispatch(PageLoader.class, new CacheKey(audioFile), listener);
    }
}
