/*
 * Drives a reader screen through one story. The constructor restores or starts a session, builds
 * the ordered entry list (byline, pages, then a closing or subscription page), binds the toolbar,
 * overlays and nav buttons, and starts preloading. Page turns go through openEntry, which updates
 * position and progress, restarts narration and shows promos on the special closing pages.
 * Callbacks from AudioManager and PreloadTracker feed the same flags (preloading, paused,
 * pendingAudio) that decide when the loading overlay, reading-mode overlay and toolbar appear.
 * saveState must write the keys the constructor reads, and release detaches from the shared audio
 * manager.
 */
package com.dorlero.farfaria.analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.analytics2.ReadEvent;
import com.dorlero.farfaria.loader.BookLoader;
import com.dorlero.farfaria.data.internal.PostStoryPage;
import com.dorlero.farfaria.data.internal.Page;
import com.dorlero.farfaria.data.internal.PageId;
import com.dorlero.farfaria.data.internal.SubscriptionPage;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.RatingPrompt;
import com.dorlero.farfaria.views.PromoWebView;
import com.dorlero.farfaria.views.PspPromoDialog;
import com.dorlero.farfaria.views.SubscriptionPromoView;
import com.dorlero.farfaria.views.modal.ModalButton;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ParentalGateDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Handles the flow of a participant through a story.
 */
public class ReadingController implements AudioManager.PlaybackListener, PreloadTracker.PreloadListener {
    public enum ReadingMode implements AnalyticsTracker.Labeled {
        READ_MYSELF,
        READ_TO_ME,
        AUTO_PLAY;

