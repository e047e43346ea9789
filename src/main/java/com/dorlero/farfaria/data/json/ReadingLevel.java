/*
 * Holds a story's reading level: an A-Z level, a Lexile code and a Lexile measure.
 */
package com.dorlero.farfaria.data.json;

class ReadingLevel {
    String az_level;
    String lexile_code;
    int    lexile_measure;
}
