/*
 * Moves each cached media file of a story from one cache to another by posting a read, remove and
 * put step for every file found in the source cache. These steps run later on the calling thread's
 * Handler, while the story's JSON file is deleted at once.
 */
package com.dorlero.farfaria.support;

import android.os.Handler;

import com.dorlero.farfaria.analytics.StoryManager;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.json.Story;

/**
 * Moves a story's cached files from the source cache to the target cache.
 */
public class CacheMigrator {
    private final Story story;
    private final CacheStore sourceCache;
    private final CacheStore targetCache;
    private final StoryManager storyManager;

    public CacheMigrator(Story story, CacheStore sourceCache, CacheStore targetCache, StoryManager storyManager) {
        this.story = story;
        this.sourceCache = sourceCache;
        this.targetCache = targetCache;
        this.storyManager = storyManager;
    }

    public void migrate() {
        // The Handler binds to the calling thread's Looper, so migrate() must run on a thread that
        // has one, and the posted moves run after it returns.
        Handler h = new Handler();
        for(final MediaFile audioFile : story.getAllUris()) {
            if(sourceCache.contains(audioFile)) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the source cache may change between posting and
                        // running.
                        if(sourceCache.contains(audioFile)) {
                            byte[] data = sourceCache.readBytes(audioFile);
                            sourceCache.remove(audioFile);
                            targetCache.put(audioFile, data);
                        }
                    }
                });
            }
        }

        // Runs before any queued move has executed.
        storyManager.getStoryFile(story).delete();
    }
}
