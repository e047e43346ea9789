/*
 * Wraps two View calls, setting a background drawable and removing a global-layout listener from a
 * view's tree observer, so callers reach both through one place.
 */
package com.dorlero.farfaria.support;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Small view helpers.
 */
public class LayoutUtils {

  public static void setBackground(View view, Drawable background) {
    view.setBackground(background);
  }

  /**
   * Takes the listener first and the view second; the listener is removed from the observer the
   * view currently returns.
   */
  public static void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener,
                                                  View view) {
    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
  }
}
