/*
 * Base class for shelves filled from the server. Subclasses build a Volley request per page,
 * loadPage queues it on the application's request queue, and results come back to this fragment's
 * listener methods. pageCount starts at Integer.MAX_VALUE, meaning unknown, and is fixed by the
 * first response. errorShown stops further loads after the first failure dialog. Responses that
 * arrive while paused wait in pendingResponse and are replayed in onResume. loadShelf cancels the
 * current request and resets both fields before a new sort or query.
 */
package com.dorlero.farfaria.bookshelf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.analytics.AnalyticsTracker.SelectLocation;
import com.dorlero.farfaria.data.json.model.StoryList;
import com.dorlero.farfaria.request.StoryListRequest;

public abstract class ServerBookshelfFragment extends AbstractBookshelfFragment
                                              implements Response.Listener<StoryList>,
                                                         Response.ErrorListener
{
    /**
     * Supplies the token sent with each request; assigned in onCreate.
     */
    protected AuthenticationManager accountManager;
    /**
     * Sentinel for "unknown" that lets paging continue until the real count is known.
     */
    protected int   pageCount  = Integer.MAX_VALUE;
    /**
     * Most recently queued request, kept so that loadShelf can cancel it.
     */
    private   Request currentRequest;
    protected boolean errorShown;
    private RequestQueue    requestQueue;
    private   boolean                       paused          = false;
    /**
     * Holds only one response: a second arrival while paused replaces the first.
     */
    private StoryList pendingResponse = null;

    /**
     * The request must report to this fragment as its listener, and its page size must match the
     * 21 divisor in onResponse.
     */
    protected abstract Request createRequest(int pageNumber);

    @Override
    protected void loadPage(int pageNumber)
    {
        Log.d("SBF", "Loading page " + pageNumber);

        // After a failure no page is requested until loadShelf clears errorShown; only the loading
        // indicator is hidden.
        if (errorShown)
        {
            hideLoadingIndicator();
            return;
        }

        Request request = createRequest(pageNumber);
        requestQueue.add(request);
        currentRequest = request;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FarFariaApplication application = getFarFariaApplication();

        if (application == null)
        {
            throw new RuntimeException("Couldn't get FarFariaApplication in SBF#onCreate()");
        }

        // requestQueue and accountManager stay null until this point, so loadPage depends on
        // onCreate having run.
        requestQueue  = application.getSettings().getRequestQueue();
        accountManager = application.getAccountManager();
    }

    @Override
    public void onPause()
    {
        // Set before the parent pauses so that any response arriving from now on is deferred.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The replay runs before super.onResume, so subclass onResume code sees the updated
        // pageCount.
        paused = false;

        if (pendingResponse != null)
        {
            onResponse(pendingResponse);
            // By the time of the replay paused is already false, so onResponse takes the normal
            // path instead of deferring again.
            pendingResponse = null;
        }

        super.onResume();
    }

    @Override
    protected SelectLocation getBookSource()
    {
        return SelectLocation.LAND;
    }

    @Override
    public int getPageCount()
    {
        return pageCount;
    }

    @Override
    public void onResponse(StoryList response)
    {
        if (paused)
        {
            pendingResponse = response;
            return;
        }

        /*
            Hide progress
         */
        getProgressBar().setVisibility(View.GONE);
        hideLoadingIndicator();

        // Float division avoids truncation: 43 stories give ceil(2.05) = 3 pages, 42 give 2, and 0
        // give 0.
        pageCount = (int) Math.ceil(response.getCount() / 21.0f);
        updateResultCount(response.getCount());

        appendBooks(response.getStories());
    }

    /**
     * Does nothing by default; SearchFragment overrides it to show the count.
     */
    protected void updateResultCount(int bookCount)
    {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError)
    {
        Log.e("SBF", "VolleyError: " + volleyError);

        /*
            Hide progress
         */
        getProgressBar().setVisibility(View.GONE);
        hideLoadingIndicator();

        // A detached fragment cannot build a dialog, so the method returns here and leaves
        // errorShown false.
        if (getActivity() == null)
        {
            return;
        }

        // Only one dialog is shown per load; later failures are logged only.
        if (!errorShown)
        {
            /*
                Show an error
             */
            android.app.AlertDialog.Builder  builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.bookshelf_load_failed_message));
            // Not cancelable, so the only way out is OK, which closes the fragment through
            // closeListener.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.button_okay, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    closeListener.onClose(ServerBookshelfFragment.this);
                }
            });
            builder.show();

            errorShown = true;
        }
    }

    @Override
    public void loadShelf(StoryListRequest.SortOrder sortOrder)
    {
        if (currentRequest != null)
        {
            currentRequest.cancel();
        }
        // Reset so the new load starts with an unknown page count and can report errors again.
        pageCount  = Integer.MAX_VALUE;
        errorShown = false;
        super.loadShelf(sortOrder);
    }
}
