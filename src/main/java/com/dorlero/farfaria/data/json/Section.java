/*
 * A named section of items read from JSON, with a kind string and an optional placeholder id.
 * getKind maps the kind string to Kind, with missing or unmapped values becoming UNKNOWN, and
 * getItems returns an empty array instead of null. fromStories builds a "stories" section directly
 * from StoryInfo objects, wrapping each in a SectionItem.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.data.internal.StoryInfo;

import java.util.HashMap;
import java.util.List;

public class Section {
    public enum Kind {
        UNKNOWN,
        CAROUSEL,
        STORIES,
        RECTANGLES,
        SQUARES,
        PLACEHOLDER
    }

    private static final HashMap<String, Kind> sKindMap = new HashMap<String, Kind>();
    static { sKindMap.put("carousel", Kind.CAROUSEL);
             sKindMap.put("stories", Kind.STORIES);
             sKindMap.put("rectangular", Kind.RECTANGLES);
             sKindMap.put("square", Kind.SQUARES);
             sKindMap.put("placeholder", Kind.PLACEHOLDER);
    }

    private String kind;
    private String name;
    private String placeholder_id;
    private SectionItem[] section_items;

    /**
     * Sets kind to "stories" so getKind reports STORIES; placeholder_id stays null.
     */
    public static Section fromStories(String name, List<StoryInfo> stories) {
        Section output = new Section();
        output.kind = "stories";
        output.name = name;
        output.section_items = new SectionItem[stories.size()];

        for (int i = 0; i < stories.size(); i++) {
            output.section_items[i] = SectionItem.fromStory(stories.get(i));
        }

        return output;
    }

    public Kind getKind() {
        // A missing or unmapped kind string gives null from the map, which is reported as UNKNOWN.
        Kind result = sKindMap.get(kind);
        return result == null ? Kind.UNKNOWN : result;
    }

    public String getName() {
        return name;
    }

    public String getPlaceholderId() {
        return placeholder_id;
    }

    public SectionItem[] getItems() {
        // Returns the stored array itself, so changes to it change the section's items.
        return section_items == null ? new SectionItem[0] : section_items;
    }
}
