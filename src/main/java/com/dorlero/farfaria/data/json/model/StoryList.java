/*
 * Holds a story array and a count, each exposed through a getter with no checks or copying.
 */
package com.dorlero.farfaria.data.json.model;

import com.dorlero.farfaria.data.json.Book;

public class StoryList {

    private Book[] stories;
    private int count;

    public int getCount() {
        return count;
    }

    public Book[] getStories() {
        return stories;
    }
}
