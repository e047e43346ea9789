/*
 * Handles the end of a prepared player's audio. Only while that player is still the manager's
 * current one does it clear the manager's player field and send onPlaybackEnded; the player is
 * released in every case.
 */
package com.dorlero.farfaria.analytics;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlaybackPreparedListener owner;

    PlaybackCompletionListener(PlaybackPreparedListener owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (owner.player == owner.manager.player) {
            owner.manager.player = null;

            for (AudioManager.PlaybackListener listener : owner.manager.listeners) {
                listener.onPlaybackEnded(owner.page);
            }
        }

        owner.player.release();
    }
}
