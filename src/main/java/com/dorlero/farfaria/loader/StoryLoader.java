package com.dorlero.farfaria.loader;

import c.a.b.h;
import c.a.b.l;
import c.a.b.s;

import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.request.StoryRequest;

public class StoryLoader extends RequestLoader<Story> {
  public static CacheKey keyFor(String id) {
    return new CacheKey(id);
  }

  private Story findStoredStory() {
    return getApp().getAnalytics().getStory(getStoryId());
  }

  @Override
  public void a(s error) {
    // Only errors of type h fall back to the stored story. Other errors reach listeners unchanged.
    if (error instanceof h) {
      Story result = findStoredStory();
      if (result != null) {
        notifySuccess(result);
        return;
      }
    }
    super.a(error);
  }

  @Override
  protected l createRequest(String token) {
    return new StoryRequest(getStoryId(), token, this, this);
  }

  @Override
  protected boolean isExpired() {
    // On failure super returns true first, so getResult() is read only when a result is set.
    return super.isExpired() || !getResult().isComplete();
  }

  @Override
  protected boolean loadWithoutRequest() {
    if (!getApp().getAccountManager().isOnline()) {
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