        @Override
        public String getLabel() {
            // Lowercases the constant name and turns underscores into spaces, so READ_TO_ME gives
            // "read to me".
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * Static and public, so it is shared by every controller; openEntry checks it before showing
     * the post-story purchase dialog.
     */
    public static boolean subscribePromoEnabled = true;
    private final BaseFarFariaActivity activity;
    private final Story book;
    private final AudioManager audioPlayer;
    private final FarFariaApplication app;
    private ReaderListener listener;
    private View audioControlButton;
    private View favoriteButton;
    private ImageButton extraFavoriteButton;
    private RelativeLayout loadingOverlay;
    private TextView loadingText;
    private View readingModeOverlay;
    private View toolbar;
    private int toolbarHeight;
    /**
     * Decides in populateEntries whether the full story or only a preview is placed in entries; it
     * is saved in the bundle so a restored session keeps the same entry list.
     */
    private boolean canReadEntireStory;
    private boolean toolbarShown = true;
    /**
     * Stays true until onProgress reports enough artwork loaded; while true, the reading-mode
     * overlay is held back and hideToolbar moves the toolbar fully off-screen on the byline.
     */
    private boolean preloading = true;
    /**
     * Set when the user stops playback with the audio button, so openEntry does not start
     * narration on later pages until play is pressed again.
     */
    private boolean paused = false;
    private boolean promoShown = false;
    private ReadingMode readingMode = ReadingMode.READ_MYSELF;
    private boolean readingModeChosen = false;
    private ReadingModeClickListener readingModeClickListener = new ReadingModeClickListener();
    /**
     * The page whose audio was asked for before it was cached; onPageResult compares against it by
     * identity to resume playback or report failure.
     */
    private Page pendingAudio;
    /**
     * One-based index of the current story page within book.getPageItems(); it stays unchanged
     * while the byline or a closing page is shown.
     */
    private int position = 0;
    /**
     * Highest position reached, so the midpoint and finish events fire at most once as the reader
     * moves back and forth.
     */
    private int progress = 0;
    /**
     * Index into entries, not into the story's pages; index 0 is always the byline.
     */
    private int currentPageNumber = 0;
    private final PreloadTracker audioPreloader;
    private final ArrayList<PageId> entries = new ArrayList<>();
    private View nextButton;
    private View previousButton;

    public ReadingController(BaseFarFariaActivity activity, Story story,
                             View contentView,
                             Bundle savedInstanceState) {

        this.activity = activity;
        app = activity.getFarFariaApp();
        book = story;
        audioPlayer = app.getSyncManager();
        audioPlayer.addListener(this);
        app.getAnalytics().touchStory(story);
        SubscriptionManager crashReporter = app.getCrashReporter();
        // State is restored only when the bundle carries the marker saveState writes; otherwise
        // this counts as a fresh open, logging the launch, open event and history entry.
        boolean historyRestored = savedInstanceState != null && savedInstanceState.getBoolean("rem_state_is_present", false);
        if (historyRestored) {
            canReadEntireStory = savedInstanceState.getBoolean("can_read_entire_story", crashReporter.hasAccess());
            paused = savedInstanceState.getBoolean("paused", paused);
            promoShown = savedInstanceState.getBoolean("psp_promo_shown", promoShown);
            position = savedInstanceState.getInt("position", position);
            progress = savedInstanceState.getInt("progress", progress);
            // Stored as an ordinal, so reordering the ReadingMode constants would map saved
            // sessions to a different mode.
            readingMode = ReadingMode.values()[savedInstanceState.getInt("reading_mode", readingMode.ordinal())];
            readingModeChosen = savedInstanceState.getBoolean("reading_mode_chosen", readingModeChosen);
            currentPageNumber = savedInstanceState.getInt("current_page_number", currentPageNumber);
        } else {
            canReadEntireStory = crashReporter.hasAccess();
            app.getApiClient().recordAppLaunch();
            logReaderEvent(ReadEvent.EventType.OPEN);
            AnalyticsTracker.instance.trackReadStart(story);
            new ReadingHistoryStore(app).addEntry(story);
        }
        // Must run after canReadEntireStory is set, because that flag picks between the full and
        // preview layouts.
        populateEntries(activity);


        bindToolbar(contentView.findViewById(R.id.toolbar),
                activity.getResources().getDimension(R.dimen.reader_toolbar_height));
        bindReadingModeOverlay(contentView.findViewById(R.id.reading_mode_overlay));
        bindLoadingOverlay((RelativeLayout) contentView.findViewById(R.id.loading_overlay));
        bindNavButtons(contentView);

        // Created after the views are bound, since its listener callbacks hide the loading overlay
        // and move the toolbar.
        audioPreloader = new PreloadTracker(app, story, this);
        audioPreloader.queueDownloads();
        // The byline is queued separately from the queued downloads.
        audioPreloader.queuePage(story.getByline());
    }

    private int computeProgressPercent() {
        // Example: position 3 of 12 spreads gives round(25.0) = 25; it is 0 until a story page has
        // been opened.
        return Math.round((float) position / book.getSpreadCount() * 100f);
    }

    private void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
    }

    private void hideToolbar() {
        // The hidden position is a negative Y equal to the toolbar height, which moves it just
        // above its parent.
        int hiddenPosition = -toolbarHeight;
        PageId entry = getCurrentEntry();
        boolean hideBelow = entry instanceof StoryByline && !preloading;
        if (hideBelow) {
            // On the byline after preloading, the toolbar is only partly hidden; the int compound
            // assignment truncates, so a height of 100 gives -48.
            hiddenPosition *= 0.48;
        }
        animateToolbarY(hiddenPosition);
        toolbarShown = false;
    }

