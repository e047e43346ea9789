/*
 * Builds the cover page of a story. The constructor inflates the layout for the page's side
 * through PageView, then fills whichever of the artwork, byline, level badge and background views
 * that layout contains, and skips any that are absent. Cover art arrives later from the dispatcher
 * and is decoded into the image view, and release recycles that bitmap. Taps on the badge or its
 * hit box pause reading activity through the shared ReadingController.
 */
package com.dorlero.farfaria.views.pageview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.LayoutUtils;
import com.dorlero.farfaria.support.LevelBadges;

public class CoverPageView extends PageView implements View.OnClickListener {
    private final ImageView coverArtwork;

    private final ReadingController actions;

    public CoverPageView(final Activity activity, LegacyDispatcher dispatcher, StoryByline story,
                         ReadingController actions,
                         ReadingPagingFragment.PageHolderSide side) {
        super(activity, side);

        this.actions = actions;

        // Lookups may return null because the left, right and portrait layouts need not hold the
        // same views, so every step below is guarded.
        coverArtwork = ((ImageView)findViewById(R.id.cover_artwork));
        if (coverArtwork != null) {
            // The listener may fire after the constructor returns; on error the image view keeps
            // what it had, which is empty for a new page.
            dispatcher.subscribe(story.getCoverArtUri(),
                    new LoadListener<PageLoader, BitmapDecoder>() {
                        @Override
                        public void onSuccess(PageLoader loader, BitmapDecoder decoder) {
                            coverArtwork.setImageDrawable(new BitmapDrawable(activity.getResources(), decoder.decodeFull()));
                        }

                        @Override
                        public void onError(PageLoader loader, Exception e) {}
                    });
        }

        TextView attrib = ((TextView)findViewById(R.id.cover_attrib));
        if (attrib != null) attrib.setText(story.getByline().trim());

        View badge = findViewById(R.id.cover_badge_layout);
        if (badge != null) {
            badge.setOnClickListener(this);
            LevelBadges.applyLevelBadge(badge, story.getReadingLevel(), getResources());
        }

        // The hit box gets the same listener as the badge, so a tap on either one reaches the same
        // branch in onClick.
        View badgeHitbox = findViewById(R.id.cover_badge_hitbox);
        if (badgeHitbox != null) {
            badgeHitbox.setOnClickListener(this);
        }

        View background = findViewById(R.id.background);
        if (background != null) {
            // The gradient is sized at a quarter of the display in each dimension, for example 270
            // by 480 on a 1080 by 1920 screen.
            Point displaySize = LayoutHelper.getDisplaySize(activity);
            background.setBackgroundColor(Color.RED);
            LayoutUtils.setBackground(background,
                    LayoutHelper.createGradient(displaySize.x / 4, displaySize.y / 4));
        }
    }

    public void release() {
        super.release();
        // The cover bitmap is recycled here, so the page must not be shown again after release.
        recycleImage(coverArtwork);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cover_badge_layout || v.getId() == R.id.cover_badge_hitbox) {
            actions.notifyActivityPaused();
        }
    }

    protected int getLeftLayout() {
        return R.layout.pageview_cover_left;
    }

    /**
     * Right-hand and portrait pages share one layout; only the left side has its own.
     */
    protected int getRightLayout() {
        return R.layout.pageview_cover;
    }

    protected int getPortraitLayout() {
        return R.layout.pageview_cover;
    }
}
