/*
 * Analytics events stored as text lines of the form version|timestamp|name|payload and read back
 * from them. The protected constructor stamps the current time and URL-encodes a parameter map
 * into the payload. parse and parseAll rebuild events from stored lines through the private
 * constructor, and the payload stays in its encoded form. serializeAll writes each event with
 * toLine, one per line, so its output can be passed back to parseAll.
 */
package com.dorlero.farfaria.analytics2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AnalyticsEvent {
  private final int version;
  private final long timestamp;
  private final String name;
  private final String payload;

  protected AnalyticsEvent(String name, Map<String, String> params) {
    version = 1;
    timestamp = org.joda.time.DateTime.now().getMillis();
    this.name = name;
    payload = encodeParams(params);
  }

  /**
   * Parse a single string into an event.
   */
  public static AnalyticsEvent parse(String encodedEvent) {
    // The limit of 4 keeps any further pipes inside the payload, so "1|5|reads.json|a|b" yields
    // the payload "a|b".
    String[] parts = encodedEvent.split(Pattern.quote("|"), 4);
    if (parts.length == 0) return null;
    int version;
    try {
      version = Integer.parseInt(parts[0]);
    } catch (NumberFormatException err) {
      return null;
    }

    // Only version 1 lines are accepted; any other number yields null, so parseAll skips the line.
    if (version != 1) return null;

    if (parts.length != 4) return null;

    long timestamp = Long.parseLong(parts[1]);
    String name = parts[2];
    String payload = parts[3];

    return new AnalyticsEvent(version, timestamp, name, payload);
  }

  public String getName() {
    return name;
  }

  public long getTimestamp() {
    return timestamp;
  }

  protected int getVersion() {
    return version;
  }

  public String toLine() {
    return getVersion() + "|" + getTimestamp() + "|" + getName() + "|" + getPayload();
  }

  /**
   * Take a potentially multiline encoded event string, and return all of the events in it.
   */
  public static List<AnalyticsEvent> parseAll(String encodedEvents) {
    // An empty input gives one empty line, which fails the version parse, so the result is an
    // empty list.
    String[] eventLines = encodedEvents.split("\n");
    List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();
    for (String eventString : eventLines) {
      AnalyticsEvent event = parse(eventString);
      if (event != null) {
        events.add(event);
      }
    }
    return events;
  }

  private AnalyticsEvent(int version, long timestamp, String name, String payload) {
    this.version = version;
    this.timestamp = timestamp;
    this.name = name;
    this.payload = payload;
  }

  public String getPayload() {
    return payload;
  }

  /**
   * Each pair becomes key=value& with both sides form-encoded, so {k: "a b"} gives "k=a+b&". The
   * trailing ampersand is kept, and an empty map gives "".
   */
  private String encodeParams(Map<String, String> params) {
    StringBuilder body = new StringBuilder();
    try {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        body.append('=');
        body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        body.append('&');
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Encoding not supported: UTF-8", e);
    }

    return body.toString();
  }

  /**
   * Serialize all the given events into a single multiline string.
   */
  public static String serializeAll(Iterable<AnalyticsEvent> events) {
    StringBuilder allEvents = new StringBuilder();
    for (AnalyticsEvent event : events) {
      String eventString = event.toLine();
      if (eventString.contains("\n")) {
        throw new RuntimeException("Event string contains a newline.");
      }

      allEvents.append(eventString);
      allEvents.append("\n");
    }
    // trim drops the final newline, and an empty iterable gives "".
    return allEvents.toString().trim();
  }
}
