/*
 * Stores media bytes in a size-bounded DiskLruCache under the app's cache directory, with one
 * value per key at index 0. Each read opens a snapshot, uses its stream and closes the snapshot in
 * finally, so file handles are freed on every path. I/O errors count as misses on read and are
 * swallowed on write. put aborts the editor on failure, so no partial entry is published.
 * clearCache removes a cache's directory from disk without needing an instance.
 */
package com.dorlero.farfaria.cache.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.support.ImageDecoder;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * General purpose disk cache implementation
 */
public class DiskBitmapCache implements CacheStore, CacheMarker {

    protected final DiskLruCache diskCache;

    // create in cacheDir/dirName, with the baked in max size of 50MB
    public DiskBitmapCache(Context context, String dirName) throws CacheException {
        // 50 * 1024 * 1024 = 52,428,800 bytes; past that size, DiskLruCache evicts the least
        // recently used entries.
        this(context, dirName, 50 * 1024 * 1024);
    }

    /**
     * @param context A context to determine the cache location, could not be null.
     * @param dirName The directory name to be created for the cache in the context's 
     * {@link Context#getCacheDir()}
     * @param maxSize The maximum number of bytes the cache may grow to.
     */
    public DiskBitmapCache(Context context, String dirName, long maxSize) throws CacheException {
        File diskCacheDir = cacheDirectory(context, dirName);
        try {
            // Opened with app version 1 and one value per entry, which is why every access uses
            // index 0. An IOException is rethrown as the checked CacheException, so callers must
            // handle it.
            diskCache = DiskLruCache.open(diskCacheDir, 1, 1, maxSize);
        } catch (IOException e) {
            throw new CacheException(e);
        }
    }

    public static void clearCache(Context context, String dirName) {
        try {
            File diskCacheDir = cacheDirectory(context, dirName);
            // Any failure, including a missing cache directory, is passed on, and the call returns
            // without throwing.
            deleteRecursive(diskCacheDir);
        } catch (Exception e) {
            c.b.a.a_2.a(e);
        }
    }

    // deletes a directory and all its contents
    private static void deleteRecursive(File directory) {
        if (directory == null) {
            return;
        }

        // Children are deleted first because File.delete cannot remove a non-empty directory.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // listFiles returns null on an I/O error; deleting the directory itself is still
            // attempted.
            if (files != null) {
                for (File file : files) {
                    deleteRecursive(file);
                }
            }
        }

        directory.delete();
    }

    @Override
    public boolean contains(MediaFile key) {
        boolean contains = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key.getKey());
            // Both the snapshot and its first stream must exist; an IOException leaves contains
            // false.
            contains = (snapshot != null && snapshot.getInputStream(0) != null);
        } catch (IOException ignored) {
            // If there's an error treat this as if the item was not in the cache
        } finally {
            if (snapshot != null) snapshot.close();
        }

        return contains;
    }

    @Override
    public void put(MediaFile key, byte[] data) {
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(key.getKey());

            // edit returns null while another editor is open for the same key; this write is then
            // dropped rather than waiting.
            if (editor == null) { // concurrent put in progress
                return;
            }

            writeStream(data, editor);
            diskCache.flush();
            editor.commit();
        } catch (IOException e) {
            if (editor != null) {
                try {
                    // Aborting discards the partly written value, so the key keeps its earlier
                    // entry or stays absent; an error during the abort is ignored.
                    editor.abort();
                } catch (IOException ignored) { }
            }
        }
    }

    @Override
    public MediaPlayer createPlayer(MediaFile key) {
        MediaPlayer player = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key.getKey());
            if (snapshot == null) {
                return null;
            }

            InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                // MediaPlayer needs a real file descriptor, and DiskLruCache keeps each value as a
                // plain file, so its stream is expected to be a FileInputStream. Any other type
                // raises an unchecked RuntimeException, which the IOException catch does not take,
                // but finally still closes the snapshot.
                if (in instanceof FileInputStream) {
                    FileDescriptor fd = ((FileInputStream) in).getFD();
                    MediaPlayer newPlayer = new MediaPlayer();
                    try {
                        newPlayer.setDataSource(fd);
                        player = newPlayer;
                    } catch (IOException e) {
                        newPlayer.release();
                        c.b.a.a_2.a(e);
                    }
                } else {
                    // this scenario may be possible if the DiskLruCache internals change in the future
                    throw new RuntimeException("DiskLruCache.getInputStream() " +
                            "returned an object that wasn't a FileInputStream. Perhaps " +
                            "the internals changed? MediaPlayer won't" +
                            "play from a generic InputStream, a FileInputStream is needed.");
                }
            }

        } catch (IOException e) {
            c.b.a.a_2.a(e);
        } finally {
            if (snapshot != null) {
                // Closing the snapshot after setDataSource leaves the player working, because the
                // player holds its own reference to the descriptor.
                snapshot.close();
            }
        }

        return player;
    }

    @Override
    public byte[] readBytes(MediaFile key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key.getKey());

            if (snapshot == null) {
                return null;
            }

            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];
                int bufferSize = 0;
                // Copies in 8192-byte chunks until end of stream, so the whole value ends up in
                // memory.
                while ((bufferSize = in.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, bufferSize);
                }

                return bufferedOutputStream.toByteArray();
            }
        } catch (final IOException e) {
            // treat read errors as a cache miss
        } finally {
            if (null != snapshot) {
                snapshot.close();
            }
        }

        return null;
    }

    @Override
    public Bitmap decodeBitmap(MediaFile key, int sizeFactor) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key.getKey());

            if (snapshot != null) {
                final InputStream in = snapshot.getInputStream(0);
                if (in != null) {
                    // The decode runs while the snapshot is still open; finally closes it only
                    // after decode returns or throws.
                    return ImageDecoder.decode(in, sizeFactor);
                }
            }
        } catch (IOException e) {
            // treat read errors as a cache miss
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return null;
    }

    @Override
    public void remove(MediaFile key) {
        try {
            // Removing a key that is not present is not an error; only I/O failures are passed on.
            diskCache.remove(key.getKey());
        } catch (IOException e) {
            c.b.a.a_2.a(e);
        }
    }

    /** FILE METHODS */

    // writes a byte array to a disk lru cache editor
    private void writeStream(byte[] data, DiskLruCache.Editor editor) throws IOException {
        OutputStream out = null;
        try {
            // 8 KB buffer over the editor's value file. Closing it flushes the buffer, so the data
            // is complete before put commits.
            out = new BufferedOutputStream(editor.newOutputStream(0), 8 * 1024);
            out.write(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    protected static File cacheDirectory(Context context, String dirName) throws CacheException {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            // A CacheException with no cause means there is no cache location to use.
            throw new CacheException(null);
        }

        // Only the path is built here; nothing is created on disk.
        return new File(cacheDir.getPath() + File.separator + dirName);
    }
}
