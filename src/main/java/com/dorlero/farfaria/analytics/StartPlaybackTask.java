/*
 * Starts a prepared player, from a delayed post or directly, and notifies listeners, unless the
 * manager has switched players, in which case the stale player is released.
 */
package com.dorlero.farfaria.analytics;

import android.util.Log;

class StartPlaybackTask implements Runnable {
    final PlaybackPreparedListener owner;

    StartPlaybackTask(PlaybackPreparedListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cleared first so pause and resumePage no longer treat the start as pending.
        owner.manager.pendingStart = null;

        Log.i("SAM", "[Runnable] Starting playback");

        if (owner.player != owner.manager.player) {
            owner.player.release();
        }
        else {
            // Wall-clock start time that getPlaybackPosition uses to estimate latency.
            owner.manager.playStartMillis = System.currentTimeMillis();
            owner.player.start();

            for (AudioManager.PlaybackListener listener : owner.manager.listeners) {
                listener.onPlaybackStarted(owner.page);
            }
        }
    }
}
