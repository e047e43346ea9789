package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.PageSpread;
import com.dorlero.farfaria.data.internal.JsonSavable;

import java.util.ArrayList;
import java.util.List;

/**
 * The story class represents a single story fully, with all associated info.
 *
 * The class follows roughly the pattern of how the fields appear in the
 * story json.
 *
 */

public class Story extends Book implements JsonSavable {

    //
    // vvv Direct JSON mapping...
    String  slug;
    String        cover_voice_over_filename;
    boolean spread_layout;
    Person[] people;
    private Page[] pages;

    //
    // vvv Things we build afterwards...
    private transient PageSpread[] cachedSpreads;
    /**
     * Transient fields are set after loading and are never read from JSON.
     */
    private transient long timestamp;
    private transient String rawJson;
    private transient StoryByline byline;

    public Story() {   }

    /**
     * Pairs pages 2i and 2i+1. With an odd page count the last page is left out, because
     * getSpreadCount rounds down.
     */
    private PageSpread[] buildSpreads() {
        PageSpread[] result = new PageSpread[getSpreadCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PageSpread(pages[i * 2], pages[i * 2 + 1]);
        }
        return result;
    }

    @Override
    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    /**
     * Cover art comes first, then each page's background. In spread layout, each spread's audio is
     * added as well.
     */
    public List<MediaFile> getPageUris() {
        List<MediaFile> uris = new ArrayList<MediaFile>();
        uris.add(getByline().getCoverArtUri());
        for (BasePage page : getPageItems()) {
            uris.add(page.getBackgroundUri());
            if (isSpreadLayout()) {
                // The cast holds because getPageItems returns PageSpread items in spread layout.
                uris.add(((PageSpread) page).getLeftBackgroundUri());
            }
        }
        return uris;
    }

    /**
     * Page and image URIs come before audio URIs.
     */
    public List<MediaFile> getAllUris() {
        List<MediaFile> uris = new ArrayList<MediaFile>();
        uris.addAll(getPageUris());
        uris.addAll(getAudioUris());
        return uris;
    }

    public List<MediaFile> getAudioUris() {
        List<MediaFile> uris = new ArrayList<MediaFile>();
        // The cover voice-over is always added. Pages are added only when they have a voice-over.
        uris.add(getByline().getVoiceOverUri());
        for( BasePage page : getPageItems() ) {
            if(page.hasVoiceOver())
                uris.add(page.getVoiceOverUri());
        }
        return uris;
    }

    public StoryByline getByline() {
        if(byline == null)
            byline = new StoryByline(this);
        return byline;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSlug() {
        return slug;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getSpreadCount() {
        // Example: 10 pages in spread layout give 5 spreads, and 7 pages give 3.
        return pages.length / (spread_layout ? 2 : 1);
    }

    public BasePage[] getPageItems() {
        // Without spreads this returns the page array itself. With spreads it returns cached
        // PageSpread pairs.
        if( !isSpreadLayout() ) {
            return pages;
        } else {
            if(cachedSpreads == null)
                cachedSpreads = buildSpreads();
            return cachedSpreads;
        }
    }

    public boolean isSpreadLayout() {
        return spread_layout;
    }

    /**
     * True when the story holds what reading needs: its pages and its metadata. A stored story
     * without them is fetched again.
     */
    public boolean isComplete() {
        return pages != null && metadatum != null;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
