package com.dorlero.farfaria.data.internal;

import android.os.Parcelable;

import java.net.URL;

/**
 * Look and query of one bookshelf: the layout it is shown in, its logo, background and accent
 * colour, and the theme name sent with its story request. Passed to BookshelfFragment as the
 * "THEME" parcelable.
 */
public abstract class BookshelfTheme implements Parcelable {
    /** Accent colour value meaning "no colour": the shelf keeps its layout background. */
    public static final int NO_COLOR = 0;

    /** Layout resource the bookshelf fragment inflates. */
    public abstract int getLayout();

    public abstract String getName();

    /** Name of a drawable resource used as logo, or null. */
    public String getLogoResourceName() {
        return null;
    }

    /** Logo to download, or null. */
    public URL getLogoUrl() {
        return null;
    }

    public String getTitle() {
        return getName();
    }

    /** Background drawable resource id, or 0 for none. */
    public int getDrawableResId() {
        return 0;
    }

    /** Bottom colour of the shelf's background gradient, or NO_COLOR. */
    public int getAccentColor() {
        return NO_COLOR;
    }

    /** Land label passed to analytics when a book is opened from this shelf. */
    public String getTrackingName() {
        return getName();
    }

    /** Value of the theme= parameter of the story list request. */
    public String getQueryName() {
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
