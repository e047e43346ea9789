/*
 * Runs once a player from AudioManager.playPage has prepared. If the manager has since moved on to
 * another player, it releases this one; otherwise it schedules the start through a
 * StartPlaybackTask kept in the manager's pendingStart.
 */
package com.dorlero.farfaria.analytics;

import android.media.MediaPlayer;
import android.util.Log;

import com.dorlero.farfaria.data.internal.Page;

class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    final AudioManager manager;
    final MediaPlayer player;
    final long startAtMillis;
    final Page page;

    PlaybackPreparedListener(AudioManager manager, MediaPlayer player, long startAtMillis, Page page) {
        this.manager = manager;
        this.player = player;
        this.startAtMillis = startAtMillis;
        this.page = page;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (player != manager.player) {
            player.release();
        }
        else {
            // startAtMillis and this value both come from the nanoTime clock in milliseconds. With
            // a 500 ms request and 200 ms of preparation, 300 ms remain; with 700 ms of
            // preparation the delay is negative and playback starts at once.
            long delay = startAtMillis - System.nanoTime() / 1000000;
            // Stored even while paused, so resumePage can run it later.
            manager.pendingStart = new StartPlaybackTask(this);

            if (manager.paused) {
                Log.i("SAM", "Playback suppressed because SAM is paused");
            }
            else if (delay > 0) {
                Log.i("SAM", "Delayed playback posted");
                manager.handler.postDelayed(manager.pendingStart, delay);
            }
            else {
                Log.i("SAM", "Starting playback immediately");
                manager.pendingStart.run();
            }

            player.setOnCompletionListener(new PlaybackCompletionListener(this));
        }
    }
}
