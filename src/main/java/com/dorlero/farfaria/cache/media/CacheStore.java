package com.dorlero.farfaria.cache.media;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.data.internal.MediaFile;

/**
 * Lookups by MediaFile key. Reads, decodes and createPlayer return null on a miss. Read-only
 * stores throw from put and remove.
 */
public interface CacheStore {
    public abstract boolean contains(MediaFile key);
    public abstract MediaPlayer createPlayer(MediaFile key);
    public abstract byte[] readBytes(MediaFile key);
    public abstract void put(MediaFile key, byte[] data);
    public abstract Bitmap decodeBitmap(MediaFile key, int sizeFactor);
    public abstract void remove(MediaFile key);
}
