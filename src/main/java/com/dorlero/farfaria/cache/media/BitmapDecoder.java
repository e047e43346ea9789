/*
 * Reads or decodes one MediaFile key from an ordered list of CacheStores. Each lookup asks the
 * stores in the given order and uses only the first one that reports contains. If that store then
 * returns null, later stores are not tried. decodeFull adds an out-of-memory ladder on top, trying
 * sample factors 1, 2 and 4 and reporting each downgrade through ErrorReporter.
 */
package com.dorlero.farfaria.cache.media;

import android.graphics.Bitmap;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.support.ErrorReporter;

/**
 * Decodes a bitmap for a key from the first store that contains it.
 */
public class BitmapDecoder {

    /**
     * These are non-static inner classes, so each needs a decoder instance. They are built only
     * inside decodeFull and passed to ErrorReporter, never thrown.
     */
    public abstract class DecodeException extends RuntimeException {
        public DecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public class HalfDecodeException extends DecodeException {
        public HalfDecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public class QuarterDecodeException extends DecodeException {
        public QuarterDecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public class EmptyDecodeException extends DecodeException {
        public EmptyDecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final MediaFile key;
    private final CacheStore[] stores;

    public BitmapDecoder(MediaFile key, CacheStore... stores) {
        this.key = key;
        this.stores = stores;
    }

    /**
     * Returns null when no store contains the key, which includes the case of an empty stores
     * array.
     */
    protected Bitmap decodeWithFallback(int sampleFactor) {
        for (CacheStore store : stores) {
            if (store.contains(key)) {
                return store.decodeBitmap(key, sampleFactor);
            }
        }
        return null;
    }

    public final Bitmap decodeSampled(int sampleFactor) {
        return decodeWithFallback(sampleFactor);
    }

    public byte[] readBytes() {
        for (CacheStore store : stores) {
            if (store.contains(key)) {
                return store.readBytes(key);
            }
        }
        return null;
    }

    // attempt to decode the full bitmap, but downgrade to smaller sizes if we run into OOM's
    public final Bitmap decodeFull() {
        try {
            // shoot for the full-size decode first
            return decodeWithFallback(1);
        } catch (OutOfMemoryError e) {
            try {
                // if we fail, attempt half-size
                Bitmap halfDecode = decodeWithFallback(2);
                // Reported only after the half-size decode has succeeded; if that decode also runs
                // out of memory, the next catch handles it with e2 instead.
                ErrorReporter.report(new HalfDecodeException("OOM on full bitmap, returned half decode.", e));
                return halfDecode;
            } catch (OutOfMemoryError e2) {
                try {
                    // double fallback to quarter-size
                    Bitmap quarterDecode = decodeWithFallback(4);
                    // As with the half-size case, the report is made only once the quarter-size
                    // decode has returned.
                    ErrorReporter.report(new QuarterDecodeException("OOM on full and half bitmap, returned quarter decode.", e2));
                    return quarterDecode;
                } catch (OutOfMemoryError e3) {
                    // if that fails, give up and return an empty bitmap
                    ErrorReporter.report(new EmptyDecodeException("OOM on full, half and quarter bitmap, returning empty bitmap.", e3));
                    // A 1x1 RGB_565 bitmap (2 bytes of pixels) is returned, so callers get a
                    // non-null bitmap even after three out-of-memory failures.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                }
            }
        }
    }
}
