/*
 * Holds a section array and a count; only the array has a getter.
 */
package com.dorlero.farfaria.data.json.model;

import com.dorlero.farfaria.data.json.Section;

public class SectionList {
    private Section[] sections;
    private int count;

    public Section[] getSections() {
        return sections;
    }
}
