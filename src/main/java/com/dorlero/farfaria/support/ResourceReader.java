/*
 * Reads a raw resource into a String using the platform default charset and a buffer sized by
 * available().
 */
package com.dorlero.farfaria.support;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple helpers for reading a file from the Android resource directory.
 */
public class ResourceReader
{
    public static String readRawResource(int resourceId, Context context)
    {
        try
        {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            try
            {
                // The buffer is sized from available() and filled by a single read.
                byte buffer[] = new byte[inputStream.available()];

                inputStream.read(buffer);

                return new String(buffer);
            }
            finally
            {
                // Closed in finally, so the stream is released even when the read throws.
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            // Any IOException becomes an unchecked exception naming the resource id.
            throw new RuntimeException("Couldn't load string from resource " + resourceId);
        }
    }
}
