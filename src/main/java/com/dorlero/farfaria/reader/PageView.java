package com.dorlero.farfaria.reader;

import com.dorlero.farfaria.bookshelf.AbstractBookshelfFragment;
import com.dorlero.farfaria.request.StoryListRequest;

public interface PageView {
  void setPage(StoryListRequest.SortOrder order);
  void setSession(AbstractBookshelfFragment fragment);
  /**
   * Returns the same sort order type that setPage() accepts.
   */
  StoryListRequest.SortOrder getPage();
  void reload();
}
