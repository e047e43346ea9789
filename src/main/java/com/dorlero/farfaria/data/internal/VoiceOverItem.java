package com.dorlero.farfaria.data.internal;

/**
 * Base of the playable entries (the byline and the pages).
 */
public abstract class VoiceOverItem implements Page {
    @Override
    public abstract boolean hasVoiceOver();

    @Override
    public abstract MediaFile getVoiceOverUri();
}
