/*
 * One entry in a section: a story, a link URL, or neither, with an optional image and caption.
 * getResolvedStory prefers a StoryInfo set through fromStory over the story parsed from JSON.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.StoryInfo;

public class SectionItem {
    public enum ItemKind {
        STORY,
        URL,
        UNKNOWN
    }

    private ImageSet image;
    private Book story;
    private String url;
    private String caption;
    private transient StoryInfo source;

    /**
     * Only source is set, so image, caption and url stay null for items built this way.
     */
    public static SectionItem fromStory(StoryInfo story) {
        SectionItem result = new SectionItem();
        result.source = story;
        return result;
    }

    public String getCaption() { return caption; }

    public ImageSet getImage() {
        return image;
    }

    public StoryInfo getResolvedStory() {
        return source == null ? story : source;
    }

    public ItemKind getItemKind() {
        // A story wins over a URL when both are present; an empty URL string counts as no URL and
        // gives UNKNOWN.
        if( story != null || source != null) {
            return ItemKind.STORY;
        } else if( url != null && url.length() > 0 ) {
            return ItemKind.URL;
        } else {
            return ItemKind.UNKNOWN;
        }
    }

    public String getUrl() {
        return url;
    }
}
