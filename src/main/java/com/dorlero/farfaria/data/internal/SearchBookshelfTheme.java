package com.dorlero.farfaria.data.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlero.farfaria.R;

/**
 * Theme of the search screen: its layout holds the search field and suggestions; no logo, no
 * accent colour.
 */
public class SearchBookshelfTheme extends BookshelfTheme {

    @Override
    public int getLayout() {
        return R.layout.fragment_search;
    }

    @Override
    public String getName() {
        return "Search";
    }

    /** Not a land: the select location SEARCH already tells where the book was opened. */
    @Override
    public String getTrackingName() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<SearchBookshelfTheme> CREATOR = new Parcelable.Creator<SearchBookshelfTheme>() {
        @Override
        public SearchBookshelfTheme createFromParcel(Parcel source) {
            return new SearchBookshelfTheme();
        }

        @Override
        public SearchBookshelfTheme[] newArray(int size) {
            return new SearchBookshelfTheme[size];
        }
    };
}
