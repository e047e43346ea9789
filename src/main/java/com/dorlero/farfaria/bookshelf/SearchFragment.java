/*
 * Turns the server shelf into a search screen. The editor's search action records the text as a
 * recent search and runs it, and the parent then pages results through createRequest using the
 * stored query. Recent searches are a JSON list in session preferences under "CO", kept newest
 * first and capped at MAX_SUGGESTIONS, and they are drawn as buttons in the suggestions panel
 * beside pre-defined buttons. onClick sends any button inside that panel to performSearch and the
 * clear button to emptying the field. Every other click goes to the parent.
 */
package com.dorlero.farfaria.bookshelf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.AnalyticsTracker.SelectLocation;
import com.dorlero.farfaria.data.internal.BookshelfTheme;
import com.dorlero.farfaria.data.internal.SearchBookshelfTheme;
import com.dorlero.farfaria.request.StoryListRequest;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.LayoutUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Allows users to search for books.
 */
public class SearchFragment extends ServerBookshelfFragment
                            implements TextView.OnEditorActionListener,
                                       TextWatcher
{
    /**
     * Cap on stored recent searches: adding a new term cuts the list back to eight.
     */
    private static final int MAX_SUGGESTIONS = 8;
    private final BookshelfTheme theme = new SearchBookshelfTheme();
    private EditText searchEditText;
    private View    noResultsView;
    private View    suggestionsView;
    /**
     * Sent by createRequest for every page, and only performSearch assigns it.
     */
    private String  query;
    private TextView resultCountView;
    private View     clearButton;
    private ImageView maskView;

    /**
     * Matches a single letter, digit or underscore. Because it is used with find(), one such
     * character anywhere in the text is enough.
     */
    private final Pattern wordPattern = Pattern.compile("[\\w\\d]");
    /**
     * -1 means the base has not been captured yet; onScrollOffset fills it on its first call.
     */
    private int basePaddingBottom = -1;

    public SearchFragment()
    {

    }

    /**
     * Moves the term to the front, dropping an earlier equal entry, then truncates. With [a, b, c]
     * stored, adding b gives [b, a, c]. With eight stored, a new term pushes out the oldest.
     */
    private void addRecentSearch(String search)
    {
        List<String> recentSearches = loadRecentSearches();

        // remove(Object) drops only the first equal entry, and the match is case-sensitive.
        recentSearches.remove(search);
        recentSearches.add(0, search);

        recentSearches = recentSearches.subList(0, Math.min(recentSearches.size(), MAX_SUGGESTIONS));
        saveRecentSearches(recentSearches);
    }

    /**
     * Shared by the editor action and the suggestion buttons. Only the editor path also calls
     * addRecentSearch, so clicking a button does not reorder the recent list.
     */
    private void performSearch(String search)
    {
        /*
            Hide suggestions if they were being shown
         */
        suggestionsView.setVisibility(View.GONE);

        /*
            Show the search in the text field
         */
        searchEditText.setText(search);

        /*
            Update the query and load it
         */
        searchEditText.postDelayed(new Runnable()
        {
            public void run()
            {
                // Deferred by 20 ms so the caret is placed at the end after setText has taken
                // effect.
                searchEditText.setSelection(searchEditText.getText().length());
            }
        }, 20);

        // Must be set before loadShelf, because every page request built by createRequest reads
        // it.
        query = search;
        AnalyticsTracker.instance.trackSearch(query);

        hideKeyboard();
        noResultsView.setVisibility(View.GONE);

        // The parent's loadShelf cancels any in-flight request and resets pageCount and errorShown
        // before loading.
        loadShelf(StoryListRequest.SortOrder.POPULARITY);
    }

    /**
     * Needs the edit text's window token, so onCreateView must already have run.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    @Override
    protected Request createRequest(int page)
    {
        // Page size 21 must match the 21.0f divisor that ServerBookshelfFragment.onResponse uses to
        // compute pageCount.
        return new StoryListRequest(query,
                getShelf(),
                accountManager.getToken(),
                21,
                page,
                this,
                this);
    }

    /**
     * Called by the parent with the total count on each response. A count of 0 shows the
     * no-results view instead of the label; 1 gives "We found 1 STORY for ..." and 5 gives "We
     * found 5 STORIES for ...".
     */
    @Override
    protected void updateResultCount(int bookCount)
    {
        noResultsView.setVisibility(bookCount == 0 ? View.VISIBLE : View.GONE);
        resultCountView.setVisibility(bookCount > 0  ? View.VISIBLE : View.GONE);

        if (bookCount == 1)
        {
            resultCountView.setText("We found 1 STORY for \"" + query + "\"");
        }
        else
        {
            resultCountView.setText("We found " + bookCount + " STORIES for \"" + query + "\"");
        }
    }

    @Override
    public void onClick(View view)
    {
        /*
            Handle recent buttons
         */
        if (isRecentButton(view))
        {
            // The button's label is used as the search text, for recent and pre-defined buttons
            // alike.
            performSearch(((Button) view).getText().toString());
        }
        else if(view.getId() == R.id.button_clear_text)
        {
            // Setting empty text also fires onTextChanged, which hides the clear button as well.
            searchEditText.setText("");
            clearButton.setVisibility(View.GONE);
        }
        else
        {
            super.onClick(view);
        }
    }

    /**
     * Builds on the parent's view. It paints a full-screen gradient, wires the search field, hides
     * the no-results, count and clear views until they are needed, fills the suggestions and sets
     * the mask image.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        /*
            Set background to solid gradient fill
         */
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point   size    = new Point();

        // The display size in pixels sets the size of the gradient bitmap.
        display.getSize(size);

        LayoutUtils.setBackground(view, LayoutHelper.createGradientWithOpacity(size.x, size.y, 1.0f));

        searchEditText = (EditText) view.findViewById(R.id.edittext_search);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);

        noResultsView = view.findViewById(R.id.search_no_results);
        noResultsView.setVisibility(View.GONE);

        suggestionsView = view.findViewById(R.id.suggestions);
        populateRecentButtons(inflater);

        resultCountView = (TextView) view.findViewById(R.id.search_result_count);
        resultCountView.setVisibility(View.GONE);

        clearButton = view.findViewById(R.id.button_clear_text);
        clearButton.setVisibility(View.GONE);
        setClickListener(clearButton);
        
        maskView = (ImageView) view.findViewById(R.id.mask);
        // The host must be a HomeActivity, or this cast fails.
        maskView.setImageBitmap(((HomeActivity) getBookshelfActivity()).captureHeaderBitmap());

        return view;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Only the search action is consumed. It returns true even when the text had no word
        // characters and nothing was searched; every other action returns false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            final String search = searchEditText.getText().toString();
            // Skips blank or punctuation-only input: "  ?" is ignored, while "a?" is searched.
            if (hasWordChars(search))
            {
                addRecentSearch(search);
                performSearch(search);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        // Hidden before the parent pauses so the keyboard does not linger over the next screen.
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AnalyticsTracker.instance.trackSearchOpened();
        
        // Focus is requested before showSoftInput so the keyboard opens for this field on every
        // start.
        searchEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected SelectLocation getBookSource()
    {
        // Overrides the parent's LAND source.
        return SelectLocation.SEARCH;
    }

    @Override
    protected BookshelfTheme getTheme()
    {
        return theme;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Reads the field itself rather than s, and shows the clear button only when the text is
        // non-empty.
        String search = searchEditText.getText().toString();
        clearButton.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /*
        Recent Searches
     */
    public List<String> loadRecentSearches()
    {
        SharedPreferences prefs = SessionManager.openSessionPrefs(getActivity());
        // Returns a new empty list when nothing is stored. Otherwise it returns the list Gson
        // parses, which addRecentSearch then edits.
        String json = prefs.getString("CO", null);

        if (json == null)
        {
            return new ArrayList<String>();
        }
        else
        {
            Gson gson = new Gson();

            // The anonymous TypeToken subclass keeps the ArrayList<String> type argument, which
            // erasure would otherwise lose, so Gson builds a list of strings.
            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            return gson.fromJson(json, type);
        }
    }

    /**
     * Rebuilds the recent buttons from scratch and makes the panel visible, hiding the recent
     * label when the list is empty. Pre-defined buttons come from the layout and only get this
     * fragment as their click listener.
     */
    private void populateRecentButtons(LayoutInflater layoutInflater)
    {
        List<String> recents = loadRecentSearches();

        suggestionsView.setVisibility(View.VISIBLE);

        ViewGroup parent = (ViewGroup) suggestionsView.findViewById(R.id.recent_buttons);
        // Clears old buttons so that repeated calls do not stack duplicates.
        parent.removeAllViews();
        
        if(recents.size() == 0)
        {
            suggestionsView.findViewById(R.id.recent_label).setVisibility(View.GONE);
        }
        
        /*
            Populate recent searches
         */
        for (String recent : recents)
        {
            // Inflated against parent for its layout params but not attached, so the addView below
            // attaches each button exactly once.
            Button button = (Button) layoutInflater.inflate(R.layout.recent_search_button, parent, false);
            button.setText(recent);
            button.setOnClickListener(this);
            parent.addView(button);
        }

        /*
            Handle clicks of pre-defined buttons
         */
        parent = (ViewGroup) suggestionsView.findViewById(R.id.suggestion_buttons);
        int children = parent.getChildCount();

        // Only direct Button children of suggestion_buttons get the listener.
        for (int childIdx = 0; childIdx < children; ++childIdx)
        {
            View child = parent.getChildAt(childIdx);

            if (child instanceof Button)
            {
                child.setOnClickListener(this);
            }
        }
    }

    /**
     * Walks up the parent chain and returns true for any Button anywhere under suggestionsView.
     * That covers recent and pre-defined buttons alike.
     */
    private boolean isRecentButton(View view)
    {
        if(!(view instanceof Button))
        {
            return false;
        }

        ViewParent parent = view.getParent();

        while(parent != null)
        {
            if(parent == suggestionsView)
            {
                return true;
            }

            parent = parent.getParent();
        }

        return false;
    }

    public void saveRecentSearches(List<String> searches)
    {
        // Written as JSON under the same key loadRecentSearches reads. apply() saves
        // asynchronously.
        String json = new Gson().toJson(searches);

        SharedPreferences prefs = SessionManager.openSessionPrefs(getActivity());
        prefs.edit().putString("CO", json).apply();
    }

    private boolean hasWordChars(String search)
    {
        return wordPattern.matcher(search).find();
    }

    /**
     * Keeps the count label tracking the scroll. The first call stores padding plus offset as the
     * base, and each call sets bottom padding to base minus offset. With padding 10 at offset 3,
     * the base is 13, and a later offset of 8 gives 5. Left, top and right padding become 0.
     */
    @Override
    public void onScrollOffset(int offset)
    {
        Log.w("SBF", "onScrollPositionChanged " + offset);

        if (basePaddingBottom < 0)
        {
            basePaddingBottom = resultCountView.getPaddingBottom() + offset;
        }
        resultCountView.setPadding(0, 0, 0, basePaddingBottom - offset);
    }

    @Override
    public boolean shouldShowShelf()
    {
        return false;
    }
}
