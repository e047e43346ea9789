/*
 * Loads a themed bookshelf from the server one page at a time. The theme is read lazily from the
 * fragment arguments under "THEME", and it is used both for each page request and for the
 * shelf-viewed analytics event. Paging state lives in the parent class, and its pageCount and
 * errorShown fields decide on resume whether the progress bar shows.
 */
package com.dorlero.farfaria.bookshelf;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.BookshelfTheme;
import com.dorlero.farfaria.request.StoryListRequest;

public class BookshelfFragment extends ServerBookshelfFragment
{
    /**
     * Null until the first getTheme call, then cached for the life of the fragment.
     */
    private BookshelfTheme theme;

    @Override
    protected Request createRequest(int pageNumber)
    {
        // Page size 21 must match the divisor in ServerBookshelfFragment.onResponse.
        return new StoryListRequest(getTheme(),
                getShelf(),
                accountManager.getToken(),
                21,
                pageNumber,
                this,
                this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // pageCount stays at Integer.MAX_VALUE until a response arrives, and the parent resets it
        // in loadShelf. The spinner therefore shows only while the first page is still pending and
        // no error dialog has been raised.
        if (pageCount == Integer.MAX_VALUE && !errorShown)
        {
            getProgressBar().setVisibility(View.VISIBLE);
        }
        else
        {
            getProgressBar().setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AnalyticsTracker.instance.trackBookshelfViewed(getTheme().getName());
    }

    /**
     * Throws rather than returning null, so a fragment built without arguments or without a
     * parcelled theme fails at its first use.
     */
    @Override
    protected BookshelfTheme getTheme()
    {
        if (theme == null)
        {
            Bundle arguments = getArguments();
            if (arguments == null)
            {
                throw new RuntimeException("SBF created without arguments.");
            }

            theme = arguments.getParcelable("THEME");
            if (theme == null)
            {
                throw new RuntimeException("SBF created without parceled theme.");
            }
        }
        return theme;
    }
}