    /**
     * Called as the failure callback of a download; returns early if the activity is closing so no
     * dialog is attached to a finishing window.
     */
    private void showSaveError() {
        if (activity.isFinishing()) {
            return;
        }
        setFavoriteActivated(false);
        new AlertDialog.Builder(activity).setTitle("Error saving")
                .setMessage("There was a problem downloading " + book.getTitle()
                        + " for offline reading. Please check your internet connection!")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFavoriteActivated(true);
                        // Passes this method again as the failure callback, so each failed retry
                        // brings the dialog back until the user cancels.
                        app.getAnalytics().download(book, activity, new Runnable() {
                            @Override
                            public void run() {
                                showSaveError();
                            }
                        });
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFavoriteActivated(false);
                    }
                }).show();
    }

    /**
     * Shows the topbar.
     */
    private void showToolbar() {
        PageId currentEntry = getCurrentEntry();
        int shownPosition;
        // On the subscription and post-story pages the target is still the fully hidden Y, so
        // toggling there keeps the toolbar off-screen while toolbarShown reads true.
        if (currentEntry instanceof SubscriptionPage ||
                currentEntry instanceof PostStoryPage) {
            shownPosition = -toolbarHeight;
        } else {
            shownPosition = 0;
        }
        animateToolbarY(shownPosition);
        toolbarShown = true;
    }

    /**
     * Toggles the topbar.
     */
    private void toggleToolbar() {
        if (toolbarShown) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    private void updateNavButtons() {
        // The previous and next buttons appear only in locked builds; every other build hides them
        // outright.
        if (!BuildFlags.lockedBuild) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            boolean onFirstPage = getCurrentPageNumber() == 0;
            boolean onLastPage = getCurrentPageNumber() == getEntryCount() - 1;
            // The previous button is faded out on both the first and the last entry, and the next
            // button only on the last.
            boolean showPreviousButton = !onFirstPage && !onLastPage;
            boolean showNextButton = !onLastPage;

            fadeView(previousButton, showPreviousButton ? 1 : 0);
            fadeView(nextButton, showNextButton ? 1 : 0);
        }
    }

    private void updateReadingModeOverlay() {
        PageId currentEntry = getCurrentEntry();
        // The mode chooser belongs only on the byline, and only once preloading has finished and
        // no mode has been picked yet.
        boolean overlayShown = currentEntry instanceof StoryByline &&
                !preloading;
        if (overlayShown) {
            readingModeOverlay.setVisibility(readingModeChosen ? View.GONE : View.VISIBLE);
        } else {
            readingModeOverlay.setVisibility(View.GONE);
        }
    }

    public void notifyActivityPaused() {
        if (activity instanceof ReaderActivity) {
            ((ReaderActivity) activity).showCoverBadge();
        }
    }

    public void release() {
        // Logs the exit with the current progress and detaches from the app-wide audio manager
        // added in the constructor; the owner should call it when the reader closes.
        logReaderEvent(ReadEvent.EventType.EXIT_STORY);
        AnalyticsTracker.instance.trackStoryExit(book, computeProgressPercent());
        audioPlayer.removeListener(this);
        if (listener != null) {
            listener.onPlayStopped();
        }
    }

    public void onFavoriteClicked() {
        StoryManager storyManager = app.getAnalytics();
        // A book already saved or still downloading is removed. Otherwise the book is downloaded,
        // but only if there is space.
        if (storyManager.isReady(book) || storyManager.isDownloading(book)) {
            storyManager.delete(book, app);
            setFavoriteActivated(false);

        } else {
            if (storyManager.hasEnoughSpace(app)) {
                Context context = toolbar.getContext();

                // For users who have not paid, the paywall modal is built and then the download
                // still proceeds below.
                if (context != null && !app.getCrashReporter().isPaid()) {
                    ModalDialog.Builder builder = new ModalDialog.Builder(context);
                    builder.setCancelable(true);
                    ModalContentView.ContentBuilder contentBuilder = new ModalContentView.ContentBuilder();
                    contentBuilder.setImageResId(R.drawable.pop_up_image_my_favorites_paywall);
                    contentBuilder.setTitle("Favorites are Hard to Find…");
                    contentBuilder.setMessage("But you've found yours!\nSubscribe now to read them\nanytime, even offline.");
                    contentBuilder.addButton(context.getText(R.string.button_subscribe),
                            ModalButton.ButtonStyle.SUBSCRIBE, ModalButton.ButtonAction.DISMISS, new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("farfaria://openSub"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    activity.startActivity(intent);
                                }
                            });
                    builder.addContentBuilder(contentBuilder);
                    builder.build();
                }

                storyManager.download(book, app, new Runnable() {
                    @Override
                    public void run() {
                        showSaveError();
                    }
                });
                setFavoriteActivated(true);
            } else {
                // Without enough space nothing is downloaded and only an insufficient-space modal
                // is shown; a null context skips the modal.
                Context context = toolbar.getContext();
                if (context == null) {
                    return;
                }
                ModalDialog.Builder builder = new ModalDialog.Builder(context);
                builder.setCancelable(true);
                ModalContentView.ContentBuilder contentBuilder = new ModalContentView.ContentBuilder();
                contentBuilder.setImageResId(R.drawable.pop_up_image_my_favorites_max);
                contentBuilder.setTitle(context.getText(R.string.dialog_insufficient_space_title));
                contentBuilder.setMessage(context.getText(R.string.dialog_insufficient_space_message));
                contentBuilder.addDismissButton(context.getText(R.string.button_okay));
                builder.addContentBuilder(contentBuilder);
                builder.build();
            }
        }
    }

    /**
     * Toggles the toolbar as well as hiding the overlay, so its visibility flips relative to
     * whatever it was before.
     */
    public void onOverlayDismissed() {
        toggleToolbar();
        readingModeOverlay.setVisibility(View.GONE);
    }

    public void onShareClicked() {
        AnalyticsTracker.instance.trackShareStarted(AnalyticsTracker.ShareType.BOOK, book, computeProgressPercent());

        // The share sheet opens only from the parental gate's success callback; the started and
        // passed events are tracked separately.
        ParentalGateDialog.createParentalGate(activity, new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.instance.trackParentalGatePassed(AnalyticsTracker.ShareType.BOOK, book, computeProgressPercent());
                String domain = "https://storynest.example/";
                String link = domain + book.getSlug();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Have you read " + book.getTitle() + " in Storynest? " +
                        "Your kids will love it. " + link);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Have you read " + book.getTitle() + "?");
                activity.startActivity(Intent.createChooser(sendIntent, "Share this story using"));
            }
        });
    }

    /**
     * Resets to the reading-mode choice: audio stops, the mode returns to READ_MYSELF and the
     * overlay is shown again.
     */
    public void onStartOverClicked() {
        stopAudioPlayback();
        setReadingMode(ReadingMode.READ_MYSELF);
        readingModeChosen = false;
        readingModeOverlay.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onReadToMeStarted();
        }
    }

    /**
     * Also clears the audio button's activated state and notifies the listener, unlike a bare
     * audioPlayer.stop().
     */
    public void stopAudioPlayback() {
        audioPlayer.stop();
        audioControlButton.setActivated(false);
        if (listener != null) {
            listener.onPlayStopped();
        }
    }

    public void refreshAudioButton() {
        audioControlButton.setActivated(audioPlayer.isPlaying());
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * @return The reader listener object.
     */
    @Deprecated
    public ReaderListener getListener() {
        return listener;
    }

    public ReadingMode getReadingMode() {
        return readingMode;
    }

    public float getFontScale() {
        // Books at LEVEL_P or LEVEL_1 get text scaled by 1.5; every other level uses 1.
        return book.getAgeLevel() == Book.LevelBand.LEVEL_P ||
                book.getAgeLevel() == Book.LevelBand.LEVEL_1 ? 1.5f : 1f;
    }

    public int getCurrentPageNumber() {
        return currentPageNumber;
    }

    /**
     * Called from the constructor before setExtraFavoriteButton can be used, since that method
     * reads favoriteButton.
     */
    private void bindToolbar(View toolbarView, float toolbarHeightPx) {
        toolbar = toolbarView;
        toolbarHeight = (int) toolbarHeightPx;
        audioControlButton = toolbarView.findViewById(R.id.button_audio_control);
        audioControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked(false);
            }
        });
        refreshAudioButton();
        favoriteButton = toolbarView.findViewById(R.id.button_favorite);
        View shareButton = toolbarView.findViewById(R.id.button_share);
        // Free-trial builds hide the favorite button and never attach its click listener, while
        // share is wired only in release builds.
        if (BuildFlags.freeTrialBuild) {
            favoriteButton.setVisibility(View.GONE);
        } else {
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFavoriteClicked();
                }
            });
            // The initial state checks only isReady, while a click also treats a running
            // download as saved.
            setFavoriteActivated(app.getAnalytics().isReady(book));
        }
        if (BuildFlags.isReleaseBuild()) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked();
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }
        View startOverButton = toolbarView.findViewById(R.id.button_start_over);
        startOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartOverClicked();
            }
        });
    }

    /**
     * Copies the current state from the toolbar's favorite button so both buttons match;
     * setFavoriteActivated keeps them in step afterwards.
     */
    public void setExtraFavoriteButton(ImageButton button) {
        extraFavoriteButton = button;
        if (extraFavoriteButton != null) {
            extraFavoriteButton.setActivated(favoriteButton.isActivated());
        }
    }

    public void setReadingMode(ReadingMode mode) {
        // Forwards the mode name to c.b.a.a_2.a before storing it.
        c.b.a.a_2.a("Reading mode", mode.toString());
        readingMode = mode;
    }

    /**
     * Appends to entries and must run only once. The full layout is byline, every page, then
     * PostStoryPage. The preview layout is byline, some pages, then a subscription page.
     */
    private void populateEntries(BaseFarFariaActivity activity) {
        // pages is used only by the preview branch; the full branch reads getPageItems() again.
        BasePage[] pages = book.getPageItems();
        entries.add(book.getByline());
        if (canReadEntireStory) {
            Collections.addAll(entries, book.getPageItems());
            entries.add(new PostStoryPage(book, app.getCrashReporter()));
            if (!BuildFlags.freeTrialBuild) {
                app.getPreferences()
                        .getOrCreate(BookLoader.class, BookLoader.keyFor(book));
            }
        } else {
            int requiredVersion = app.getCrashReporter().getRequiredVersion();
            int previewRemaining;
            if (requiredVersion == 0) {
                // With a required version of 0 the preview holds half the pages after the first,
                // rounded down, so 9 pages give floor(8 * 0.5) = 4; a single page gives 0.
                previewRemaining = (int) Math.floor((pages.length - 1) * 0.5f);
            } else {
                previewRemaining = 1;
            }
            for (int index = 0; index < previewRemaining; index++) {
                // Guards against a preview count larger than the page array.
                if (index < pages.length) {
                    entries.add(pages[index]);
                }
            }
            // Whatever the preview length, the list ends in a subscription page tagged with the
            // TAKEOVER source.
            entries.add(new SubscriptionPage(AnalyticsTracker.SubscribeViewSource.TAKEOVER));
        }
    }

    private void setFavoriteActivated(boolean activated) {
        favoriteButton.setActivated(activated);
        if (extraFavoriteButton != null) {
            extraFavoriteButton.setActivated(activated);
        }
    }

    private void bindLoadingOverlay(RelativeLayout preloadingOverlay) {
        loadingOverlay = preloadingOverlay;
        loadingText = (TextView) preloadingOverlay.findViewById(R.id.loading_text);
    }

    private void bindReadingModeOverlay(View overlay) {
        readingModeOverlay = overlay;
        overlay.findViewById(R.id.button_read_to_me)
                .setOnClickListener(readingModeClickListener);
        overlay.findViewById(R.id.button_read_myself)
                .setOnClickListener(readingModeClickListener);
        overlay.findViewById(R.id.button_auto_play)
                .setOnClickListener(readingModeClickListener);
    }

    private void bindNavButtons(View view) {
        nextButton = view.findViewById(R.id.button_next);
        previousButton = view.findViewById(R.id.button_previous);
    }

    /**
     * Plays only when forced or when the mode is READ_TO_ME or AUTO_PLAY; the byline and closing
     * pages are not Page instances, so they never play.
     */
    private void playCurrentAudio(int delay, boolean force) {
        PageId entry = getCurrentEntry();
        if (force || getReadingMode() == ReadingMode.READ_TO_ME ||
                getReadingMode() == ReadingMode.AUTO_PLAY) {
            audioPreloader.start();
            if (entry instanceof Page) {
                Page page = (Page) entry;
                if (page.hasVoiceOver()) {
                    // Audio not yet cached is deferred: the page is remembered and the loading
                    // overlay shown until onPageResult arrives.
                    if (audioPreloader.isCached(page)) {
                        audioControlButton.setActivated(true);
                        audioPlayer.playPage(page, delay);
                    } else {
                        pendingAudio = page;
                        showLoadingText("Loading audio...");
                    }
                }
            }
        }
    }

    @Override
    public void onPlaybackStarted(Page page) {
        if (listener != null) {
            listener.onAudioReady();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a number outside entries, since getEntry reads the list
     * directly.
     */
    public void goToPage(int pageNumber) {
        openEntry(getEntry(pageNumber));
    }

    private void showLoadingText(String text) {
        loadingText.setText(text);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void updateCurrentEntry(PageId page) {
        int entryIndex = -1;
        int pageIndex = -1;
        // Matches by identity, so the entry must be the same object held in entries; a later
        // duplicate would win because the loop does not stop early.
        for (int index = 0; index < entries.size(); index++) {
            PageId entry = getEntry(index);
            if (page == entry) {
                entryIndex = index;
            }
        }
        BasePage[] pages = book.getPageItems();
        for (int index = 0; index < pages.length; index++) {
            if (page == pages[index]) {
                // Stored one-based, so the first story page gives position 1 and the last equals
                // the page count.
                pageIndex = index + 1;
            }
        }
        if (entryIndex < 0) {
            // An entry not in the list aborts the turn before any state changes.
            throw new RuntimeException("Reader has turned to page that isn't present in the active 'book'.");
        }
        currentPageNumber = entryIndex;
        // Entries that are not story pages (byline, subscription or post-story page) update
        // currentPageNumber but leave position and progress alone.
        if (pageIndex < 0) {
            return;
        }
        position = pageIndex;
        if (position > progress) {
            float previousProgress = ((float) progress) / book.getSpreadCount();
            float currentProgress = ((float) position) / book.getSpreadCount();
            progress = position;
            // Example with 10 spreads: moving from progress 4 to position 5 crosses 0.4 to 0.5, so
            // the midpoint is logged and a play is recorded.
            if (previousProgress < 0.5 && currentProgress >= 0.5) {
                logReaderEvent(ReadEvent.EventType.MIDPOINT);
                AnalyticsTracker.instance.trackReadMidpoint(book);
                app.getApiClient().recordPlay();
            }
            if (previousProgress < 1 && currentProgress >= 1) {
                AnalyticsTracker.instance.trackReadFinish(book);
            }
        }
    }

    @Override
    public void onPlaybackPaused(Page page) {

    }

    @Override
    public void onPlaybackEnded(Page page) {
        audioControlButton.setActivated(false);
        if (listener != null) {
            listener.onPlayStopped();
            // In AUTO_PLAY the listener is told to continue once the current page's audio ends.
            if (getReadingMode() == ReadingMode.AUTO_PLAY) {
                listener.onAutoPlayStarted();
            }
        }
    }

    public void openEntry(PageId entry) {

        // The old entry must be read before updateCurrentEntry changes currentPageNumber, so
        // reopening the same entry keeps its audio running.
        PageId oldEntry = getCurrentEntry();
        updateCurrentEntry(entry);

        if (entry != oldEntry) {
            stopAudioPlayback();
            if (!paused) {
                // Narration for a new page starts after a 500 ms delay unless the user paused it.
                playCurrentAudio(500, false);
            }
        }

        updateReadingModeOverlay();
        updateNavButtons();

        if (entry instanceof SubscriptionPage) {
            // Each opening replaces the promo view added to the loading overlay before.
            for (int i = loadingOverlay.getChildCount() - 1; i >= 0; i--) {
                if (loadingOverlay.getChildAt(i) instanceof SubscriptionPromoView) loadingOverlay.removeViewAt(i);
            }
            SubscriptionPromoView promo = new SubscriptionPromoView(loadingOverlay.getContext());
            promo.setOnSubscribedRunnable(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof ReaderActivity) {
                        ((ReaderActivity) activity).showStory();
                    }
                }
            });
            loadingOverlay.addView(promo, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingOverlay.setVisibility(View.VISIBLE);
            View closeButton = loadingOverlay.findViewById(R.id.button_close_takeover);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.bringToFront();

            // The promo layout follows the current orientation at open time.
            int orientation = loadingOverlay.getResources().getConfiguration().orientation;
            boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            promo.bind(app.getCrashReporter(), activity.getBillingHelper(), app.getSessionHelper(), portrait ?
                    PromoWebView.PromoWebViewMode.TAKEOVER_PORTRAIT : PromoWebView.PromoWebViewMode.TAKEOVER_LANDSCAPE);
            AnalyticsTracker.SubscribeViewSource source = ((SubscriptionPage) entry).getSource();
            AnalyticsTracker.instance.trackSubscriptionPageViewed(source);
        }
        if (entry instanceof PostStoryPage) {

            // The purchase dialog appears only on Google Play or Amazon builds, while the static
            // switch is on, for users who have not paid, and once per saved session.
            if ((BuildFlags.googlePlayBuild || BuildFlags.amazonBuild) &&
                    subscribePromoEnabled && !promoShown &&
                    !app.getCrashReporter().isPaid()) {
                PspPromoDialog dialog = new PspPromoDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("farfaria://openSub")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                }, activity.getBillingHelper().getStore().getItem());
                dialog.show();
                promoShown = true;
            }

            if (BuildFlags.isGooglePlay()) {
                // The rating prompt is registered when either count reaches 2; the two conditions
                // are independent.
                boolean playedEnough = app.getApiClient().getRecentPlayCount() >= 2;
                boolean hasStories = app.getAnalytics().getStories().size() >= 2;
                if (playedEnough || hasStories) {
                    RatingPrompt.register(activity);
                }
            }
        }

        // Every page turn ends by hiding the toolbar, after the overlay and nav buttons have been
        // updated.
        hideToolbar();
    }

    public void onPlayClicked(boolean force) {
        if (audioPlayer.isPlaying()) {
            // Sets paused before stopping so later page turns do not restart narration.
            paused = true;
            stopAudioPlayback();
            refreshAudioButton();
        } else {
            paused = false;
            // On the post-story page, pressing play switches to READ_TO_ME and hands control to
            // the listener instead of playing audio here.
            if (getCurrentEntry() instanceof PostStoryPage) {
                setReadingMode(ReadingMode.READ_TO_ME);
                readingModeChosen = true;
                if (listener != null) {
                    listener.onReadToMeStarted();
                }
                return;
            }
            // From READ_MYSELF, an unforced press also switches to READ_TO_ME and hides the
            // chooser; both branches play immediately with force set.
            if (getReadingMode() == ReadingMode.READ_MYSELF && !force) {
                setReadingMode(ReadingMode.READ_TO_ME);
                readingModeChosen = true;
                readingModeOverlay.setVisibility(View.GONE);
                playCurrentAudio(0, true);
            } else {
                playCurrentAudio(0, true);
            }
        }
    }

    /**
     * Writes the marker key last; the constructor restores nothing unless it is present, so any
     * new field needs a key here and a matching read there.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("can_read_entire_story", canReadEntireStory);
        outState.putInt("reading_mode", readingMode.ordinal());
        outState.putBoolean("reading_mode_chosen", readingModeChosen);
        outState.putBoolean("paused", paused);
        outState.putBoolean("psp_promo_shown", promoShown);
        outState.putInt("position", position);
        outState.putInt("progress", progress);
        outState.putInt("current_page_number", currentPageNumber);
        outState.putBoolean("rem_state_is_present", true);
    }

    private void animateToolbarY(float toY) {
        float fromY = toolbar.getY();
        if (fromY == toY) {
            return;
        }
        float distance = Math.abs(toY - fromY);
        float doubleHeight = 2 * toolbarHeight;
        // Duration scales with distance, a full sweep of twice the height taking one second: with
        // a height of 100 and a 100 px move it runs 500 ms.
        long duration = (long) (distance * 1000 / doubleHeight);
        toolbar.animate().y(toY).setDuration(duration);
    }

    private void fadeView(View v, float alpha) {
        v.animate().alpha(alpha).setDuration(200);
    }

    private void showMessage(String message) {
        // Skips the dialog while the activity is paused or finishing, so the message is lost
        // rather than queued.
        if (!activity.isActivityPaused() && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(message).show();
        }
    }

    public PageId getEntry(int pageNumber) {
        return entries.get(pageNumber);
    }

    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(int loadedAssets, int totalAssets, boolean success) {
        if (success) {
            Log.d("REM", String.format(Locale.getDefault(), "%d/%d artworks preloaded", loadedAssets, totalAssets));
            // Preloading ends on the first success where everything is loaded or more than 4
            // assets are in, for example 5 of 20; later progress calls do nothing.
            if (preloading && (loadedAssets == totalAssets || loadedAssets > 4)) {
                preloading = false;
                hideLoading();
                hideToolbar();
                updateReadingModeOverlay();
            }
        } else {
            Log.d("REM", String.format(Locale.getDefault(), "Preloading artwork failed after %d/%d loaded.", loadedAssets, totalAssets));
            // A failure only hides the overlay; preloading stays true, so the reading-mode overlay
            // stays hidden.
            hideLoading();
        }
    }

    @Override
    public void onPageResult(Page page, int loadedAssets, int totalAssets, boolean success) {
        if (success) {
            Log.d("REM", String.format(Locale.getDefault(), "%d/%d audio clips preloaded", loadedAssets, totalAssets));
        } else {
            Log.d("REM", String.format(Locale.getDefault(), "Preloading audio clips failed after %d/%d loaded.", loadedAssets, totalAssets));
        }
        // Only the page waiting for audio is acted on; results for other pages are just logged.
        if (pendingAudio == page) {
            pendingAudio = null;
            hideLoading();
            if (success) {
                playCurrentAudio(0, false);
            } else {
                // A failed download shows the error and falls back to READ_MYSELF so later pages
                // do not try to play.
                showMessage("Audio for this page could not be downloaded. Please check your internet connection!");
                setReadingMode(ReadingMode.READ_MYSELF);
            }
        }
    }

    private void logReaderEvent(ReadEvent.EventType type) {
        ReadEvent event = new ReadEvent(book, computeProgressPercent(), type);
        app.getTimer().enqueue(event);
    }

    public PageId getCurrentEntry() {
        // Returns null when the index is beyond the list, which the instanceof checks in callers
        // treat as no special page.
        return currentPageNumber < entries.size() ? entries.get(currentPageNumber) : null;
    }

    /**
     * This class calls onPlayStopped, onAudioReady, onAutoPlayStarted and onReadToMeStarted; the
     * listener is optional and every call is null-checked.
     */
    public interface ReaderListener {
        void onPreloadProgress(int progress);

        void onPlayStarted();

        void onAutoPlayStarted();

        void onPlayStopped();

        void onAudioReady();

        void onReadToMeStarted();
    }

    /**
     * An interface for getting reading controller objects.
     */
    public interface ReaderHost {
        ReadingController getController();
    }

    private class ReadingModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ReadingMode mode;
            switch (v.getId()) {
                case R.id.button_read_myself:
                    mode = ReadingMode.READ_MYSELF;
                    break;
                case R.id.button_read_to_me:
                    mode = ReadingMode.READ_TO_ME;
                    break;
                case R.id.button_auto_play:
                    mode = ReadingMode.AUTO_PLAY;
                    break;
                default:
                    // Any view other than the three mode buttons is treated as a wiring mistake
                    // and throws.
                    throw new RuntimeException("Unrecognised reading mode button with ID " + v.getId());
            }
            AnalyticsTracker.instance.trackReadToMeChosen(book, mode);
            setReadingMode(mode);
            readingModeChosen = true;
            readingModeOverlay.setVisibility(View.GONE);
            // Plays without forcing, so choosing READ_MYSELF leaves audio silent.
            playCurrentAudio(0, false);
        }
    }
}
