/*
 * Base for bookshelf fragments that collects callbacks from the host activity and routes view
 * clicks to one handler. onAttach keeps the activity as close, book click and bookshelf listeners
 * when it implements them. setClickListener sends clicks to this fragment's onClick, which
 * subclasses must override. listenForGlobalLayout watches one view at a time for a single layout
 * pass and calls onGlobalLayoutReady.
 */
package com.dorlero.farfaria.bookshelf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.support.LayoutUtils;

public abstract class BaseBookshelfFragment extends Fragment
        implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    /**
     * Each listener is set only when the activity implements it, and stays null otherwise.
     */
    protected FragmentCloseListener closeListener;
    protected BookClickListener bookClickListener;
    protected BookshelfListener bookshelfListener;
    /**
     * View currently waited on for a global layout, or null when none.
     */
    private View globalLayoutView;

    public interface BookClickListener {

        public void onBookClick(StoryInfo book,
                                AnalyticsTracker.SelectLocation source,
                                String land);
    }

    public interface BookshelfListener {
        public void onBookshelfAttached(AbstractBookshelfFragment fragment);
    }

    public interface FragmentCloseListener {
        public void onClose(Fragment fragment);
    }

    /**
     * With strict true a missing view throws; otherwise it is skipped.
     */
    protected void setClickListenerById(ViewGroup rootView, int id, boolean strict) {

        View clickTarget = rootView.findViewById(id);

        if (clickTarget == null) {
            if (strict) {
                throw new RuntimeException("View does not exist. Id: " + id);
            }
        }
        else {
            setClickListener(clickTarget, strict);
        }
    }

    protected void listenForGlobalLayout(View view) {

        // Calling again for the same view does nothing; a different view while one is pending
        // throws.
        if (globalLayoutView == view) {
            return;
        }
        else if (globalLayoutView != null) {
            throw new RuntimeException("listenForGlobalLayout was already called on another view");
        }

        globalLayoutView = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Called once per listenForGlobalLayout, when the layout pass arrives.
     */
    protected void onGlobalLayoutReady() {
        // Do nothing by default.
    }

    protected void setClickListener(View view) {
        setClickListener(view, true);
    }

    protected BaseFarFariaActivity getBookshelfActivity() {
        return (BaseFarFariaActivity) getActivity();
    }

    public FarFariaApplication getFarFariaApplication() {
        Activity activity = getActivity();
        // Null while the fragment is not attached to an activity.
        return activity != null ? (FarFariaApplication) activity.getApplication() : null;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FragmentCloseListener) {
            closeListener = (FragmentCloseListener) activity;
        }

        if (activity instanceof BookClickListener) {
            bookClickListener = (BookClickListener) activity;
        }

        if (activity instanceof BookshelfListener) {
            bookshelfListener = (BookshelfListener) activity;
        }
    }

    @Override public void onClick(View view) {
        // Throws so any click reaching a subclass that did not override onClick fails loudly.
        throw new RuntimeException("Must override FarFariaFragment.onClick (and don't call super.onClick in the override method!)");
    }

    @Override public final void onGlobalLayout() {

        // The hook runs before the listener is removed.
        onGlobalLayoutReady();

        if (globalLayoutView == null) {
            throw new RuntimeException("onGlobalLayout() was called even though mGlobalLayoutListenView is unset.");
        }

        // Removing the listener and clearing the view lets listenForGlobalLayout be called again,
        // with any view.
        LayoutUtils.removeOnGlobalLayoutListener(this, globalLayoutView);

        globalLayoutView = null;
    }

    protected void setClickListenerById(ViewGroup rootView, int id) {
        setClickListenerById(rootView, id, true);
    }

    protected void setClickListener(View view, boolean strict) {

        // A null view throws only in strict mode.
        if (view == null) {
            if (strict) {
                throw new RuntimeException("Null view passed to makeThisOnClickListener.");
            }
            else {
                // silent fail
            }
        }
        else {
            view.setOnClickListener(this);
        }
    }

    protected void hide(View layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    protected void openUrl(String url) {
        // Opens the URL with whatever activity handles ACTION_VIEW for it.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(browse);
    }
}
