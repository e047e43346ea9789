/*
 * Shows one page of story text over its artwork and highlights words in step with narration. The
 * constructor loads the artwork through the dispatcher, picks the text and decides whether to show
 * it or a repeat button, then registers with the AudioManager and tries to start highlighting.
 * Highlighting runs as one Runnable that reposts itself on this view's queue, reads the playback
 * position and colors the hotspot range it has reached. A playback pause stops it and clears the
 * color, and a playback start restarts it.
 */
package com.dorlero.farfaria.views.pageview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AudioManager;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.internal.Hotspot;
import com.dorlero.farfaria.data.internal.PageSpread;
import com.dorlero.farfaria.data.internal.Page;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.LayoutUtils;

public class TextPageView extends PageView implements AudioManager.PlaybackListener, View.OnClickListener {
    private final AudioManager playback;
    private final ReadingController actions;

    private final ImageView pageArtwork;
    private final View repeatButton;
    private final TextView pageText;

    private final BasePage page;

    private final String pageContent;

    /**
     * Non-null only while a highlight run is scheduled; stopHighlighting cancels it with
     * removeCallbacks and sets it to null.
     */
    private Runnable highlightTask;

    private static final int highlightColor = Color.argb(255, 241, 94, 34);

    public TextPageView(final Activity activity, BasePage page, LegacyDispatcher dispatcher,
                        AudioManager playback, float textScaleFactor, ReadingController actions,
                        ReadingPagingFragment.PageHolderSide side) {
        // resolveSide is static because it runs inside the super constructor call, before this
        // object's fields exist. A PageSpread placed on the left is drawn with the right layout.
        super(activity, resolveSide(page, side));
        this.page = page;
        this.playback = playback;
        this.actions = actions;

        pageArtwork = ((ImageView)findViewById(R.id.page_artwork));
        if (pageArtwork != null) {
            // A PageSpread on the left side shows the spread's left background; every other case
            // uses the page's own background.
            dispatcher.subscribe(isInternalLeft(page, side) ? ((PageSpread) page).getLeftBackgroundUri() : page.getBackgroundUri(),
                    new LoadListener<PageLoader, BitmapDecoder>() {
                        @Override
                        public void onSuccess(PageLoader loader, BitmapDecoder decoder) {
                            pageArtwork.setImageDrawable(new BitmapDrawable(activity.getResources(), decoder.decodeFull()));
                        }

                        @Override
                        public void onError(PageLoader loader, Exception e) {}
                    });
        }

        repeatButton = findViewById(R.id.button_repeat);

        pageText = ((TextView)findViewById(R.id.page_text));
        if (pageText != null) {
            Resources res = getResources();
            if (res != null) {
                // The layout dimension is scaled by textScaleFactor and applied in pixels; for
                // example, 30 px with a factor of 1.5 gives 45 px.
                float textSize = res.getDimension(R.dimen.pageview_page_text_overlay_textsize) *
                        textScaleFactor;
                pageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (isInternalLeft(page, side)) {
                String content = ((PageSpread) page).getLeftText();
                // Trailing whitespace is stripped from the spread's left text, so "Once upon\n\n"
                // becomes "Once upon"; a null text stays null.
                pageContent = content != null ? content.replaceAll("\\s+$", "") : content;
            } else {
                pageContent = page.getText();
            }

            // Text is hidden on the right side unless the page is a PageSpread.
            boolean shouldShowPage = !(side == ReadingPagingFragment.PageHolderSide.RIGHT && !isInternalPage(page));

            if (pageContent != null && pageContent.length() > 0 && shouldShowPage) {
                pageText.setVisibility(View.VISIBLE);
                pageText.setText(pageContent);
                if (repeatButton != null) {
                    repeatButton.setVisibility(View.GONE);
                }
            } else {
                pageText.setVisibility(View.GONE);
                if (repeatButton != null) {
                    repeatButton.setVisibility(View.VISIBLE);
                    repeatButton.setOnClickListener(this);
                    // The repeat button starts selected in every reading mode except READ_MYSELF.
                    repeatButton.setSelected(this.actions.getReadingMode() != ReadingController.ReadingMode.READ_MYSELF);
                }
            }
        } else {
            // pageContent is final, so this branch must still assign it; null makes
            // startHighlighting return early.
            pageContent = null;
        }

        View background = findViewById(R.id.background);
        if (background != null) {
            Point displaySize = LayoutHelper.getDisplaySize(activity);
            background.setBackgroundColor(Color.RED);
            LayoutUtils.setBackground(background,
                    LayoutHelper.createGradient(displaySize.x / 4, displaySize.y / 4));
        }

        this.playback.addListener(this);
        // Highlighting begins right away only if this page is already the one playing.
        startHighlighting();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_repeat) {
            actions.onPlayClicked(true);
        }
    }

