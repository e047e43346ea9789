package com.dorlero.farfaria.data.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlero.farfaria.R;

/**
 * Theme of the Favorites shelf (the stories kept on the device): no logo, no accent colour.
 */
public class FavoritesBookshelfTheme extends BookshelfTheme {

    @Override
    public int getLayout() {
        return R.layout.fragment_favorites;
    }

    @Override
    public String getName() {
        return "Favorites";
    }

    /** Not a land: the select location FAVORITES already tells where the book was opened. */
    @Override
    public String getTrackingName() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<FavoritesBookshelfTheme> CREATOR = new Parcelable.Creator<FavoritesBookshelfTheme>() {
        @Override
        public FavoritesBookshelfTheme createFromParcel(Parcel source) {
            return new FavoritesBookshelfTheme();
        }

        @Override
        public FavoritesBookshelfTheme[] newArray(int size) {
            return new FavoritesBookshelfTheme[size];
        }
    };
}
