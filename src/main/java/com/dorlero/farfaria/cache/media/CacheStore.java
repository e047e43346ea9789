package com.dorlero.farfaria.cache.media;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.data.internal.AudioFile;

/**
 * Lookups by AudioFile key. Reads, decodes and createPlayer return null on a miss. Read-only
 * stores throw from put and remove.
 */
public interface CacheStore {
    public abstract boolean contains(AudioFile key);
    public abstract MediaPlayer createPlayer(AudioFile key);
    public abstract byte[] readBytes(AudioFile key);
    public abstract void put(AudioFile key, byte[] data);
    public abstract Bitmap decodeBitmap(AudioFile key, int sizeFactor);
    public abstract void remove(AudioFile key);
}
