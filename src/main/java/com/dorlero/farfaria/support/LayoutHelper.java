package com.dorlero.farfaria.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Screen sizes, layout params and the gradient backgrounds used behind pages and overlays.
 */
public class LayoutHelper {
  /** Navy veil used behind overlays and full-screen panels; its alpha comes from the opacity. */
  private static final int VEIL_CENTER = 0x1B3A5C;
  private static final int VEIL_EDGE = 0x0B1D33;

  public static Point getDisplaySize(Activity activity) {
    Point size = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(size);
    return size;
  }

  /**
   * A radial navy gradient, lighter in the middle. At opacity 1 the edges are opaque and the
   * centre keeps 60 %, so what lies underneath still shows faintly.
   */
  public static GradientDrawable createGradientWithOpacity(int width, int height, float opacity) {
    int centerAlpha = (int) (0x99 * opacity);
    int edgeAlpha = (int) (0xFF * opacity);
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {(centerAlpha << 24) | VEIL_CENTER, (edgeAlpha << 24) | VEIL_EDGE});
    drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    drawable.setGradientRadius(Math.max(width, height));
    drawable.setSize(width, height);
    return drawable;
  }

  /**
   * The paper-coloured page background: white in the middle, warmer towards the edges.
   */
  public static GradientDrawable createGradient(int width, int height) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFFFFFFFF, 0xFFF1E8D6});
    drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    drawable.setGradientRadius(2 * Math.max(width, height));
    drawable.setSize(width, height);
    return drawable;
  }

  public static boolean isSmallScreen(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
  }

  public static ViewGroup.LayoutParams createFullSizeParams() {
    return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /**
   * Gives a grid a vertical gradient from topColor to bottomColor.
   */
  public static void applyGridBackground(GridView grid, int topColor, int bottomColor) {
    LayoutUtils.setBackground(grid, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {topColor, bottomColor}));
  }
}
