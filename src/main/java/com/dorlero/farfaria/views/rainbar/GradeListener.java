/*
 * Callback a RainBar uses to report the grade whose tab became selected.
 */
package com.dorlero.farfaria.views.rainbar;

import com.dorlero.farfaria.data.internal.BadgeStyle;

public interface GradeListener {
  public void onGradeSelected(BadgeStyle grade);
}
