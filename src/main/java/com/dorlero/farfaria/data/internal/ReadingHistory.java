package com.dorlero.farfaria.data.internal;

import com.dorlero.farfaria.data.json.StoryPreview;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The recently read stories, most recent first, stored as a JSON list of StoryPreview records.
 */
public class ReadingHistory {
    private final List<StoryPreview> items = new ArrayList<StoryPreview>();

    public ReadingHistory(String json) {
        StoryPreview[] stored = new Gson().fromJson(json, StoryPreview[].class);
        if (stored != null) {
            items.addAll(Arrays.asList(stored));
        }
    }

    public List<StoryInfo> getItems() {
        return new ArrayList<StoryInfo>(items);
    }

    /**
     * Puts the story first and drops an earlier entry for the same story id.
     */
    public void add(StoryInfo story) {
        for (Iterator<StoryPreview> it = items.iterator(); it.hasNext(); ) {
            if (story.getId().equals(it.next().getId())) {
                it.remove();
            }
        }
        items.add(0, StoryPreview.fromItem(story));
    }

    /**
     * The JSON text that the constructor reads back.
     */
    @Override
    public String toString() {
        return new Gson().toJson(items);
    }
}
