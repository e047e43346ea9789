package com.dorlero.farfaria.analytics;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.loader.CacheKey;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.Loader;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.Page;
import com.dorlero.farfaria.data.internal.PageId;
import com.dorlero.farfaria.support.WeakSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Used to manage a shared audio playback instance.
 */
public class AudioManager {
    public interface PreloadCallback {
        void onPreloadResult(Page page, boolean success);
    }

    public interface PlaybackListener {
        void onPlaybackStarted(Page page);
        void onPlaybackPaused(Page page);
        void onPlaybackEnded(Page page);
    }

    /**
     * Bound to the looper of the thread that builds this manager; delayed starts run there.
     */
    final Handler handler = new Handler();
    private final LoaderRegistry loaderRegistry;

    /**
     * Checked in this order, and the first store holding the file is the one used.
     */
    private final List<CacheStore> stores = new ArrayList<>();
    Set<PlaybackListener> listeners = WeakSets.newWeakSet(PlaybackListener.class);

    /**
     * Non-null from the moment a player is prepared until its start task runs, including while
     * paused.
     */
    volatile Runnable pendingStart;
    volatile MediaPlayer player;
    private volatile Page currentPage;

    /**
     * Stops a player that finishes preparing later from starting, and stays set until resumePage.
     */
    volatile boolean paused;

    volatile long playStartMillis;

    private volatile double latencyMs = -1.0;

    public AudioManager(FarFariaApplication application) {
        stores.add(application.getImageStore());
        stores.add(application.getProductStore());
        stores.add(application.getAssetStore());
        loaderRegistry = application.getPreferences();
    }

    /**
     * Return the page most recently played.
     * @return The page most recently played, or null if nothing has been played.
     */
    public Page getCurrentPage() {
        return currentPage;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Removing the callback leaves pendingStart set, so resumePage can still run it later.
     */
    public void pause() {
        paused = true;

        if (pendingStart != null) {
            Log.i("SAM", "Pausing by removing delay callback");
            handler.removeCallbacks(pendingStart);
        }
        else if (isPlaying()) {
            Log.i("SAM", "Pausing by pausing media player");

            try {
                player.pause();

                for (PlaybackListener listener : listeners) {
                    listener.onPlaybackPaused(currentPage);
                }
            }
            catch (IllegalStateException e ) {
                Log.i("SAM", "Pausing failed: " + e);
            }
        }
    }

    /**
     * Listeners get onPlaybackPaused here, not onPlaybackEnded.
     */
    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                try {
                    player.stop();

                    for (PlaybackListener listener : listeners) {
                        listener.onPlaybackPaused(currentPage);
                    }
                }
                catch (IllegalStateException e) {
                    // The player is released below regardless.
                }
            }

            player.release();
            player = null;
        }
    }

    public void removeListener(PlaybackListener playbackListener) {
        listeners.remove(playbackListener);
    }

    /**
     * Returns the playback position of the playing page in milliseconds, corrected by a
     * running average of the observed audio latency.
     * Returns -1 if there is no media player.
     */
    public long getPlaybackPosition() {
        if (player != null) {
            final long now = System.currentTimeMillis();
            final long sinceStart = now - playStartMillis;
            final long position = player.getCurrentPosition();
            final long latency = position - sinceStart;

            if (latency > 0) {
                if (latencyMs < 0)
                    latencyMs = latency;
                else
                    latencyMs = (19 * latencyMs + latency) / 20;
            }

            return Math.max(0L, position - (long) latencyMs);
        }
        else {
            return -1L;
        }
    }

    /**
     * Preload a page's audio.
     * @param page The page to preload.
     * @param callback Called whenever the load result is known.
     */
    public void preloadPage(final Page page, final PreloadCallback callback) {
        MediaFile file = page.getVoiceOverUri();

        for (CacheStore store : stores) {
            if (store.contains(file)) {
                Log.d("SAM", "Audio already preloaded for page " + page);

                if (callback != null) {
                    callback.onPreloadResult(page, true);
                }

                return;
            }
        }

        loaderRegistry.dispatch(
                PageLoader.class,
                new CacheKey(file),
                new LoadListener<Loader, Object>() {
            @Override
            public void onSuccess(Loader job, Object result)  {
                if (callback != null) {
                    callback.onPreloadResult(page, true);
                }
            }

            @Override
            public void onError(Loader job, Exception ex) {
                if (callback != null) {
                    callback.onPreloadResult(page, false);
                }
            }
        });
    }

    /**
     * Retrieve a player for the given page. This player is not registered.
     * @param page The page to use.
     * @return The player, or null if the file has not been preloaded.
     */
    public MediaPlayer getPlayerFor(Page page) {
        MediaFile file = page.getVoiceOverUri();

        for (CacheStore store : stores) {
            if (store.contains(file)) {
                return store.createPlayer(file);
            }
        }

        return null;
    }

    /**
     * Play the given page.
     * If the page's audio is not in the cache, playback silently does not start.
     * @param page The page to play.
     * @param delayMs The number of milliseconds to delay playback.
     */
    public void playPage(final Page page, final int delayMs) {
        // Releases the previous player first, so its pending prepare or start finds it is no
        // longer current and releases itself.
        stop();

        final MediaPlayer player = getPlayerFor(page);
        // Target start time in monotonic milliseconds, taken before preparing so prepare time
        // counts against the delay.
        final long playTime = System.nanoTime() / 1000000 + delayMs;

        if (player != null) {
            Log.d("SAM", "Playing page " + page);

            // Set before preparing so the prepared listener can tell whether this player is still
            // the current one.
            this.player = player;
            this.currentPage = page;

            player.prepareAsync();
            player.setOnPreparedListener(new PlaybackPreparedListener(this, player, playTime, page));
        }
        else {
            Log.d("SAM", "Not playing page " + page + " (cache miss - audio not downloaded)");
        }
    }

    /**
     * Resume the given page, but only if it is the page that was last played.
     * @param page The page.
     * @return True if playback resumed.
     */
    public boolean resumePage(PageId page) {
        // Cleared even when no resume follows, so a later prepare is not suppressed.
        paused = false;

        if (this.player == null) {
            Log.i("SAM", "Ignoring resume - no media player");
            return false;
        }

        // Compared by reference, not by equals.
        if (page != currentPage) {
            Log.i("SAM", "Ignoring resume - page mismatch");
            return false;
        }

        if (this.player.isPlaying()) {
            Log.i("SAM", "Ignoring resume - already playing");
            return false;
        }

        // Runs the start at once, dropping any remaining delay.
        if (pendingStart != null) {
            Log.i("SAM", "Resuming by calling delay callback");
            handler.removeCallbacks(pendingStart);
            pendingStart.run();
            return true;
        }
        else {
            Log.i("SAM", "Resuming by unpausing media player");

            try {
                player.start();

                for (PlaybackListener listener : listeners) {
                    listener.onPlaybackStarted(currentPage);
                }

                return true;
            }
            catch (IllegalStateException e ) {
                Log.i("SAM", "Resuming failed: " + e);
                return false;
            }
        }
    }

    public void addListener(PlaybackListener playbackListener) {
        listeners.add(playbackListener);
    }
}
