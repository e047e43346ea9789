/*
 * Holds a story's descriptive JSON metadata: titles, source details, age groups, reading level and
 * word counts.
 */
package com.dorlero.farfaria.data.json;

class Metadata {
    String   title;
    String   source_title;
    Author   source_author;
    boolean  source_is_collection;
    String[] age_groups;
    ReadingLevel reading_level;
    int      word_count_manual;
    int      word_count_auto;
}
