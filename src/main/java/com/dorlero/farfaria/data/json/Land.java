/*
 * A bookshelf theme read from JSON: a named land with a logo, an accent colour string and a
 * rectangle given by left, top, width and height. getAccentColor parses the colour string with
 * Color.parseColor, which throws IllegalArgumentException on a string it cannot read. Rectangle
 * edges are derived from the stored origin and size. writeToParcel writes the seven JSON fields in
 * a fixed order and CREATOR reads them back in that same order, so the two must change together.
 */
package com.dorlero.farfaria.data.json;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorlero.farfaria.R;

import com.dorlero.farfaria.data.internal.BookshelfTheme;

public class Land extends BookshelfTheme {
    private String name;
    private String logo;
    private String accent;
    private int left, top, width, height;

    private transient int cachedColor = -1;

    @Override
    public int getAccentColor() {
        if( cachedColor < 0 )
            cachedColor = Color.parseColor(accent);
        return cachedColor;
    }

    @Override
    public int getDrawableResId() {
        return 0;
    }

    @Override
    public String getLogoResourceName() {
        // Logo names are prefixed, so logo "x" gives the resource name "bookshelf_logo_x".
        return "bookshelf_logo_" + logo;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public int getBottom() {
        // Edges are derived from origin and size: top 10 with height 50 gives bottom 60, and right
        // is left plus width in the same way.
        return top + height;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return left + width;
    }

    public int getTop() {
        return top;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_bookshelf;
    }

    /** The parcel carries the JSON fields. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in CREATOR; cachedColor is not written.
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(accent);
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Land> CREATOR = new Parcelable.Creator<Land>() {
        @Override
        public Land createFromParcel(Parcel source) {
            // Fields are read in exactly the order writeToParcel writes them; the transient
            // cachedColor starts at its initial -1.
            Land land = new Land();
            land.name = source.readString();
            land.logo = source.readString();
            land.accent = source.readString();
            land.left = source.readInt();
            land.top = source.readInt();
            land.width = source.readInt();
            land.height = source.readInt();
            return land;
        }

        @Override
        public Land[] newArray(int size) {
            return new Land[size];
        }
    };
}
