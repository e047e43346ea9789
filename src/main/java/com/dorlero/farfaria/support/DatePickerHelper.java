/*
 * Holds a user-picked date in static state shared by all callers. showDatePicker opens a dialog
 * preset to today. On confirmation it stores the date in selectedDate and runs the callback. After
 * that, getSelectedDateText returns the date formatted, or null if nothing has been picked yet.
 */
package com.dorlero.farfaria.support;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerHelper {
  public static Calendar selectedDate;
  public static boolean dateSelected;
  public static boolean pickerEnabled = true;

  public static String getSelectedDateText() {
    if (selectedDate == null) {
      return null;
    }

    return DateUtils.formatCalendar(selectedDate);
  }

  public static void showDatePicker(Context context, final Runnable callback) {
    final Calendar calendar = Calendar.getInstance();
    int yy = calendar.get(Calendar.YEAR);
    int mm = calendar.get(Calendar.MONTH);
    int dd = calendar.get(Calendar.DAY_OF_MONTH);
    DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Months are zero-based in both DatePicker and GregorianCalendar, so the value passes
        // through unchanged.
        selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        callback.run();
      }
    }, yy, mm, dd);
    datePicker.show();
  }
}
