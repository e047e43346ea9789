/*
 * Builds the end-of-book page. The constructor wires each button found in the chosen layout to
 * onClick, sets button visibility from build flags, binds the finished story's cover, and requests
 * a recommended-book list with this view as the listener. onSuccess fills the grid and reveals its
 * label, and grid items and other book views go through openStory. onShow hands the favorite
 * button to the ReadingController and release passes null back, so the two calls pair up.
 */
package com.dorlero.farfaria.views.pageview;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.loader.BookLoader;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.internal.PostStoryPage;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.model.StoryList;
import com.dorlero.farfaria.support.BookAdapter;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.LevelBadges;
import com.dorlero.farfaria.support.StoreLauncher;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.modal.ParentalGateDialog;

import java.util.Arrays;
import java.util.List;

public class PostStoryPageView extends PageView implements LoadListener<BookLoader, StoryList>,
        View.OnClickListener {
    /**
     * Kept as the app's own activity type because clicks need its back handling, book opening,
     * network check and app services.
     */
    private final BaseFarFariaActivity activity;
    private final ImageLoader imageCache;
    private final PostStoryPage book;

    private final ReadingController actions;

    private final BookView bookView;
    private final GridView recommendedGrid;
    private final View recommendedLabel;

    private final ImageButton favoriteButton;

    public PostStoryPageView(BaseFarFariaActivity act, ImageLoader cache, LegacyDispatcher dispatcher,
                             PostStoryPage book, ReadingController actions,
                             ReadingPagingFragment.PageHolderSide side) {
        super(act, side);
        this.activity = act;
        this.imageCache = cache;
        this.book = book;

        this.actions = actions;

        // Visibility splits on freeTrialBuild: trial builds show the get-app and info buttons and
        // hide feedback and the button row, and other builds do the reverse.
        View feedbackButton = findViewById(R.id.button_feedback);
        if (feedbackButton != null) {
            feedbackButton.setOnClickListener(this);
            feedbackButton.setVisibility(BuildFlags.freeTrialBuild ? View.GONE : View.VISIBLE);
        }

        View getFarFariaButton = findViewById(R.id.button_get_farfaria);
        if (getFarFariaButton != null) {
            getFarFariaButton.setOnClickListener(this);
            getFarFariaButton.setVisibility(BuildFlags.freeTrialBuild ? View.VISIBLE : View.GONE);
        }

        View infoButton = findViewById(R.id.button_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
            infoButton.setVisibility(BuildFlags.freeTrialBuild ? View.VISIBLE : View.GONE);
        }

        View postStoryPageButtons = findViewById(R.id.post_story_page_buttons);
        if (postStoryPageButtons != null) {
            postStoryPageButtons.setVisibility(BuildFlags.freeTrialBuild ? View.GONE : View.VISIBLE);
        }

        favoriteButton = (ImageButton) findViewById(R.id.button_favorite);
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(this);
        }

        View startOverButton = findViewById(R.id.button_start_over);
        if (startOverButton != null) {
            startOverButton.setOnClickListener(this);
        }

        View shareButton = findViewById(R.id.button_share);
        if (shareButton != null) {
            // Only release builds keep the share button active. Otherwise it is hidden, and in
            // subscription builds the favorite button is pinned to the right and the button row is
            // narrowed to the no-share width.
            if (BuildFlags.isReleaseBuild()) {
                shareButton.setOnClickListener(this);
            } else {
                shareButton.setVisibility(View.GONE);
                if (BuildFlags.subscriptionBuild && favoriteButton != null && postStoryPageButtons != null) {
                    // put favorite button on the right with no share button
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    favoriteButton.setLayoutParams(params);
                    // The width is changed on the row's existing params object and takes effect
                    // when the row is next laid out.
                    postStoryPageButtons.getLayoutParams().width = getResources().getDimensionPixelSize(
                            R.dimen.fragment_post_story_page_button_container_width_no_share);
                }
            }
        }

        View closeButton = findViewById(R.id.button_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        bookView = ((BookView)findViewById(R.id.book));
        if (bookView != null) {
            bookView.bindCover(book.getStory(), dispatcher, 2);
            bookView.setOnClickListener(this);
        }

        recommendedGrid = ((GridView)findViewById(R.id.recommended_books_grid));
        recommendedLabel = findViewById(R.id.text_you_may_also_enjoy_reading);

        // The label stays invisible, still holding its space, until onSuccess receives at least
        // one story.
        if (recommendedLabel != null) {
            recommendedLabel.setVisibility(View.INVISIBLE);
        }

        if (recommendedGrid != null) {
            // The request is keyed by the finished story, and this view receives onSuccess or
            // onError; if the layout has no grid, nothing is requested.
            act.getFarFariaApp().getPreferences().dispatch(BookLoader.class, BookLoader.keyFor(book.getStory()), this);
        }

        View levelBadge = findViewById(R.id.cover_badge_layout);
        if (levelBadge != null) {
            LevelBadges.applyLevelBadge(levelBadge, book.getStory().getLevel(), getResources());
            levelBadge.setOnClickListener(this);
        }

        View fazButton = findViewById(R.id.faz_button_more_info);
        if (fazButton != null) {
            fazButton.setOnClickListener(this);
        }

        TextView bookTitle = (TextView) findViewById(R.id.book_title);
        if (bookTitle != null) {
            bookTitle.setText(book.getStory().getTitle());
        }

        // A false isNotSubscription means a subscription build, so feedback, the footer and the
        // footer border are hidden.
        if (!BuildFlags.isNotSubscription()) {
            if (feedbackButton != null) {
                feedbackButton.setVisibility(View.GONE);
            }

            View footer = findViewById(R.id.footer);
            if (footer != null) {
                footer.setVisibility(View.GONE);
            }
            View footerBorder = findViewById(R.id.footer_border);
            if (footerBorder != null) {
                footerBorder.setVisibility(View.GONE);
            }

            // take the hidden footer's height off the bottom margin
            if (side == ReadingPagingFragment.PageHolderSide.LEFT &&
                    postStoryPageButtons != null && footer != null) {

                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) postStoryPageButtons.getLayoutParams();

                params.setMargins(params.leftMargin, params.topMargin,
                        params.rightMargin, params.bottomMargin - footer.getLayoutParams().height);
            }
        }
    }

    @Override
    public void release() {
        super.release();

        // The cover bitmap held by the book view is recycled, so this page must not be shown
        // again.
        if (bookView != null) {
            recycleImage(bookView.getFullImage());
        }

        // Clears the favorite button that onShow registered, under the same null check that onShow
        // uses.
        if (favoriteButton != null) {
            actions.setExtraFavoriteButton(null);
        }
    }

    @Override
    public void onClick(View v) {
        // A BookView other than the main cover (id book) opens its own story. The main cover only
        // restarts the story, and only in debug builds.
        if (v instanceof BookView && v.getId() != R.id.book) {
            openStory(((BookView)v).getStoryInfo());
        }

        if (v.getId() == R.id.button_favorite) {
            actions.onFavoriteClicked();
        }

        if (v.getId() == R.id.button_start_over) {
            actions.onStartOverClicked();
        }

        if (v.getId() == R.id.button_share) {
            actions.onShareClicked();
        }

        if (v.getId() == R.id.button_close) {
            activity.onBackPressed();
        }

        if (v.getId() == R.id.cover_badge_layout || v.getId() == R.id.faz_button_more_info) {
            actions.notifyActivityPaused();
        }

        if (v.getId() == R.id.button_feedback) {
            // The subject quotes the story title, e.g. Feedback for "The Moon". The email is sent
            // from the runnable handed to the parental gate, not directly.
            final String subject = "Feedback for \"" + book.getStory().getTitle() + "\"";
            ParentalGateDialog.createParentalGate(activity, new Runnable() {
                @Override
                public void run() {
                    activity.getFarFariaApp().getEmailHelper().sendFeedbackEmail(activity, subject);
                }
            });
        }

        if (v.getId() == R.id.book && BuildFlags.debugBuild) {
            actions.onStartOverClicked();
        }

        if (v.getId() == R.id.button_get_farfaria) {
            StoreLauncher.openApp(activity);
        }

        if (v.getId() == R.id.button_info) {
            // The promo activity is started by an explicit component name inside this package,
            // with a fullscreen extra set to true.
            Intent oneBookPromoActivity = new Intent().setComponent(new ComponentName(activity.getPackageName(),
                    "com.dorlero.farfaria.onebook.OneBookPromoActivity"));
            oneBookPromoActivity.putExtra("fullscreen", true);
            activity.startActivity(oneBookPromoActivity);
        }
    }

    @Override
    public void onSuccess(BookLoader loader, StoryList storyList) {
        // When checkNetworkAndSignIn returns true, the result is dropped and neither the grid nor
        // the label changes.
        if (activity.checkNetworkAndSignIn()) {
            return;
        }

        if (recommendedGrid != null) {
            // Arrays.asList wraps the array, so the positions the grid reports index into the same
            // order the adapter shows.
            final List<Book> books = Arrays.asList(storyList.getStories());
            recommendedGrid.setAdapter(new BookAdapter(getContext(), books, imageCache));

            recommendedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openStory(books.get(position));
                }
            });
        }

        // An empty list leaves the label invisible, even though the grid now holds an empty
        // adapter.
        if (recommendedLabel != null && storyList.getStories().length > 0) {
            recommendedLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(BookLoader loader, Exception e) {
        // Failures are only logged; the label stays invisible and the grid keeps no adapter.
        Log.w("PSPV", "Couldn\'t get recommended books");
    }

    public void openStory(StoryInfo book) {
        // Trial builds go through the store launcher. Other builds open the book through the
        // activity with the EOB_RECOMMENDED select location.
        if (BuildFlags.freeTrialBuild) {
            StoreLauncher.openStoryOrStore(activity, book);
        } else {
            activity.onBookClick(book, AnalyticsTracker.SelectLocation.EOB_RECOMMENDED, null);
        }
    }

    /**
     * Returns false, overriding the base default of true.
     */
    public boolean canFlip() {
        return false;
    }

    protected int getLeftLayout() {
        return R.layout.pageview_post_story_page_left;
    }

    protected int getRightLayout() {
        return R.layout.pageview_post_story_page_right;
    }

    protected int getPortraitLayout() {
        return R.layout.pageview_post_story_page;
    }

    public void onShow() {
        super.onShow();

        // Registers this page's favorite button with the controller each time the page is shown;
        // release later passes null.
        if (favoriteButton != null) {
            actions.setExtraFavoriteButton(favoriteButton);
        }
    }
}
