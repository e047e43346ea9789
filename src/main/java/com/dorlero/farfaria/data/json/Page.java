/*
 * One story page read from JSON, giving its background image, optional voice-over and text, with
 * media locations built under the page's id. Tap hotspots are parsed lazily from a space-separated
 * pinspot string into a chain in which each Hotspot is given the one before it, and the array is
 * cached in a transient field.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.Hotspot;
import com.dorlero.farfaria.support.ImageSelectionHelper;

public class Page extends BasePage {
    private String _id;
    private String background_image_filename;
    private String voice_over_filename;
    private transient Hotspot[] hotspots;
    private String text;
    private String pinspot;

    @Override
    public MediaFile getVoiceOverUri() {
        // Returns null, not a MediaFile, when the page has no voice-over filename.
        if(!hasVoiceOver())
            return null;

        return MediaFile.fromUri(MediaFile.PAGE_AUDIO_BASE_URI.buildUpon()
                .appendPath(_id).appendPath(voice_over_filename).build());
    }

    @Override
    public boolean hasVoiceOver() {
        return voice_over_filename != null;
    }

    @Override
    public MediaFile getBackgroundUri() {
        // The background path is the page image base, then the page id, then the file name as
        // adjusted by resourcePath.
        return MediaFile.fromUri(MediaFile.PAGE_IMAGE_BASE_URI.buildUpon()
                .appendPath(_id).appendPath(ImageSelectionHelper.resourcePath(background_image_filename)).build());
    }

    @Override
    public Hotspot[] getHotspots() {
        // Built once per object; transient keeps the derived array out of serialisation.
        if( hotspots == null ) {
            // With no pinspot string the result is an empty array and no finalizer hotspot is
            // added.
            if( pinspot == null ) {
                hotspots = new Hotspot[0];
            } else {
                // Each space-separated token becomes one hotspot; two tokens give a three-entry
                // array, the last being the added finalizer.
                String[] tokens = pinspot.split(" ");
                hotspots = new Hotspot[tokens.length + 1]; // Leaving room for invisible finalizer hotspot

                Hotspot before = null;
                for(int i = 0; i < tokens.length; ++i) {
                    hotspots[i] = new Hotspot(tokens[i], before);
                    before = hotspots[i];
                }
                // The finalizer is built from a fixed token and chained after the last parsed
                // hotspot.
                hotspots[tokens.length] = new Hotspot("1000:0:0", before);
            }
        }
        return hotspots;
    }

    @Override
    public String getText() {
        return text;
    }
}
