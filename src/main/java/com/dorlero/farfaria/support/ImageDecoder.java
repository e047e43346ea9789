package com.dorlero.farfaria.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder {
    /**
     * Decodes the stream at 1/sampleSize of the image's width and height, then closes the stream.
     * Returns null when the data is not an image. An OutOfMemoryError is left to the caller, which
     * retries at a smaller size.
     */
    public static Bitmap decode(InputStream in, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
