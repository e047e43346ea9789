/*
 * Keeps media in the app's files directory as one plain file per key, named by key.getKey(), with
 * no size limit and no eviction. The folder is created at construction. contains is a file-exists
 * check, reads and decodes open the file directly, and put overwrites any earlier file for the
 * key. A failed write deletes the file, so a partial entry does not later count as present.
 */
package com.dorlero.farfaria.cache.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.support.ImageDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Non-evicting cache to the application's files dir */
public class FileBitmapCache implements CacheStore {

    private final File directory;

    public FileBitmapCache(Context context, String dirName) throws CacheException {
        directory = createDirectory(context, dirName);
        // The result of mkdirs is ignored. If the folder cannot be created, contains reports
        // misses and each put fails and deletes its file.
        directory.mkdirs();
    }

    @Override
    public boolean contains(MediaFile key) {
        return fileFor(key).exists();
    }

    @Override
    public byte[] readBytes(MediaFile key) {
        try {
            FileInputStream in = openStream(key);
            // A null stream means the file does not exist, which is a miss without an exception.
            if (in != null) {
                try {
                    ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[8192];
                    int bufferSize = 0;
                    while ((bufferSize = in.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, bufferSize);
                    }

                    return bufferedOutputStream.toByteArray();
                } finally {
                    in.close();
                }
            }
        } catch (final IOException e) {
            // treat read errors as a cache miss
        }

        return null;
    }

    @Override
    public void put(MediaFile key, byte[] data) {
        File file = fileFor(key);

        try {
            writeFile(data, file);
        } catch (IOException e) {
            // Without this delete, a half-written file would remain and contains would report it
            // as present.
            deleteEntry(key);
        }
    }

    @Override
    public Bitmap decodeBitmap(MediaFile key, int sizeFactor) {
        try {
            FileInputStream in = openStream(key);
            if (in != null) {
                return ImageDecoder.decode(in, sizeFactor);
            }
        } catch (final IOException e) {
            // treat read errors as a cache miss
        }

        return null;
    }

    @Override
    public void remove(MediaFile key) {
        deleteEntry(key);
    }

    /** FILE METHODS */

    // writes a byte array to a file
    private void writeFile(byte[] data, File file) throws IOException {
        OutputStream out = null;
        try {
            out = openOutputStream(file);
            out.write(data);
        } finally {
            if (out != null) {
                // Closing flushes the 8 KB buffer; an error raised here also reaches put's catch
                // and removes the file.
                out.close();
            }
        }
    }

    protected File createDirectory(Context context, String dirName) throws CacheException {
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            // A CacheException with no cause means the files directory is unavailable.
            throw new CacheException(null);
        }

        return new File(filesDir.getPath() + File.separator + dirName);
    }

    private BufferedOutputStream openOutputStream(File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
    }

    private FileInputStream openStream(MediaFile key) throws FileNotFoundException {
        File file = fileFor(key);
        if (!file.exists()) {
            // A missing file gives null instead of an exception. A file deleted between this check
            // and the open still throws FileNotFoundException, which callers treat as a miss.
            return null;
        }

        return new FileInputStream(file);
    }

    @Override
    public MediaPlayer createPlayer(MediaFile key) {
        MediaPlayer player = null;
        try {
            FileInputStream fileInputStream = openStream(key);
            if (fileInputStream != null) {
                FileDescriptor fd = fileInputStream.getFD();
                MediaPlayer newPlayer = new MediaPlayer();
                try {
                    newPlayer.setDataSource(fd);
                    player = newPlayer;
                } catch (IOException e) {
                    newPlayer.release();
                    c.b.a.a_2.a(e);
                } finally {
                    // The stream is closed once setDataSource has returned, because the player
                    // keeps its own reference to the descriptor.
                    fileInputStream.close();
                }
            }
        } catch (IOException e) {
            c.b.a.a_2.a(e);
        }

        return player;
    }

    private void deleteEntry(MediaFile key) {
        File file = fileFor(key);
        // The result of delete is ignored, so removing a missing key is silent.
        file.delete();
    }

    private File fileFor(MediaFile key) {
        // The key string is used directly as the file name inside the cache folder.
        return new File(directory, key.getKey());
    }
}
