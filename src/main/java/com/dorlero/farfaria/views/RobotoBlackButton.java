/*
 * A Button drawn in the Roboto Black typeface from Fonts, applied by every constructor.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorlero.farfaria.support.Fonts;

public class RobotoBlackButton extends Button {
  public RobotoBlackButton(Context context) {
    super(context);
    applyTypeface();
  }

  private void applyTypeface() {
    // The layout editor skips loading the font and uses the default typeface.
    if (isInEditMode()) return;

    setTypeface(Fonts.getRobotoBlack(getContext()));
  }

  public RobotoBlackButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTypeface();
  }

  public RobotoBlackButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyTypeface();
  }
}
