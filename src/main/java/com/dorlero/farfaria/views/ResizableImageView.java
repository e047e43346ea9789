/*
 * An ImageView whose width is taken from its height and the drawable's aspect ratio, ignoring the
 * width spec.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the drawable
        Drawable d = getDrawable();

        if(d!=null){
            // Width follows the measured height at the drawable's aspect ratio, rounded up
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // For example, with a height of 101 and a 300×200 drawable, 101 × 1.5 = 151.5, which
            // rounds up to 152.
            int w = (int) Math.ceil(h * ((float)d.getIntrinsicWidth()/(float)d.getIntrinsicHeight()));
            setMeasuredDimension(w, h);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
