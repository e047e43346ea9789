package com.dorlero.farfaria.data.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorlero.farfaria.R;

/**
 * Theme opened by a farfaria://openTheme?theme=NAME link for a land the app does not know: its
 * name is the link's theme parameter, it has no logo (the name is shown) and no accent colour.
 */
public class IntentBookshelfTheme extends BookshelfTheme {
    private final String name;

    public IntentBookshelfTheme(Intent intent) {
        this(intent.getData().getQueryParameter("theme"));
    }

    private IntentBookshelfTheme(String name) {
        this.name = name;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_bookshelf;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Parcelable.Creator<IntentBookshelfTheme> CREATOR = new Parcelable.Creator<IntentBookshelfTheme>() {
        @Override
        public IntentBookshelfTheme createFromParcel(Parcel source) {
            return new IntentBookshelfTheme(source.readString());
        }

        @Override
        public IntentBookshelfTheme[] newArray(int size) {
            return new IntentBookshelfTheme[size];
        }
    };
}
