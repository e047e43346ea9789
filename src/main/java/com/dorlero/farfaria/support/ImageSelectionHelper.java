package com.dorlero.farfaria.support;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Sorts the screen into the server's image classes: density "mdpi" (density below 2.0) or "xhdpi",
 * and size "iphone" (smallest width below 600dp), "7inch" (below 720dp) or "ipad".
 */
public class ImageSelectionHelper {
  private static final String[] SIZES = {"iphone", "7inch", "ipad"};

  private static boolean highDensity = false;
  private static int sizeIndex = 0;

  public static void initFromContext(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    Configuration config = context.getResources().getConfiguration();
    highDensity = metrics.density >= 2.0f;
    int smallestWidthDp = config.smallestScreenWidthDp;
    if (smallestWidthDp <= 0) {
      smallestWidthDp = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }
    sizeIndex = smallestWidthDp < 600 ? 0 : smallestWidthDp < 720 ? 1 : 2;
  }

  /**
   * The file name of this screen's variant, for example "mdpi_iphone_cover.jpg".
   */
  public static String resourcePath(String fileName) {
    return (highDensity ? "xhdpi" : "mdpi") + "_" + SIZES[sizeIndex] + "_" + fileName;
  }

  /**
   * Returns the variant of this screen's density and size; when that one is missing, the same
   * size in the other density, then any variant that is present (null when none is).
   */
  public static String chooseBestImage(String mdpiIphone, String mdpi7inch, String mdpiIpad,
                                       String xhdpiIphone, String xhdpi7inch, String xhdpiIpad) {
    String[][] images = {
        {mdpiIphone, mdpi7inch, mdpiIpad},
        {xhdpiIphone, xhdpi7inch, xhdpiIpad}
    };
    int density = highDensity ? 1 : 0;
    if (images[density][sizeIndex] != null) {
      return images[density][sizeIndex];
    }
    if (images[1 - density][sizeIndex] != null) {
      return images[1 - density][sizeIndex];
    }
    for (String[] row : images) {
      for (String image : row) {
        if (image != null) {
          return image;
        }
      }
    }
    return null;
  }

  public static boolean isTabletLayoutSet() {
    return sizeIndex != 0;
  }
}
