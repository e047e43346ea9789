/*
 * Holds a name; Metadata uses it for a story's source author.
 */
package com.dorlero.farfaria.data.json;

public class Author {
    String name;
}
