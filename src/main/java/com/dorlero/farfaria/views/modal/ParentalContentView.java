/*
 * Parental gate page: a DatePicker without its calendar view is added as a form view, and the
 * Continue button calls submit. submit reads the picker, passes the date and the current Calendar
 * to checkAge, and hands the result to the listener. checkAge is static and takes today as a
 * parameter, so it can be checked against any fixed day.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Parental gate page: the adult enters a birth date and presses Continue. The listener gets
 * ALLOWED for an age from 14 up to (not including) 110, TOO_YOUNG or TOO_OLD otherwise.
 */
public class ParentalContentView extends ModalContentView {

  public enum AgeResult {
    ALLOWED, TOO_YOUNG, TOO_OLD
  }

  /**
   * This minimum is inclusive: exactly 14 years passes.
   */
  private static final int MIN_AGE = 14;
  /**
   * This maximum is exclusive: 109 passes, 110 is TOO_OLD.
   */
  private static final int MAX_AGE = 110;

  private final DatePicker datePicker;
  private ParentalListener listener;

  public ParentalContentView(Context context) {
    super(context);
    datePicker = new DatePicker(context);
    datePicker.setCalendarViewShown(false);
    addFormView(datePicker);
  }

  /**
   * The Continue button calls the view's own submit. Without a prior setListener call the result
   * is computed and dropped.
   */
  public static ParentalContentView create(Activity activity) {
    final ParentalContentView view = new ParentalContentView(activity);
    new ContentBuilder()
        .setTitle("Grown-ups only")
        .setMessage("Please enter your date of birth to continue.")
        .addButton("Continue", ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.NONE,
            new Runnable() {
              @Override
              public void run() {
                view.submit();
              }
            })
        .fill(view);
    return view;
  }

  public void setListener(ParentalListener listener) {
    this.listener = listener;
  }

  private void submit() {
    AgeResult result = checkAge(datePicker.getYear(), datePicker.getMonth(),
        datePicker.getDayOfMonth(), Calendar.getInstance());
    if (listener != null) {
      listener.onResult(this, result);
    }
  }

  /**
   * month is zero-based, like Calendar.MONTH.
   */
  static AgeResult checkAge(int year, int month, int day, Calendar today) {
    // The year difference alone is one too high when this year's birthday is still ahead.
    int age = today.get(Calendar.YEAR) - year;
    int thisMonth = today.get(Calendar.MONTH);
    // A birth date on today's month and day counts as the birthday reached. Example: born 14 years
    // ago on day 12 of today's month, with today being day 10, the difference is 14, the birthday
    // is not reached, age becomes 13, and the result is TOO_YOUNG.
    if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
      age--;
    }
    if (age < MIN_AGE) {
      return AgeResult.TOO_YOUNG;
    }
    if (age >= MAX_AGE) {
      return AgeResult.TOO_OLD;
    }
    return AgeResult.ALLOWED;
  }
}
