/*
 * Callback that receives the parental gate view together with its age result.
 */
package com.dorlero.farfaria.views.modal;

public interface ParentalListener {
  void onResult(ParentalContentView view, ParentalContentView.AgeResult result);
}
