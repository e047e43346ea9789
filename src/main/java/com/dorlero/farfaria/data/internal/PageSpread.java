package com.dorlero.farfaria.data.internal;

import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.Page;

/**
 * A two-page spread. The background and text are the right page's, the left page's come from
 * the getLeft getters. The spread plays the left page's voice-over, where its narration starts,
 * with that page's hotspots.
 */
public class PageSpread extends BasePage {
    private final Page left;
    private final Page right;

    public PageSpread(Page left, Page right) {
        this.left = left;
        this.right = right;
    }

    public MediaFile getLeftBackgroundUri() {
        return left.getBackgroundUri();
    }

    public String getLeftText() {
        return left.getText();
    }

    @Override
    public MediaFile getBackgroundUri() {
        return right.getBackgroundUri();
    }

    @Override
    public String getText() {
        return right.getText();
    }

    @Override
    public Hotspot[] getHotspots() {
        return left.getHotspots();
    }

    @Override
    public boolean hasVoiceOver() {
        return left.hasVoiceOver();
    }

    @Override
    public MediaFile getVoiceOverUri() {
        return left.getVoiceOverUri();
    }
}
