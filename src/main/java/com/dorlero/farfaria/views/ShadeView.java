package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.View;

/**
 * Dark veil laid over a page while another page turns above it. The page turn sets its alpha;
 * it starts hidden and takes no touches.
 */
public class ShadeView extends View {

  public ShadeView(Context context) {
    super(context);
    setBackgroundColor(0x80000000);
    setVisibility(INVISIBLE);
  }
}
