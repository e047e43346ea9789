/*
 * Loads a Story by its string id through a StoryRequest, falling back to the copy held by the
 * app's analytics when the user is not authenticated or the request fails with a NetworkError.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.request.StoryRequest;

public class StoryLoader extends RequestLoader<Story> {
  public static CacheKey keyFor(String id) {
    return new CacheKey(id);
  }

  private Story findStoredStory() {
    return getApp().getAnalytics().findStory(getStoryId());
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // Only network errors fall back to the stored story. Other errors reach listeners unchanged.
    if (error instanceof NetworkError) {
      Story result = findStoredStory();
      if (result != null) {
        notifySuccess(result);
        return;
      }
    }
    super.onErrorResponse(error);
  }

  @Override
  protected Request<?> createRequest(String token) {
    return new StoryRequest(getStoryId(), token, this, this);
  }

  /**
   * super.isExpired is tested first because it is true whenever there is no result, so getResult
   * is never dereferenced as null; an incomplete story always counts as expired.
   */
  @Override
  protected boolean isExpired() {
    return super.isExpired() || !getResult().isComplete();
  }

  @Override
  protected boolean loadWithoutRequest() {
    if (!getApp().getAccountManager().isAuthenticated()) {
      Story result = findStoredStory();
      if (result != null) {
        notifySuccess(result);
        return true;
      }
    }
    return false;
  }

  public String getStoryId() {
    return (String) getParams().getPrimary();
  }
}
