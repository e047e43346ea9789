package com.dorlero.farfaria.data.internal;

/**
 * A reader entry that can play a voice-over.
 */
public interface Page extends PageId {
    boolean hasVoiceOver();

    MediaFile getVoiceOverUri();
}
