/*
 * Downloads every media file of a story into a cache for offline use. start() writes the story
 * JSON, records how many files to expect and dispatches one PageLoader per file with this object
 * as the listener. Each success stores the bytes and counts toward completion. The first error
 * removes the story from the manager, deletes its file and runs onComplete, which no other path
 * calls.
 */
package com.dorlero.farfaria.support;

import android.util.Log;

import com.dorlero.farfaria.analytics.LoaderRegistry;
import com.dorlero.farfaria.analytics.StoryManager;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.loader.CacheKey;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.json.Story;
import c.b.a.a_2;

import java.io.File;

public class OfflineDownloader implements LoadListener<PageLoader, BitmapDecoder> {
    private final Story story;
    private final CacheStore cache;
    private final LoaderRegistry loaderRegistry;
    private final StoryManager storyManager;
    private final Runnable onComplete;

    private boolean failed = false;
    private boolean finished = false;
    /**
     * -1 until start() runs, so finished cannot become true before any request is dispatched.
     */
    private int expectedCount = -1;
    private int storedCount = 0;

    public OfflineDownloader(Story story, CacheStore cache, LoaderRegistry loaderRegistry, StoryManager storyManager, Runnable onComplete) {
        this.story = story;
        this.cache = cache;
        this.loaderRegistry = loaderRegistry;
        this.storyManager = storyManager;
        this.onComplete = onComplete;
    }

    // Does not check first
    public void start() {
        // The story file exists while the downloads run, and onError deletes it again.
        FileUtils.writeStringToFile(storyManager.getStoryFile(story), story.getRawJson());

        // The count is the list's size, so every listed entry, duplicate or not, must succeed.
        expectedCount = story.getAllUris().size();
        for(MediaFile f : story.getAllUris()) {
            loaderRegistry.dispatch(PageLoader.class, new CacheKey(f), this);
        }
    }

    /**
     * Rewrites the JSON but restores the old modification time; the file is not created if it is
     * missing.
     */
    public void touchFile() {
        File f = storyManager.getStoryFile(story);

        if(f.exists()) {
            long originalTime = f.lastModified();
            FileUtils.writeStringToFile(f, story.getRawJson());
            f.setLastModified(originalTime);
        }
    }

    @Override
    public void onSuccess(PageLoader requester, BitmapDecoder value) {
        cache.put(requester.getMediaFile(), value.readBytes());
        Log.i("SSA", "Stored " + requester.getKeyName());
        storedCount += 1;

        // Recomputed on each success; for example, with 3 files it becomes true only after the
        // third store.
        finished = storedCount == expectedCount;
    }

    @Override
    public void onError(PageLoader requester, Exception e) {
        // Only the first error is acted on; later errors return at once.
        if(failed) {
            return;
        }

        failed = true;
        a_2.a(e);
        storyManager.getStories().remove(story);
        storyManager.getStoryFile(story).delete();

        if(onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * True after either full success or failure, so callers cannot tell these apart here.
     */
    public boolean isFinished() { return finished || failed; }
};
