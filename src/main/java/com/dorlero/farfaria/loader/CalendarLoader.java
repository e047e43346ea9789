/*
 * Loads a SectionList for the Calendar held as the primary key value by queuing a SectionsRequest
 * with the token, with this loader handling both the response and any error.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.Request;

import com.dorlero.farfaria.data.json.model.SectionList;
import com.dorlero.farfaria.request.SectionsRequest;

import java.util.Calendar;

public class CalendarLoader extends RequestLoader<SectionList> {
  @Override
  protected Request<?> createRequest(String token) {
    return new SectionsRequest(token, getCalendar(), this, this);
  }

  public Calendar getCalendar() {
    return (Calendar) getParams().getPrimary();
  }
}
