/*
 * Shows a story's pages and animates page turns: one combined page in portrait, or two facing
 * pages in landscape. A single float page position drives the display: 0 is at rest, positive
 * values turn forward and negative values turn back. Drags from HorizontalPanView set the position
 * directly, while taps, swipes and ReadingController callbacks animate it with a ValueAnimator
 * toward targetPageIndex. Every position change goes to two PageHolder objects, which rotate and
 * fade their page views and shade overlays. When an animation ends, setPageIndex commits the
 * target, rebuilds the views held around the new page and resets the position to 0.
 */
package com.dorlero.farfaria.bookshelf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AudioManager;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.data.internal.PostStoryPage;
import com.dorlero.farfaria.data.internal.PageId;
import com.dorlero.farfaria.data.internal.SubscriptionPage;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.views.HorizontalPanView;
import com.dorlero.farfaria.views.ShadeView;
import com.dorlero.farfaria.views.pageview.CoverPageView;
import com.dorlero.farfaria.views.pageview.PageView;
import com.dorlero.farfaria.views.pageview.PostStoryPageView;
import com.dorlero.farfaria.views.pageview.SubscriptionTakeoverPageView;
import com.dorlero.farfaria.views.pageview.TextPageView;

import java.util.HashSet;
import java.util.Set;

