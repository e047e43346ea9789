package com.dorlero.farfaria.reader;

import com.dorlero.farfaria.bookshelf.AbstractBookshelfFragment;
import com.dorlero.farfaria.request.StoryListRequest;

public interface SortOrderHost {
  void setSortOrder(StoryListRequest.SortOrder order);
  void setCurrentShelf(AbstractBookshelfFragment fragment);
  /**
   * Returns the same sort order type that setSortOrder() accepts.
   */
  StoryListRequest.SortOrder getSortOrder();
  void showSortMenu();
}
