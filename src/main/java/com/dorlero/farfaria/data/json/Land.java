package com.dorlero.farfaria.data.json;

import android.graphics.Color;

import com.dorlero.farfaria.data.internal.BookshelfTheme;

/**
 * Bookshelf theme read from JSON. left, top, width and height describe a rectangle whose right and
 * bottom edges are derived below.
 */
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
        // Example: logo "forest" gives "bookshelf_logo_forest".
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
        // Example: top 10 and height 40 give bottom 50. getRight works the same way from left and
        // width.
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
}
