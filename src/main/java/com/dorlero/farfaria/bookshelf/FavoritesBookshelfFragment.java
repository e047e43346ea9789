/*
 * Shows the stories recorded by the application's analytics as a single-page shelf, newest
 * timestamp first. loadPage collects them and, after a 500 ms post (or at once when there is no
 * view), appends them, styles the grid and hides both loading indicators. onStart clears the shelf
 * so each start can reload the list. Sort and close buttons are hidden, and the grid uses a list
 * adapter backed by the content manager.
 */
package com.dorlero.farfaria.bookshelf;

import android.view.View;
import android.widget.ArrayAdapter;

import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.BookshelfTheme;
import com.dorlero.farfaria.data.internal.FavoritesBookshelfTheme;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.support.BookListAdapter;
import com.dorlero.farfaria.support.LayoutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class FavoritesBookshelfFragment extends AbstractBookshelfFragment {

    private List<Story> getFavorites() {

        // Null when detached from an activity.
        if (getFarFariaApplication() == null) {
            return null;
        }

        Set<Story> favorites = getFarFariaApplication().getAnalytics().getStories();

        List<Story> books = new ArrayList<Story>(favorites);

        // Sorts descending by timestamp, so a story at 200 comes before one at 100. Explicit
        // comparisons avoid narrowing a long difference to int.
        Collections.sort(books, new Comparator<Story>() {
            @Override public int compare(Story story1, Story story2) {

                long time1 = story1.getTimestamp();
                long time2 = story2.getTimestamp();

                if (time1 < time2) {
                    return 1;
                }
                else if (time1 > time2) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });

        return books;
    }

    private void applyGridBackground() {

        // Applies two semi-transparent white shades to the grid.
        LayoutHelper.applyGridBackground(getGridView(), 0xAAFFFFFF, 0x33FFFFFF);
    }

    @Override protected void loadPage(int page) {

        // Read when the request is made, not when the populate step runs.
        final List<Story> favorites = getFavorites();

        Runnable populate = new Runnable() {
            @Override public void run() {

                applyGridBackground();

                // Each Story is passed on as a Book.
                appendBooks(favorites.toArray(new Story[favorites.size()]));
                hideLoadingIndicator();
                getProgressBar().setVisibility(View.GONE);
            }
        };

        View rootView = getView();

        if (rootView != null) {
            // The 500 ms post lets the progress bar show before the grid appears.
            rootView.postDelayed(populate, 500);
        }
        else {
            populate.run();
        }
    }

    private final BookshelfTheme theme = new FavoritesBookshelfTheme();

    @Override public void onStart() {
        // Clearing the shelf first means onStart reloads the favorites whenever the host's sort
        // order is not null.
        setShelf(null);
        super.onStart();
    }

    /**
     * A single page, so loadNextPage requests only once per loadShelf.
     */
    @Override protected int getPageCount() {
        return 1;
    }

    @Override protected AnalyticsTracker.SelectLocation getBookSource() {
        return AnalyticsTracker.SelectLocation.FAVORITES;
    }

    @Override protected BookshelfTheme getTheme() {
        return theme;
    }

    @Override protected boolean isCloseVisible() {
        return false;
    }

    @Override protected boolean isSortVisible() {
        return false;
    }

    /**
     * Returns null when detached, since the content manager comes from the application.
     */
    @Override protected ArrayAdapter<Book> createAdapter(List<Book> books) {

        if (getFarFariaApplication() == null) {
            return null;
        }

        return new BookListAdapter(getActivity(),
                                      books,
                                      getFarFariaApplication().getContentManager());
    }
}
