/*
 * Loads a StoryList for the Book held as the primary key value by queuing a
 * RecommendedStoriesRequest with the token and 12, with this loader receiving both the response
 * and any error.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.Request;

import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.model.StoryList;
import com.dorlero.farfaria.request.RecommendedStoriesRequest;

public class BookLoader extends RequestLoader<StoryList> {
  public static CacheKey keyFor(Book book) {
    return new CacheKey(book);
  }

  @Override
  protected Request<?> createRequest(String token) {
    final Book book = (Book) getParams().getPrimary();
    return new RecommendedStoriesRequest(book, token, 12,
        this, this);
  }
}
