package com.dorlero.farfaria.cache.media;

/**
 * Marker interface for cache implementations.
 */
public interface CacheMarker { }
