/*
 * Lets the user pick the shelf's sort order from fixed rows, each mapped from its view id to a
 * SortOrder in a static table. The host activity, cast to SortOrderHost in onAttach, supplies the
 * current order to highlight and receives the chosen one. Choosing a row or pressing back closes
 * the fragment through closeListener.
 */
package com.dorlero.farfaria.bookshelf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.reader.SortOrderHost;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.request.StoryListRequest.SortOrder;

public class SortFragment extends BaseBookshelfFragment
{
    /**
     * The host that receives the chosen order. It is set in onAttach only when the activity
     * implements SortOrderHost.
     */
    private SortOrderHost                    sortListener;
    
    /*
        Look up table from R.Id to SortOrder
     */
    private static final SparseArray<SortOrder> sortOptions = new SparseArray<SortOrder>();
    static
    {
        /*
            Insert all options
         */
        sortOptions.put(R.id.sort_row_most_popular,   SortOrder.POPULARITY);
        sortOptions.put(R.id.sort_row_newest,         SortOrder.PUBLISHED);
        sortOptions.put(R.id.sort_row_reading_level,  SortOrder.READING_LEVEL);
        sortOptions.put(R.id.sort_row_title_a_z,      SortOrder.TITLE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        /*
            Set the sortListener
         */
        if (activity instanceof SortOrderHost)
        {
            // Stays null otherwise, yet onCreateView and onClick dereference it, so the host must
            // implement SortOrderHost.
            sortListener = (SortOrderHost) activity;
        }
    }

    @Override
    public void onClick(View view)
    {
        /*
            Back Button
         */
        if(view.getId() == R.id.button_back)
        {
            closeListener.onClose(this);
        }
        else
        {
            /*
                Detect click on selection option
             */
            SortOrder sortOrder = sortOptions.get(view.getId());

            if(sortOrder != null)
            {
                // The host is updated first, then the fragment is closed, then the choice is
                // logged.
                sortListener.setSortOrder(sortOrder);
                closeListener.onClose(this);

                AnalyticsTracker.instance.trackSortTypeChosen(sortOrder);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /*
            Load layout from XML
         */
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_sort, container, false);

        setClickListenerById(root, R.id.button_back);

        /*
            Handle click of all options
         */
        for(int currentOption = 0; currentOption < sortOptions.size(); ++currentOption)
        {
            int    rId    = sortOptions.keyAt(currentOption);
            // Every mapped id must be a Button present in fragment_sort for this cast and the
            // calls below to work.
            Button button = (Button) root.findViewById(rId);

            /*
                Set bold font for current selected
             */
            if(sortOptions.get(rId) == sortListener.getSortOrder())
            {
                button.setSelected(true);
                button.setTypeface(null, Typeface.BOLD);
            }

            setClickListener(button);
        }

        return root;
    }
}