public class ReadingPagingFragment extends
        BaseBookshelfFragment implements ReadingController.ReaderListener, HorizontalPanView.PanListener {

    /**
     * These are durations in milliseconds: 200 for forward turns and 400 for backward or slow
     * turns. Swipes may halve the flip speed to 200.
     */
    private static final int PAGE_SWIPE_SPEED = 200;
    private static final int PAGE_FLIP_SPEED = 400;
    private AudioManager audioManager;
    private LegacyDispatcher dispatcher;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private ViewGroup container;
    /**
     * NaN never equals any float, so while the position is NaN the next setPagePosition call
     * always applies.
     */
    private float pagePosition = Float.NaN;
    private int pageIndex;
    /**
     * This is the page a turn is heading to. setPageIndex makes it pageIndex when the animation
     * ends or when a pan interrupts it.
     */
    private int targetPageIndex;
    /**
     * This is true while the current entry is a SubscriptionPage. Middle taps are then forwarded
     * to the page views instead of dismissing the overlay.
     */
    private boolean interceptTouch = false;
    private ValueAnimator pageAnimator;
    private ReadingController readingManager;
    private float textScale;
    /**
     * In portrait the left holder is a NoPageHolder, so the right holder alone shows the page.
     */
    private PageHolder leftPageHolder;
    private PageHolder rightPageHolder;
    private boolean isLandscape;
    private HorizontalPanView pagingView;


    /**
     * Two-page mode depends only on orientation, which is read once in onCreateView.
     */
    private boolean isTwoPageMode() {
        return isLandscape;
    }

    @Override
    public void onReadToMeStarted() {
        // Starting read-to-me turns back to the first entry; goToPage does nothing if the reader
        // is already there.
        goToPage(0);

    }

    @Override
    public void onGlobalLayoutReady() {
        // Both holders lay out their views again, because layoutPage reads the holder's width and
        // height.
        leftPageHolder.onGlobalLayout();
        rightPageHolder.onGlobalLayout();
    }

    // Requests a garbage collection shortly after the visible pages change.
    private static Runnable gcTask = new Runnable() {
        @Override
        public void run() {
            Runtime.getRuntime().gc();
        }
    };

    public float getPagePosition() {
        return pagePosition;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must supply the ReadingController. The fragment registers as its
        // listener here, before onCreateView reads the font scale and the current page.
        if (activity instanceof ReadingController.ReaderHost) {
            readingManager = ((ReadingController.ReaderHost) activity).getController();
            readingManager.setListener(this);
        } else {
            throw new RuntimeException("The activity must provide a ReadingExperienceManager to " +
                    "PagingFragment via the ReadingExperienceManagerProvider interface." +
                    "(Otherwise the PagingFragment doesn't know what story to display)");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FarFariaApplication application = getFarFariaApplication();
        if (application == null) {
            throw new RuntimeException("Couldn't get application in PagingFragment#onCreateView" +
                    "()");
        }
        Configuration configuration = getResources().getConfiguration();
        isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.container = container;
        this.imageLoader = application.getSettings().getImageLoader();
        this.audioManager = application.getSyncManager();
        this.dispatcher = application.getContentManager();
        this.textScale = readingManager.getFontScale();
        pagingView = (HorizontalPanView) inflater.inflate(R.layout.fragment_paging, container, false);
        pagingView.setListener(this);
        // Landscape gets two split holders, with sides LEFT and RIGHT. Portrait uses only the
        // right container, with side COMBINED.
        if (isTwoPageMode()) {
            leftPageHolder = new SplitPageHolder((ViewGroup) pagingView.findViewById(R.id.page_holder_left), PageHolderSide.LEFT);
            rightPageHolder = new SplitPageHolder((ViewGroup) pagingView.findViewById(R.id.page_holder_right), PageHolderSide.RIGHT);
        } else {
            leftPageHolder = new NoPageHolder();
            rightPageHolder = new SplitPageHolder((ViewGroup) pagingView.findViewById(R.id.page_holder_right), PageHolderSide.COMBINED);
        }
        // The controller and the local index are both set to the controller's current page without
        // any animation, so they start out in agreement.
        int currentPageNumber = readingManager.getCurrentPageNumber();
        readingManager.goToPage(currentPageNumber);
        setPageIndex(currentPageNumber);
        listenForGlobalLayout(pagingView);
        return pagingView;
    }

    /**
     * Animates from pageIndex to pageNumber. A forward turn places the target as the right
     * holder's current page and the left holder's secondary page, and a backward turn swaps those
     * roles. In landscape the position runs from 0 to 1 or to -1. Example: in portrait, going from
     * page 3 to page 4 moves the position from 0 to 0.6 over 200 ms, and then setPageIndex(4)
     * resets it to 0.
     */
    public void goToPage(int pageNumber) {
        if (pageNumber == pageIndex) {
            return;
        }
        targetPageIndex = pageNumber;
        boolean isForward = targetPageIndex > pageIndex;
        long duration = isForward ? PAGE_SWIPE_SPEED : PAGE_FLIP_SPEED;


        if (isForward) {
            leftPageHolder.showSecondaryPage(targetPageIndex);
            rightPageHolder.showCurrentPage(targetPageIndex);
        } else {
            leftPageHolder.showCurrentPage(targetPageIndex);
            rightPageHolder.showSecondaryPage(targetPageIndex);
        }


        float repositionTo = isForward ? 1f : -1f;

        if (!isTwoPageMode()) {

            // In portrait, a backward turn starts at -0.5 and so skips the band where updateOffset
            // shows only the current page. A forward turn stops at 0.6, just past the 0.5 point
            // where only the next page shows.
            float repositionFrom = isForward ? 0 : -.5f;
            repositionTo = isForward ? .6f : -1f;

            animatePageTurn(repositionFrom, repositionTo, duration);

        } else {
            float repositionFrom = 0;

            animatePageTurn(repositionFrom, repositionTo, duration);
        }
    }


    @Override
    public void onPlayStarted() {
        // Turns back one page if one exists; at the first entry nothing happens.
        if (isValidPage(pageIndex - 1)) {
            goToPage(pageIndex - 1);
        }

    }

    @Override
    public void onAutoPlayStarted() {
        // Advances one page unless the current page is the last entry.
        if (isValidPage(pageIndex + 1)) {
            goToPage(pageIndex + 1);
        }
    }

    @Override
    public void onPlayStopped() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The screen stays on from onAudioReady until playback stops.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onAudioReady() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPanStart() {
        // A drag that starts during an animation stops it and commits its target, so the drag
        // begins from that page.
        if (pageAnimator != null) {
            pageAnimator.cancel();
            pageAnimator = null;
            setPageIndex(targetPageIndex);
        }
        // Layout again now that the page views have exchanged.
        onPan(0);

    }

    private boolean isValidPage(int pageNumber) {
        // Valid indices run from 0 to getEntryCount() - 1; with no entries, no index is valid.
        return pageNumber < readingManager.getEntryCount() && pageNumber >= 0;
    }

    @Override
    public void onPreloadProgress(int pageNumber) {
        // Each preload progress report turns to that page with an animation.
        goToPage(pageNumber);
    }

    /**
     * Commits index as the resting page. Both holders rebuild their views around it, touch
     * interception is set by whether the entry is a SubscriptionPage, and the position is forced
     * back to 0.
     */
    public void setPageIndex(int index) {
        this.pageIndex = index;
        leftPageHolder.updatePages(index);
        rightPageHolder.updatePages(index);
        if (readingManager.getEntry(index) instanceof SubscriptionPage) {
            interceptTouch = true;
        } else {
            interceptTouch = false;
        }
        pagingView.setInterceptTouchMode(interceptTouch);
        // Setting NaN first makes the following setPagePosition(0) reach the holders even when the
        // position was already 0.
        pagePosition = Float.NaN;
        setPagePosition(0);


        // The handler is null while the container is not attached, and then no collection is
        // requested.
        Handler handler = container.getHandler();
        if (handler != null) {
            handler.postDelayed(gcTask, 10);
        }

    }

    /**
     * Jumps to the start position without animation, then animates onward from it.
     */
    private void animatePageTurn(float position, float destination, long duration) {
        setPagePosition(position);
        animateToPosition(destination, duration);
    }

    private void animateToPosition(float destination, long duration) {
        // The controller is told the target page when the animation starts, not when it ends.
        readingManager.goToPage(targetPageIndex);
        // A turn still running is stopped without committing its target, which this one replaces.
        if (pageAnimator != null) {
            pageAnimator.removeAllListeners();
            pageAnimator.cancel();
        }
        // The animation starts from the current position, so a turn begun mid-drag carries on from
        // where the drag left the page.
        pageAnimator = ValueAnimator.ofFloat(getPagePosition(), destination);
        pageAnimator.setDuration(duration);
        pageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float animationPosition = (Float) valueAnimator.getAnimatedValue();
                if (animationPosition != null) {
                    setPagePosition(animationPosition);
                }
            }
        });
        pageAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the animation ends after the fragment is detached, pageIndex stays as it was
                // and pageAnimator keeps its reference.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                setPageIndex(targetPageIndex);
                pageAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        pageAnimator.start();
    }

    @Override
    public void onPan(float deltaX) {

        // Converts deltaX to a fraction of the container width. In portrait it is halved, and
        // negative values are shifted down by 0.5 so that a backward drag enters the band below
        // -0.5, where the previous page unfolds. Example: a width of 1000 and a deltaX of -200
        // gives -0.2, which halves to -0.1 and shifts to -0.6.
        float pos = deltaX / container.getWidth();
        if (!(isTwoPageMode())) {
            pos *= .5;
            if (pos < 0) {
                pos -= .5;
            }
        }
        // At the first entry only forward positions from 0 to 1 are allowed, and at the last entry
        // only backward positions from -1 to 0. With a single entry the first rule applies.
        if (!isValidPage(pageIndex - 1)) {
            setPagePosition(clamp(pos, 0, 1));
        } else if (!isValidPage(pageIndex + 1)) {
            setPagePosition(clamp(pos, -1, 0));
        } else {
            setPagePosition(clamp(pos, -1, 1));
        }
    }

    @Override
    public void onSwipe(float velocity) {
        // Chooses a page change of -1, 0 or 1 and animates the position to that value; the end of
        // the animation commits pageIndex plus the change.
        float threshold = getResources().getDimension(
                R.dimen.fragment_reader_swipe_velocity_threshold);
        // Below the velocity threshold, the choice depends on how far the page was dragged. Above
        // it, the choice depends on direction: a leftward (negative) fling turns forward only if
        // the position is already positive, and a rightward fling turns back only if the position
        // is negative.
        boolean isSlowSwipe = Math.abs(velocity) < threshold;
        int pageChange;
        long duration = PAGE_FLIP_SPEED;

        if (isSlowSwipe) {
            if (isTwoPageMode()) {
                // Two-page mode turns past halfway (±0.5). Single-page mode turns forward past 0.3
                // and back below -0.6 (a drag of 60% or 20% of the width).
                if ((getPagePosition()) > 0.5) {
                    pageChange = 1;
                } else if (getPagePosition() < -0.5) {
                    pageChange = -1;
                } else {
                    pageChange = 0;
                }
            } else {
                // Example in portrait: a drag to 0.4 turns forward in 200 ms, while a drag to
                // -0.55 springs back to 0.
                if ((getPagePosition()) > 0.3) {
                    pageChange = 1;
                    duration = PAGE_FLIP_SPEED / 2;
                } else if (getPagePosition() < -0.6) {
                    pageChange = -1;
                } else {
                    pageChange = 0;
                }
            }
        } else if (velocity < 0) {
            if (pagePosition > 0) {
                pageChange = 1;
                duration = PAGE_FLIP_SPEED / 2;
            } else {
                pageChange = 0;
            }
        } else {
            if (pagePosition < 0) {
                pageChange = -1;
            } else {
                pageChange = 0;
                // A fast rightward fling with no backward drag springs back in 200 ms.
                duration = PAGE_FLIP_SPEED / 2;
            }
        }
        // A change that would leave the valid range is cancelled. The position then animates back
        // to 0, and the same page is committed again.
        if (!isValidPage(pageIndex + pageChange)) {
            pageChange = 0;
        }
        if (pageIndex + pageChange < 0) {
            pageChange = 0;
        }
        targetPageIndex = pageIndex + pageChange;

        // The destination equals the page change, so a swiped forward turn ends at 1 even in
        // portrait, where goToPage stops at 0.6. Both values show only the next page.
        animateToPosition(pageChange, duration);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Equal positions are skipped, which spares the holders an update when nothing moved.
     */
    public void setPagePosition(float pos) {
        if (pos == pagePosition) {
            return;
        }
        pagePosition = pos;
        leftPageHolder.updateOffset(pos);
        rightPageHolder.updateOffset(pos);

    }

    @Override
    public void onTap(MotionEvent event) {
        // A tap within the turn-zone width of either edge turns the page when a page exists on
        // that side. Other taps go to the page views when the entry is a SubscriptionPage;
        // otherwise they dismiss the reading overlay.
        int screenWidth = container.getWidth();
        float pageTurnZoneWidth = getResources().getDimension(
                R.dimen.fragment_reader_page_turn_zone_width);
        if (event.getX() < pageTurnZoneWidth && isValidPage(pageIndex - 1)) {
            goToPage(pageIndex - 1);
        } else if (event.getX() > (screenWidth - pageTurnZoneWidth) && isValidPage(pageIndex + 1)) {
            goToPage(pageIndex + 1);
        } else if (interceptTouch) {
            leftPageHolder.dispatchTouch(event);
            if (isTwoPageMode()) {
                // In two-page mode, the event is shifted left by half the container width for the
                // right holder, so its x is measured from the midpoint. It is then shifted back,
                // so the caller's event ends up unchanged.
                event.offsetLocation(-container.getWidth() / 2, 0f);
            }
            rightPageHolder.dispatchTouch(event);
            if (isTwoPageMode()) {
                event.offsetLocation(container.getWidth() / 2, 0f);
            }
        } else {
            readingManager.onOverlayDismissed();
        }
    }

    /**
     * LEFT and RIGHT are the two halves in landscape, and COMBINED is the single portrait page.
     * Only LEFT is tested for, so COMBINED behaves like RIGHT.
     */
    public enum PageHolderSide {
        LEFT,
        RIGHT,
        COMBINED
    }

    /**
     * One side of the reader. updateOffset receives the shared page position, updatePages rebuilds
     * the views around a committed index, and showCurrentPage and showSecondaryPage place a turn's
     * target before it animates.
     */
    interface PageHolder {
        void updateOffset(float pos);

        void updatePages(int index);

        void dispatchTouch(MotionEvent event);

        void showCurrentPage(int index);

        void showSecondaryPage(int index);

        void onGlobalLayout();
    }

    /**
     * Serves as the left holder in portrait; every method does nothing.
     */
    private class NoPageHolder implements PageHolder {

        @Override
        public void updateOffset(float pos) {

        }

        @Override
        public void updatePages(int index) {

        }

        @Override
        public void dispatchTouch(MotionEvent event) {

        }

        @Override
        public void showCurrentPage(int index) {

        }

        @Override
        public void showSecondaryPage(int index) {

        }

        @Override
        public void onGlobalLayout() {

        }
    }

    /**
     * Holds up to three page views for one side, nextPageView, currentPageView and
     * previousPageView, over two ShadeView overlays. For LEFT the neighbours are mirrored, so next
     * is index - 1 and previous is index + 1.
     */
    private class SplitPageHolder implements PageHolder {

        PageView previousPageView;
        PageView currentPageView;
        PageView nextPageView;
        final ViewGroup holderView;
        final ShadeView rightShade;
        final ShadeView leftShade;
        final PageHolderSide side;

        SplitPageHolder(ViewGroup rootView, PageHolderSide side) {
            this.holderView = rootView;
            this.side = side;
            // Both shades fill the holder; updatePages later moves them in z-order between the
            // page views.
            rightShade = new ShadeView(getActivity());
            leftShade = new ShadeView(getActivity());
            rootView.addView(leftShade, LayoutHelper.createFullSizeParams());
            rootView.addView(rightShade, LayoutHelper.createFullSizeParams());
        }

        /**
         * A set is used, so a view held in two slots is counted only once.
         */
        private Set<PageView> getActivePageViews() {
            Set<PageView> currentPageViews = new HashSet<>();
            if (nextPageView != null) {
                currentPageViews.add(nextPageView);
            }
            if (currentPageView != null) {
                currentPageViews.add(currentPageView);
            }
            if (previousPageView != null) {
                currentPageViews.add(previousPageView);
            }

            return currentPageViews;
        }

        /**
         * A held view whose index matches is reused before any new one is built, so views survive
         * a commit. A new view is chosen by the entry's type, tested in the order shown, and laid
         * out at once. An entry of any other type throws.
         */
        private PageView obtainPageView(int index) {
            PageId entry = readingManager.getEntry(index);
            PageView retVal;
            if (nextPageView != null && nextPageView.index == index) {
                return nextPageView;
            }
            if (currentPageView != null && currentPageView.index == index) {
                return currentPageView;
            }

            if (previousPageView != null && previousPageView.index == index) {
                return previousPageView;
            }

            if (entry instanceof StoryByline) {
                retVal = new CoverPageView(getActivity(), dispatcher, (StoryByline) entry, readingManager, side);
            } else if (entry instanceof BasePage) {
                retVal = new TextPageView(getActivity(), (BasePage) entry, dispatcher,
                        audioManager, textScale, readingManager, side);
            } else if (entry instanceof PostStoryPage) {
                retVal = new PostStoryPageView(getBookshelfActivity(), imageLoader, dispatcher,
                        (PostStoryPage) entry, readingManager, side);
            } else if (entry instanceof SubscriptionPage) {
                retVal = new SubscriptionTakeoverPageView(getActivity(), (SubscriptionPage) entry, side);
            } else {
                throw new RuntimeException("Don't know how to make a page view for " + entry);
            }
            // The index is stored on the view so that later lookups in this method can match it.
            retVal.index = index;
            layoutPage(retVal);
            return retVal;
        }


        @Override
        public void showCurrentPage(int index) {
            PageView pv = obtainPageView(index);
            if (nextPageView != pv) {
                if (nextPageView != null) {
                    holderView.removeView(nextPageView);
                }
                nextPageView = pv;
                holderView.addView(nextPageView, 0);
            }

        }

        @Override
        public void showSecondaryPage(int index) {
            PageView secondaryPageView = obtainPageView(index);
            if (previousPageView != secondaryPageView) {
                if (previousPageView != null) {
                    holderView.removeView(previousPageView);
                }
                previousPageView = secondaryPageView;
                holderView.addView(previousPageView);
            }
        }

        @Override
        public void onGlobalLayout() {
            layoutPage(nextPageView);
            layoutPage(currentPageView);
            layoutPage(previousPageView);
        }

        @Override
        public void dispatchTouch(MotionEvent event) {
            event.setAction(MotionEvent.ACTION_DOWN);
            currentPageView.dispatchTouchEvent(event);
            event.setAction(MotionEvent.ACTION_UP);
            currentPageView.dispatchTouchEvent(event);
        }

        private boolean isLeftSide() {
            return this.side == PageHolderSide.LEFT;
        }

        /**
         * A value of exactly 0 hides the view with INVISIBLE; any other value is applied as alpha.
         */
        private void applyAlpha(View view, float pos) {
            if (view == null) {
                return;
            }
            if (pos == 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(pos);
            }
        }

        /**
         * alpha only decides visibility. pos scales a 90-degree Y rotation, which is positive for
         * LEFT and negative otherwise, so the two sides fold in opposite directions. Example: a
         * pos of 0.5 on the right side gives -45 degrees.
         */
        private void applyRotation(View view, float alpha, float pos) {
            if (view == null) {
                return;
            }
            if (alpha == 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                float flipRotation = isLeftSide() ? 90 : -90;
                view.setRotationY(flipRotation * pos);
            }
        }

        @Override
        public void updateOffset(float pos) {
            if (this.side == PageHolderSide.LEFT) {
                // LEFT negates the position, so the same bands mirror onto the left half.
                pos *= -1;
            }
            if (pos > .5) {
                applyRotation(nextPageView, 1, 0);
                applyAlpha(leftShade, 0);
                applyRotation(currentPageView, 0, 0);
                applyAlpha(rightShade, 0);
                applyAlpha(previousPageView, 0);
            } else if (pos > 0) {
                float rotation = pos * 2;

                applyRotation(nextPageView, 1, 0);
                applyAlpha(leftShade, 1 - rotation);
                applyRotation(currentPageView, 1, rotation);
                applyAlpha(rightShade, 0);
                applyAlpha(previousPageView, 0);
            } else if (pos > -0.5) {

                applyAlpha(nextPageView, 0);
                applyAlpha(leftShade, 0);
                applyRotation(currentPageView, 1, 0);
                applyAlpha(rightShade, 0);
                applyAlpha(previousPageView, 0);
            } else {
                float rotation = (pos + .5f) * -2;
                applyAlpha(nextPageView, 0);
                applyAlpha(leftShade, 0);
                applyRotation(currentPageView, 1, 0);
                applyAlpha(rightShade, rotation);
                applyRotation(previousPageView, 1, 1 - rotation);
            }
        }

        @Override
        public void updatePages(int index) {
            Set<PageView> existingViews = getActivePageViews();

            int nextPage = index + (isLeftSide() ? -1 : 1);
            PageView nextPageViewModel = null;
            if (isValidPage(nextPage)) {
                nextPageViewModel = obtainPageView(nextPage);
            }

            PageView currentPageViewModel = obtainPageView(index);

            int previousPage = index + (isLeftSide() ? 1 : -1);
            PageView previousPageViewModel = null;
            if (isValidPage(previousPage)) {
                previousPageViewModel = obtainPageView(previousPage);
            }

            nextPageView = nextPageViewModel;
            currentPageView = currentPageViewModel;
            previousPageView = previousPageViewModel;
            Set<PageView> nextViews = getActivePageViews();
            for (PageView existingView : existingViews) {
                if (!nextViews.contains(existingView)) {
                    holderView.removeView(existingView);
                    existingView.release();

                }
            }

            for (PageView nextView : nextViews) {
                if (!existingViews.contains(nextView)) {
                    nextView.onShow();

                    holderView.addView(nextView);
                }
            }


            // Sets the z-order from bottom to top as next page, left shade, current page, right
            // shade, previous page. That way the left shade darkens the next page under the
            // turning current page, and the previous page unfolds over the right shade.
            leftShade.bringToFront();
            if (currentPageView != null) {
                currentPageView.bringToFront();
            }
            rightShade.bringToFront();
            if (previousPageView != null) {
                previousPageView.bringToFront();
            }


        }

        /**
         * Sizes the view to the holder. In two-page mode, a page whose canFlip is true gets a
         * width of floor(height * 0.6604). Example: a holder 1000 px tall gives 660 px. Left-side
         * pages align to the parent's right edge, and the X pivot sits on the inner edge (the
         * width for LEFT, 0 otherwise), so the Y rotation folds around that edge.
         */
        private void layoutPage(PageView view) {
            if (view == null) {
                return;
            }
            int height = holderView.getHeight();
            int width = holderView.getWidth();

            if (isTwoPageMode() && view.canFlip()) {
                width = (int) Math.floor(holderView.getHeight() * .6604f);
            }


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            if (isLeftSide()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            view.setLayoutParams(params);
            // Camera distance is set to 30 times the holder width, which scales the perspective of
            // the Y rotation with the holder size.
            view.setCameraDistance(holderView.getWidth() * 30);
            view.setPivotY(height / 2);
            view.setPivotX(isLeftSide() ? width : 0);


        }
    }
}
