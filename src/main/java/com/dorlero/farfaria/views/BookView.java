/*
 * Binds a story to a bookshelf cover. bindStory finds the child views on first use, shows or hides
 * the "new" decal and paints the level badge. bindCover waits for the cover from a
 * LegacyDispatcher, then decodes it at the given sample factor on a background AsyncTask into
 * fullImage. bindNetworkCover instead hands the thumbnail URL to the fading Volley image view.
 * storyInfo records the last bound story, and late cover callbacks are checked against it.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.data.internal.BadgeStyle;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.support.LevelBadges;

/**
 * Handles showing the cover of a story in the bookshelf.
 */
public class BookView extends RelativeLayout {
  private FadingNetworkImageView coverArtwork;
  private ImageView fullImage;
  private ImageView topRightDecal;
  private ImageView badgeView;
  private TextView levelText;
  private ImageView badgeImage;
  private StoryInfo storyInfo;

  public BookView(Context context) {
    super(context);
  }

  public BookView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BookView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void bindStory(StoryInfo story) {
    // Child views are looked up only once. A layout with neither cover image view throws at once
    // instead of failing later.
    if (coverArtwork == null && fullImage == null) {
      findViews();
    }

    if (coverArtwork == null && fullImage == null) {
      throw new RuntimeException("Could not find child views in BookView.");
    }

    this.storyInfo = story;

    if (topRightDecal != null) {
      if (story.isNew()) {
        topRightDecal.setVisibility(VISIBLE);
        topRightDecal.setImageResource(getNewDecal());
      } else {
        topRightDecal.setVisibility(GONE);
      }

    }

    if (badgeView != null) {
      // The level character picks a BadgeStyle, and its color tints the badge background by
      // multiplication.
      char c = storyInfo.getLevel();
      BadgeStyle style = LevelBadges.styleForLevel(c);
      badgeView.setColorFilter(style.getBadgeColor(), PorterDuff.Mode.MULTIPLY);
      // A negative icon id means the level is shown as text instead of an image.
      if (style.getIconRes() < 0) {
        badgeImage.setVisibility(GONE);
        levelText.setVisibility(VISIBLE);

        // getDimension returns pixels, hence COMPLEX_UNIT_PX below; a 40 px letter size with a
        // letter scale of 0.5 gives 20 px text.
        float levelTextSize = getResources().getDimension(R.dimen.cover_badge_bookshelf_letter_size);
        levelText.setText(LevelBadges.labelForLevel(c));
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelTextSize * style.getLetterScale());
        levelText.setTextColor(style.getForegroundColor());
      } else {
        levelText.setVisibility(GONE);
        badgeImage.setVisibility(VISIBLE);
        badgeImage.setColorFilter(style.getForegroundColor(), PorterDuff.Mode.MULTIPLY);
      }
    }
  }

  public StoryInfo getStoryInfo() {
    return storyInfo;
  }

  private void findViews() {
    coverArtwork = (FadingNetworkImageView) findViewById(R.id.cover_artwork);
    fullImage = (ImageView) findViewById(R.id.cover_full_artwork);
    topRightDecal = (ImageView) findViewById(R.id.cover_top_right_decal);
    badgeView = (ImageView) findViewById(R.id.cover_badge);
    levelText = (TextView) findViewById(R.id.cover_level);
    badgeImage = (ImageView) findViewById(R.id.cover_badge_image);
  }

  public ImageView getFullImage() {
    return fullImage;
  }

  /**
   * Decoding runs off the main thread in doInBackground, and onPostExecute sets the result on
   * fullImage back on the main thread.
   */
  private class LoadCoverTask extends AsyncTask<CoverTaskParams, Void, Bitmap> {
    @Override
    protected Bitmap doInBackground(CoverTaskParams... params) {
      return params[0].source.decodeSampled(params[0].sampleFactor);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      fullImage.setImageDrawable(new BitmapDrawable(getContext().getResources(), result));
    }
  }

  /**
   * Only the most recent decode is tracked, so a newer cover can cancel the one still running; a
   * cancelled AsyncTask never reaches onPostExecute.
   */
  private LoadCoverTask loadTask;

  private class CoverTaskParams {
    BitmapDecoder source;
    int sampleFactor;
  }

  public void bindCover(final Book book, LegacyDispatcher dispatcher, final int sampleFactor) {
    bindStory(book);
    // Clearing the image first keeps the previous book's cover from showing while this one loads.
    fullImage.setImageDrawable(null);
    dispatcher.subscribe(book.getCoverUri(), new LoadListener<PageLoader, BitmapDecoder>() {
      @Override
      public void onSuccess(PageLoader loader, BitmapDecoder result) {
        // A cover arriving after the view was bound to another book is dropped.
        if (storyInfo != book) {
          return;
        }
        if (loadTask != null) {
          loadTask.cancel(true);
        }
        CoverTaskParams params = new CoverTaskParams();
        params.source = result;
        params.sampleFactor = sampleFactor;
        loadTask = new LoadCoverTask();
        loadTask.execute(params);
      }

      // A failed load leaves fullImage empty.
      @Override
      public void onError(PageLoader loader, Exception exception) {

      }
    });
  }

  public void bindNetworkCover(StoryInfo story, ImageLoader imageLoader) {
    bindStory(story);
    String imageUrl = getCoverUrl(story);
    // The fade-in is used only when isCached(url, 0, 0) returns false.
    boolean loaded = imageLoader.isCached(imageUrl, 0, 0);
    // loadImageAnimated sets the fade flag directly and calls the parent setImageUrl, so
    // FadingNetworkImageView's own override does not recompute the check made here.
    coverArtwork.loadImageAnimated(imageUrl, imageLoader, !loaded);
  }

  /**
   * Subclasses can override getCoverUrl and getNewDecal to use another image source or decal.
   */
  protected String getCoverUrl(StoryInfo story) {
    return story.getThumbnailUri().getUrl();
  }

  protected int getNewDecal() {
    return R.drawable.bookshelf_cover_overlay_new;
  }
}
