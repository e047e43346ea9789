/*
 * Tracks the audio preload for one story. The constructor counts the pages that need voice-over
 * audio, start queues each of them through AudioManager.preloadPage, and onPreloadResult moves
 * each page out of the pending set into the cached or failed set and reports the running cached
 * count to the listener. advanceProgress reports progress toward a separate total, and
 * queueDownloads subscribes the tracker to the cover and background files.
 */
package com.dorlero.farfaria.analytics;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.data.internal.PageSpread;
import com.dorlero.farfaria.data.internal.Page;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.Story;

import java.util.HashSet;
import java.util.Set;

/**
 * Used to track the status of a pre-download for a story.
 */

public class PreloadTracker implements AudioManager.PreloadCallback {
    public interface PreloadListener {
        void onProgress(int progress, int total, boolean isAudio);
        void onPageResult(Page page, int success, int required, boolean ready);
    }

    private final Story story;
    private final AudioManager audioManager;
    private final LegacyDispatcher downloader;

    private PreloadListener listener;

    private int total;
    private int required;
    private int progress;

    // Filled as load tasks are queued and results come in.
    private Set<Page> pendingPages = new HashSet<>();
    private Set<Page> cachedPages = new HashSet<>();
    private Set<Page> failedPages = new HashSet<>();
    private boolean nothingToLoad = false;

    public PreloadTracker(FarFariaApplication application, Story story, PreloadListener listener) {
        this.story = story;
        this.listener = listener;
        this.downloader = application.getContentManager();
        this.audioManager = application.getSyncManager();

        // Calculate the total used for predownload progress, and the number of pages
        // with audio that are required to be preloaded.

        total = story.getSpreadCount() + 1;

        if (story.isSpreadLayout()) {
            total += story.getSpreadCount();
        }

        // required counts the byline plus each page item with voice-over; a byline with audio and
        // 8 voiced pages give 9.
        if (story.getByline().hasVoiceOver()) {
            required++;
        }

        for (BasePage basePage : story.getPageItems()) {
            if (basePage.hasVoiceOver()) {
                required++;
            }
        }

        // With nothing to load, start returns at once, so no page results are ever reported.
        if (required == 0) {
            nothingToLoad = true;
        }
    }

    public boolean isCached(Page page) {
        return cachedPages.contains(page);
    }

    public void start() {
        if (nothingToLoad) {
            return;
        }

        queuePage(story.getByline());

        for (BasePage basePage : story.getPageItems()) {
            queuePage(basePage);
        }
    }

    public void queueDownloads() {
        downloader.subscribe(story.getCoverUri(), this);

        for (BasePage basePage : story.getPageItems()) {
            if (story.isSpreadLayout()) {
                // In spread layout every page item must be a PageSpread, or the cast throws.
                downloader.subscribe(((PageSpread)basePage).getLeftBackgroundUri(), this);
            }

            downloader.subscribe(basePage.getBackgroundUri(), this);
        }
    }

    public void advanceProgress() {
        progress++;
        listener.onProgress(progress, total, true);
    }

    @Override
    public void onPreloadResult(Page page, boolean success) {
        pendingPages.remove(page);

        if (success) {
            cachedPages.add(page);
        }
        else {
            failedPages.add(page);
        }

        // The last argument is this page's own outcome, not whether every required page is cached.
        listener.onPageResult(page, cachedPages.size(), required, success);
    }

    public void queuePage(Page page) {
        // Cached pages are skipped, and the set add makes a page that is still pending dispatch
        // only once. A failed page is in neither set and can be queued again.
        if (page.hasVoiceOver() && !cachedPages.contains(page)) {
            if (pendingPages.add(page)) {
                audioManager.preloadPage(page, this);
            }
        }
    }
}
