/*
 * Serves as the base for every reader page. The constructor picks a layout by the page's side,
 * inflates it as the single child, and falls back to a plain white view when no layout applies.
 * Subclasses supply the three layout ids and may override onShow, release and canFlip. Touches are
 * swallowed while the page is rotated about its Y axis.
 */
package com.dorlero.farfaria.views.pageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorlero.farfaria.bookshelf.ReadingPagingFragment.PageHolderSide;

public abstract class PageView extends FrameLayout {
    public int index = -1;

    public PageView(Context context, PageHolderSide side) {
        super(context);

        // LEFT uses getLeftLayout, RIGHT uses getRightLayout and COMBINED uses getPortraitLayout.
        // Any other side, or a getter that returns 0, leaves 0 and takes the white fill branch.
        // These getters run from this constructor before the subclass's own fields are assigned,
        // so they must only return constants.
        int layout = 0;
        if (side == PageHolderSide.LEFT) {
            layout = getLeftLayout();
        } else if (side == PageHolderSide.RIGHT){
            layout = getRightLayout();
        } else if (side == PageHolderSide.COMBINED) {
            layout = getPortraitLayout();
        }

        if (layout != 0) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(inflater.inflate(layout, null, false));
        } else {
            View fill = new View(context);
            fill.setBackgroundColor(Color.WHITE);
            addView(fill, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    protected static void recycleImage(ImageView view) {
        if (view != null) {
            Drawable draw = view.getDrawable();
            // The drawable is detached before its bitmap is recycled, so the view does not keep
            // drawing a recycled bitmap; only BitmapDrawable contents are recycled.
            view.setImageDrawable(null);
            if (draw instanceof BitmapDrawable) {
                BitmapDrawable bitdraw = (BitmapDrawable)draw;
                if (bitdraw.getBitmap() != null) {
                    bitdraw.getBitmap().recycle();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ignore touches while the page is turned
        if (getRotationY() != 0f) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    public void onShow() {}

    public void release() {}

    /**
     * Returns true by default; subclasses that must not be flipped override it to return false.
     */
    public boolean canFlip() {
        return true;
    }

    protected abstract int getLeftLayout();

    protected abstract int getRightLayout();

    protected abstract int getPortraitLayout();
}
