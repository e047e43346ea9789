/*
 * Keeps the set of stories on the device, merging JSON files in the app's private stories
 * directory with ones bundled under assets, and handles downloading, deleting and refreshing them.
 * getStories loads the set once into storyCache; download, delete and touchStory then change that
 * set in place. Favorite changes go to the server through the shared request queue with this
 * object as both listeners, which ignore the results, while downloads run as OfflineDownloader
 * instances tracked by story id.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.content.res.AssetManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.StoryLoader;
import com.dorlero.farfaria.data.internal.MediaFile;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.data.json.model.UnusedModel;
import com.dorlero.farfaria.request.AddFavoriteRequest;
import com.dorlero.farfaria.request.RemoveFavoriteRequest;
import com.dorlero.farfaria.support.CacheMigrator;
import com.dorlero.farfaria.support.FileUtils;
import com.dorlero.farfaria.support.OfflineDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class StoryManager implements Response.ErrorListener, Response.Listener<UnusedModel> {
  private final FarFariaApplication app;
  private final LoaderRegistry loaderRegistry;

  /**
   * In megabytes; hasEnoughSpace turns it into 100 * 1024 * 1024 = 104,857,600 bytes.
   */
  private static final long MINIMUM_FILE_STORAGE_AVAILABLE_TO_RESUME_SYNC_MEGABYTES = 100;

  private Set<Story> storyCache;
  private final CacheStore productCache;
  private final CacheStore imageCache;

  private HashMap<String, OfflineDownloader> activeDownloads = new HashMap<String, OfflineDownloader>();

  public StoryManager(FarFariaApplication app) {
    this.app = app;
    this.productCache = app.getProductStore();
    this.imageCache = app.getImageStore();
    this.loaderRegistry = app.getPreferences();

    getStoriesDirectory().mkdirs();
  }

  private String getAuthToken() {
    return app.getAccountManager().getToken();
  }

  private Set<Story> loadAllStories() {
    Set<Story> stories = loadLocalStories();
    // HashSet.addAll keeps existing elements, so when a local and a preloaded story are equal the
    // local one, with its file timestamp, stays.
    stories.addAll(loadPreloadStories());
    return stories;
  }

  /**
   * Only .json entries are parsed; an IOException ends the loop and returns the stories parsed so
   * far.
   */
  public Set<Story> loadPreloadStories() {
    Set<Story> stories = new HashSet<Story>();
    try {
      AssetManager assets = app.getAssets();
      String[] files = assets.list("preload_library/scripts");
      for (String name : files) {
        if (name.endsWith(".json")) {
          InputStream stream = assets.open("preload_library/scripts/" + name);
          stories.add(parseStory(FileUtils.readStream(stream)));
        }
      }
    } catch (IOException e) {
      c.b.a.a.a(e);
    }
    return stories;
  }

  /**
   * Every file in the directory is parsed whatever its name, and its modification time becomes the
   * story timestamp; a missing or unreadable directory gives an empty set.
   */
  private Set<Story> loadLocalStories() {
    Set<Story> stories = new HashSet<Story>();
    File dir = getStoriesDirectory();
    File[] children = dir.listFiles();
    if (children != null) {
      for (File file : children) {
        String json = FileUtils.readFileAsString(file);
        Story story = parseStory(json);
        story.setTimestamp(file.lastModified());
        stories.add(story);
      }
    }
    return stories;
  }

  /**
   * Before the cache is built, files are counted rather than parsed: every local file plus every
   * preload entry, .json or not, so this can differ from the parsed set's size.
   */
  public int getStoryCount() {
    if (storyCache == null) {
      String[] localFiles = getStoriesDirectory().list();
      int localCount = localFiles == null ? 0 : localFiles.length;
      try {
        // This could get expensive!
        String[] preloadFiles = app.getAssets().list("preload_library/scripts");
        return localCount + preloadFiles.length;
      } catch (IOException e) {
      }
      return localCount;
    } else {
      return storyCache.size();
    }
  }

  private Story parseStory(String json) {
    Story story = new com.google.gson.Gson().fromJson(json, Story.class);
    story.setRawJson(json);
    return story;
  }

  public File getStoriesDirectory() {
    return new File(app.getFilesDir(), "stories");
  }

  public Set<Story> getStories() {
    if (storyCache == null) {
      storyCache = loadAllStories();
    }
    return storyCache;
  }

  /**
   * Sets the story's timestamp to now in three places: the file's modification time, which
   * loadLocalStories reads on the next load, the equal element in the cache, which may be a
   * different object, and the story passed in.
   */
  public void touchStory(Story story) {
    // Update the metadata...
    org.joda.time.DateTime time = new org.joda.time.DateTime();
    final long millis = time.getMillis();

    // Update the file date!
    File file = getStoryFile(story);
    if (file.exists()) {
      file.setLastModified(millis);
    }

    // Update the story cache, if present...
    Set<Story> storyCache = getStories();
    if (storyCache.contains(story)) {
      for (Story thisStory : storyCache) {
        if (thisStory.equals(story)) {
          thisStory.setTimestamp(millis);
        }
      }
    }

    // Update the specified story too.
    story.setTimestamp(millis);
  }

  /**
   * True only with strictly more than 100 MB usable in the given context's files directory; a null
   * directory counts as not enough.
   */
  public boolean hasEnoughSpace(Context context) {
    File filesDir = context.getFilesDir();
    if (filesDir != null) {
      long freeSpace = filesDir.getUsableSpace();
      long threshold = MINIMUM_FILE_STORAGE_AVAILABLE_TO_RESUME_SYNC_MEGABYTES * 1024 * 1024;

      return freeSpace > threshold;
    }
    return false;
  }

  public Story findStory(String id) {
    for (Story story : getStories()) {
      if (story.getId().equals(id)) {
        return story;
      }
    }
    return null;
  }

  public File getStoryFile(Story story) {
    return new File(getStoriesDirectory(), story.getId());
  }

  /**
   * The server is told only when a user is authenticated, but the local removal always runs: the
   * download entry is dropped, CacheMigrator runs, then the story leaves the set.
   */
  public void delete(Story story, Context context) {
    if (app.getAccountManager().isAuthenticated()) {
      // Delete this on the server.
      RemoveFavoriteRequest request = new RemoveFavoriteRequest(story.getId(), getAuthToken(), this, this);
      submitRequest(request);
    }
    activeDownloads.remove(story.getId());

    // Delete all the files associated.
    CacheMigrator migrator = new CacheMigrator(story, productCache, imageCache, this);
    migrator.migrate();

    getStories().remove(story);
  }

  public void download(Story story, Context context, Runnable listener) {
    try {
      // Add this on the server.
      getAuthToken();
      AddFavoriteRequest request = new AddFavoriteRequest(story.getId(), getAuthToken(), this, this);
      submitRequest(request);
    } catch (AuthenticationManager.AuthenticationException ae) {
      // Not logged in. Ignore.
    }

    OfflineDownloader downloader = new OfflineDownloader(story, productCache, loaderRegistry, this, listener);
    downloader.start();
    // A new downloader replaces any earlier one tracked under the same story id.
    activeDownloads.put(story.getId(), downloader);

    org.joda.time.DateTime time = new org.joda.time.DateTime();
    long millis = time.getMillis();
    story.setTimestamp(millis);
    // If an equal story is already in the set, HashSet keeps that earlier element and this story
    // is not added.
    getStories().add(story);
  }

  private void submitRequest(final Request<UnusedModel> request) {
    app.getSettings().getRequestQueue().add(request);
  }

  @Override
  public void onResponse(UnusedModel response) {
  }

  @Override
  public void onErrorResponse(VolleyError error) {
  }

  /**
   * Returns true if and only if this story's file and all of its audio files are stored on the
   * user's device.
   */
  public boolean isReady(Story story) {
    for (MediaFile audioFile : story.getAllUris()) {
      if (!productCache.contains(audioFile)) {
        return false;
      }
    }
    return getStoryFile(story).exists();
  }

  /**
   * Downloaders stay in the map after finishing, so this checks isFinished rather than only the
   * key.
   */
  public boolean isDownloading(Story story) {
    if (!activeDownloads.containsKey(story.getId())) {
      return false;
    }
    OfflineDownloader downloader = activeDownloads.get(story.getId());
    return !downloader.isFinished();
  }

  public void syncPendingStories() {
    // A one-element array lets the anonymous listeners decrement the shared counter.
    final int[] pending = new int[] { 0 };
    for (Story story : getStories()) {
      // Only stories whose level is '?' are reloaded; each success touches the story's file
      // through a downloader with no listener. Example: with three such stories the marker is set
      // by the third success.
      if (story.getLevel() == '?') {
        pending[0]++;
        app.getPreferences().dispatch(StoryLoader.class, StoryLoader.keyFor(story.getId()), new LoadListener<StoryLoader, Story>() {
          @Override
          public void onSuccess(StoryLoader loader, Story result) {
            OfflineDownloader downloader = new OfflineDownloader(result, productCache, loaderRegistry, StoryManager.this, null);
            downloader.touchFile();

            pending[0]--;
            if (pending[0] == 0) {
              SessionManager.openSessionPrefs(app).edit().putBoolean("MQ", true).apply();
            }
          }

          @Override
          public void onError(StoryLoader loader, Exception e) {
            // If the story cannot be loaded, the counter never reaches zero and the session
            // marker is not set, so the marker only means that all stories were resynchronized.
          }
        });
      }
    }
    // With no stories to reload the marker is set at once.
    if (pending[0] == 0) {
      SessionManager.openSessionPrefs(app).edit().putBoolean("MQ", true).apply();
    }
  }
}
