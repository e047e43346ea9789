package com.dorlero.farfaria.data.internal;

/**
 * What a list needs to show a story: a full Book or a light StoryPreview.
 */
public interface StoryInfo {
    String getId();

    String getTitle();

    char getLevel();

    MediaFile getThumbnailUri();

    /**
     * True for a recently published story (the "new" decal).
     */
    boolean isNew();
}
