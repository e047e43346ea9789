/*
 * Records a story reading event named "reads.json" whose payload holds the completion percentage,
 * the event type and the story id.
 */
package com.dorlero.farfaria.analytics2;

import com.dorlero.farfaria.data.json.Story;

import java.util.HashMap;
import java.util.Map;

public class ReadEvent extends AnalyticsEvent {
  public enum EventType {
    OPEN,
    MIDPOINT,
    EXIT_STORY,
  }

  public ReadEvent(Story story, int percentComplete, EventType eventType) {
    super("reads.json", buildParams(story, percentComplete, eventType));
  }

  public static Map<String, String> buildParams(
      Story story, int percentComplete, EventType eventType) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("percent_complete", Integer.toString(percentComplete));
    // The type is stored as its ordinal (OPEN 0, MIDPOINT 1, EXIT_STORY 2), so reordering the enum
    // changes the logged values.
    params.put("event_type", Integer.toString(eventType.ordinal()));
    params.put("story_id", story.getId());
    return params;
  }
}
