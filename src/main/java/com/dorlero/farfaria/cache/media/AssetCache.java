/*
 * Serves media bundled in the APK under preload_library/assets as a read-only CacheStore. The
 * constructor lists that folder once and keeps the first 40 characters of each file name as a key.
 * contains answers from that set alone, while reads, decodes and players open key + ".mp3"
 * directly. put and remove throw, because APK assets cannot be changed.
 */
package com.dorlero.farfaria.cache.media;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.support.ImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/** Read-only cache to the APK asset library */
public class AssetCache implements CacheStore {

    private AssetManager assets;
    private HashSet<String> preloadedKeys;

    public AssetCache(AssetManager assetManager) {
        assets = assetManager;

        preloadedKeys = new HashSet<String>();
        try {
            // register the bundled preload assets by their 40-character key
            String[] assetSongs = this.assets.list("preload_library/assets");
            // If listing fails, the set stays empty and contains reports a miss for every key.
            for (String asset : assetSongs) {
                // For a file named key + ".mp3" with a 40-character key, this keeps exactly the
                // key, which assetPath later turns back into the same path.
                preloadedKeys.add(asset.substring(0, 40));
            }
        } catch (IOException e) {
            c.b.a.a_2.a(e);
        }
    }

    private static String assetPath(String key) {
        // Every lookup, including decodeBitmap, maps to the ".mp3" file for the key.
        return "preload_library/assets/" + key + ".mp3";
    }

    private static String assetPathFor(MediaFile key) {
        return assetPath(key.getKey());
    }

    @Override
    public boolean contains(MediaFile key) {
        return preloadedKeys.contains(key.getKey());
    }

    @Override
    public MediaPlayer createPlayer(MediaFile key) {
        MediaPlayer player = null;
        try {
            // openFd gives a descriptor into the APK itself, so the player is handed the asset's
            // start offset and length within it. An IOException here falls to the outer catch, and
            // null is returned.
            AssetFileDescriptor afd = assets.openFd(assetPathFor(key));
            MediaPlayer newPlayer = new MediaPlayer();
            try {
                newPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player = newPlayer;
            } catch (IOException e) {
                // Releases the partly set-up player so its native resources are not held when null
                // is returned.
                newPlayer.release();
                c.b.a.a_2.a(e);
            } finally {
                // The descriptor can be closed once setDataSource returns, because the player
                // keeps its own reference to the data.
                afd.close();
            }
        } catch (IOException e) {
            c.b.a.a_2.a(e);
        }

        return player;
    }

    @Override
    public byte[] readBytes(MediaFile key) {
        try {
            final InputStream in = assets.open(assetPathFor(key));
            try {
                ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];
                int bufferSize = 0;
                // Copies in 8192-byte chunks until read returns -1; a 20,000-byte asset takes
                // reads of 8192, 8192 and 3616 bytes.
                while ((bufferSize = in.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, bufferSize);
                }

                return bufferedOutputStream.toByteArray();
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            // not in the asset library
        }

        return null;
    }

    @Override
    public void put(MediaFile key, byte[] data) {
        // The store is read-only, so adding entries is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bitmap decodeBitmap(MediaFile key, int sizeFactor) {
        try {
            final InputStream in = assets.open(assetPathFor(key));
            return ImageDecoder.decode(in, sizeFactor);
        } catch (final IOException e) {
            // not in the asset library
        }

        return null;
    }

    @Override
    public void remove(MediaFile key) {
        throw new UnsupportedOperationException();
    }
}
