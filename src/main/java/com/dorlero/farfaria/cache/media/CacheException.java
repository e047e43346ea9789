package com.dorlero.farfaria.cache.media;

import java.io.IOException;

/**
 * Thrown when a cache location cannot be determined or the disk cache
 * cannot be opened; wraps the underlying IOException, if any.
 */
public class CacheException extends Exception {

    /**
     * The cause may be null, as when no cache or files directory exists.
     */
    public CacheException(IOException cause) {
        super(cause);
    }

}
