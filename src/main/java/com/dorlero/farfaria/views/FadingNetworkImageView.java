/*
 * Extends Volley's NetworkImageView so that a freshly downloaded image fades in while a cached one
 * appears at once. setImageUrl, or loadImageAnimated with an explicit choice, sets shouldAnimate
 * before loading. When the loader delivers the bitmap through setImageBitmap, it is shown with or
 * without the fade, the optional OnImageLoadedListener is told, and the flag is cleared.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class FadingNetworkImageView extends NetworkImageView {
  private boolean shouldAnimate;
  private OnImageLoadedListener imageLoadedListener;

  public FadingNetworkImageView(Context context) {
    super(context);
  }

  public void loadImageAnimated(String url, ImageLoader imageLoader, boolean shouldAnimate) {
    this.shouldAnimate = shouldAnimate;
    super.setImageUrl(url, imageLoader);
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    if (getContext() == null) {
      return;
    }

    // The fade runs over 250 ms from a transparent layer to the bitmap.
    if (shouldAnimate) {
      ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
      BitmapDrawable realImage = new BitmapDrawable(getContext().getResources(), bm);
      TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
          transparentDrawable, realImage
      });

      setImageDrawable(transitionDrawable);
      transitionDrawable.startTransition(250);
    } else {
      BitmapDrawable realImage = new BitmapDrawable(getContext().getResources(), bm);
      setImageDrawable(realImage);
    }
    if (imageLoadedListener != null) {
      imageLoadedListener.onImageLoaded(this);
    }
    // Clearing the flag means only the first bitmap after a load request fades; later ones appear
    // directly.
    shouldAnimate = false;
  }

  public FadingNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FadingNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setImageUrl(String url, ImageLoader imageLoader) {
    // The fade is used only when isCached(url, 0, 0) returns false before loading starts.
    shouldAnimate = !imageLoader.isCached(url, 0, 0);
    super.setImageUrl(url, imageLoader);
  }

  public void setOnImageLoadedListener(OnImageLoadedListener imageLoadedListener) {
    this.imageLoadedListener = imageLoadedListener;
  }

  /**
   * A value set here holds only until the next setImageUrl, which recomputes it.
   */
  public void setShouldAnimate(boolean shouldAnimate) {
    this.shouldAnimate = shouldAnimate;
  }

  public interface OnImageLoadedListener {
    void onImageLoaded(FadingNetworkImageView img);
  }
}
