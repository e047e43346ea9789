/*
 * Caches the bundled Roboto Black typeface in a static field and creates it from assets on the
 * first call only.
 */
package com.dorlero.farfaria.support;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces bundled in assets/fonts, loaded once.
 */
public class Fonts {
  private static Typeface robotoBlack;

  /**
   * Synchronized so that simultaneous first calls create a single instance. The context is used
   * only on that first call.
   */
  public static synchronized Typeface getRobotoBlack(Context context) {
    if (robotoBlack == null) {
      robotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
    }
    return robotoBlack;
  }
}
