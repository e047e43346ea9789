/*
 * Declares what each page shown in a story supplies beyond its voice-over: a background media
 * file, tap hotspots and text.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.internal.Hotspot;
import com.dorlero.farfaria.data.internal.VoiceOverItem;

public abstract class BasePage extends VoiceOverItem {
    public abstract MediaFile getBackgroundUri();
    public abstract Hotspot[] getHotspots();
    public abstract String getText();
}