    // internal pages shown on the left use the right-hand layout
    private static ReadingPagingFragment.PageHolderSide resolveSide(BasePage page, ReadingPagingFragment.PageHolderSide side) {
        return isInternalLeft(page, side) ? ReadingPagingFragment.PageHolderSide.RIGHT : side;
    }

    private static boolean isInternalLeft(BasePage page, ReadingPagingFragment.PageHolderSide side) {
        return isInternalPage(page) && side == ReadingPagingFragment.PageHolderSide.LEFT;
    }

    @Override
    public void onPlaybackPaused(Page page) {
        stopHighlighting(true);
    }

    public void startHighlighting() {
        // Compared by reference, so only the exact page object the AudioManager is playing gets
        // highlighted.
        if (playback.getCurrentPage() != page) return;

        if (pageText == null || pageContent == null) {
            // Nothing to do.
            return ;
        }

        final Hotspot[] hotspots = page.getHotspots();
        if (hotspots.length == 0) {
            return;
        }

        // The task keeps index between runs and reposts itself; one still running is stopped
        // first. Hotspots must be sorted by ascending timeMillis.
        stopHighlighting(false);
        // Example with hotspots at 0, 500 and 1200 ms and a position of 700: index moves from 0 to
        // 1, hotspot 1 is colored, index becomes 2, and the task reposts after 1200 − 700 = 500
        // ms.
        highlightTask = new Runnable() {
            int index = 0;

            @Override
            public void run() {
                Hotspot hotspot = hotspots[index];
                long time = playback.getPlaybackPosition();
                // A negative position stops the run and restores the plain text.
                if (time < 0) {
                    stopHighlighting(true);
                    return;
                }
                if (time >= hotspot.timeMillis) {
                    // Skips every hotspot already passed, so a late run colors only the latest one
                    // instead of stepping through each.
                    while (index + 1 != hotspots.length && time >= hotspots[index + 1].timeMillis) {
                        hotspot = hotspots[++index];
                    }
                    int startIndex = hotspot.startIndex;
                    int length = hotspot.length;

                    // Ranges are clamped to the text: with 10 characters, start 8 and length 5
                    // color 8 to 10, and start 12 becomes an empty span at 10.
                    if (startIndex >= pageContent.length()) {
                        startIndex = pageContent.length();
                    }
                    if (startIndex + length >= pageContent.length()) {
                        length = pageContent.length() - startIndex;
                    }
                    SpannableString span = new SpannableString(pageContent);
                    span.setSpan(new ForegroundColorSpan(highlightColor), startIndex,
                            startIndex + length, 0);
                    pageText.setText(span);
                    index += 1;
                    if (index >= hotspots.length) { // we're done
                        stopHighlighting(false);
                        return;
                    }
                }

                // If the position has not yet reached the current hotspot, the delay is the time
                // left until it does.
                postDelayed(this, hotspots[index].timeMillis - time);
            }
        };

        // The first run is posted rather than called, so it runs from the view's message queue
        // after construction finishes.
        post(highlightTask);
    }

    @Override
    public void release() {
        // Stops without clearing, since the view is going away, and then recycles the artwork
        // bitmap.
        stopHighlighting(false);
        recycleImage(pageArtwork);
        super.release();
    }

    public static boolean isInternalPage(BasePage page) {
        return page instanceof PageSpread;
    }

    /**
     * With clear true, the text is reset to plain pageContent and any highlight is removed; with
     * false, the last highlight stays.
     */
    public void stopHighlighting(boolean clear) {
        if (highlightTask != null) {
            removeCallbacks(highlightTask);
            highlightTask = null;
        }

        if (clear && pageText != null) {
            pageText.setText(pageContent);
        }
    }

    @Override
    public void onPlaybackStarted(Page p) {
        // Runs for every page's playback, but startHighlighting returns unless this page is
        // playing; only the repeat button's selection checks p directly.
        startHighlighting();

        if (p == page) {
            if (repeatButton != null) repeatButton.setSelected(true);
        }
    }

    @Override
    public void onPlaybackEnded(Page p) {}


    protected int getLeftLayout() {
        return R.layout.pageview_page_left;
    }

    protected int getRightLayout() {
        return R.layout.pageview_page_right;
    }

    protected int getPortraitLayout() {
        return R.layout.pageview_page;
    }
}
