package com.dorlero.farfaria.support;

import android.util.Log;

import com.dorlero.farfaria.analytics.LoaderRegistry;
import com.dorlero.farfaria.analytics.StoryManager;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.loader.CacheKey;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.data.internal.AudioFile;
import com.dorlero.farfaria.data.json.Story;
import c.b.a.a_2;

import java.io.File;

public class OfflineDownloader implements LoadListener<PageLoader, BitmapDecoder> {
    private final Story data;
    private final CacheStore cache;
    private final LoaderRegistry loaderRegistry;
    private final StoryManager files;
    private final Runnable onComplete;

    private boolean failed = false;
    private boolean finished = false;
    private int expectedCount = -1;
    private int storedCount = 0;

    public OfflineDownloader(Story data, CacheStore cache, LoaderRegistry loaderRegistry, StoryManager files, Runnable onComplete) {
        this.data = data;
        this.cache = cache;
        this.loaderRegistry = loaderRegistry;
        this.files = files;
        this.onComplete = onComplete;
    }

    // Does not check first
    public void start() {
        FileUtils.writeStringToFile(files.getStoryFile(data), data.getLocalPath());

        expectedCount = data.getAllUris().size();
        for(AudioFile f : data.getAllUris()) {
            loaderRegistry.dispatch(PageLoader.class, new CacheKey(f), this);
        }
    }

    public void touchFile() {
        File f = files.getStoryFile(data);

        if(f.exists()) {
            long originalTime = f.lastModified();
            FileUtils.writeStringToFile(f, data.getLocalPath());
            f.setLastModified(originalTime);
        }
    }

    @Override
    public void onSuccess(PageLoader requester, BitmapDecoder value) {
        cache.put(requester.getPage(), value.readBytes());
        Log.i("SSA", "Stored " + requester.getKeyName());
        storedCount += 1;

        finished = storedCount == expectedCount;
    }

    @Override
    public void onError(PageLoader requester, Exception e) {
        if(failed) {
            return;
        }

        failed = true;
        a_2.a(e);
        files.getStories().remove(data);
        files.getStoryFile(data).delete();

        if(onComplete != null) {
            onComplete.run();
        }
    }

    public boolean isFinished() { return finished || failed; }
};
