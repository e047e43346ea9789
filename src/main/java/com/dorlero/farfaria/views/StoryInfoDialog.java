/*
 * A dialog describing one story. It fills in the Lexile and word-count labels and hands the
 * rainbar, web view and progress bar to a TabPageController styled by the story's reading level.
 * It also loads the cover through the LegacyDispatcher and draws a level badge, either as a tinted
 * letter or as a tinted image. The cancel button is the only view this class registers for clicks,
 * and it dismisses the dialog.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.cache.media.BitmapDecoder;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.data.internal.BadgeStyle;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.support.LevelBadges;
import com.dorlero.farfaria.views.rainbar.RainBar;
import com.dorlero.farfaria.views.rainbar.TabPageController;

public class StoryInfoDialog extends BaseDialog implements View.OnClickListener {

  public StoryInfoDialog(Context context, Story story, LegacyDispatcher dispatcher) {
    super(context);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.popup_faz_story_info, null);
    // The content view must be set before the badge lookups further down, which call the dialog's
    // own findViewById.
    setContentView(view);

    view.findViewById(R.id.button_cancel).setOnClickListener(this);

    WebView webView = (WebView)view.findViewById(R.id.faz_webview);
    ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.faz_progress_bar);
    RainBar rainbar = (RainBar)view.findViewById(R.id.rainbar);

    BadgeStyle styling = LevelBadges.styleForLevel(story.getLevel());
    new TabPageController(rainbar, webView, progressBar, styling);

    TextView score = (TextView)view.findViewById(R.id.faz_detail_score_value);
    TextView wordCount = (TextView)view.findViewById(R.id.faz_detail_word_count_value);
    score.setText(story.getLexileLabel());
    wordCount.setText(story.getWordCountLabel());

    final ImageView cover_image = (ImageView)view.findViewById(R.id.faz_book_cover);
    // The cover arrives asynchronously, and until then the image view shows whatever the layout
    // gives it. Errors are ignored and leave it unchanged.
    dispatcher.subscribe(story.getCoverUri(), new LoadListener<PageLoader, BitmapDecoder>() {
      @Override
      public void onSuccess(PageLoader loader, BitmapDecoder bitmapDecoder) {
        // The full decoded bitmap is wrapped with the app resources so it is drawn at screen
        // density.
        cover_image.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmapDecoder.decodeFull()));
      }

      @Override
      public void onError(PageLoader loader, Exception exception) {
      }
    });

    char readingLevel = story.getLevel();
    BadgeStyle style = LevelBadges.styleForLevel(readingLevel);

    ImageView cover_badge = (ImageView)findViewById(R.id.cover_badge);
    TextView cover_level = (TextView)findViewById(R.id.cover_level);
    ImageView cover_badge_image = (ImageView)findViewById(R.id.cover_badge_image);

    // MULTIPLY tints the badge shape with the level color.
    cover_badge.setColorFilter(style.getBadgeColor(), PorterDuff.Mode.MULTIPLY);
    // A negative icon resource selects letter mode. The letter size is the dimension scaled by the
    // style, so for example 40 px × 0.8 gives 32 px, set in raw pixels.
    if (style.getIconRes() < 0) {
      cover_badge_image.setVisibility(View.GONE);

      float letterSize = context.getResources().getDimension(R.dimen.cover_badge_bookshelf_letter_size);
      cover_level.setText(LevelBadges.labelForLevel(readingLevel));
      cover_level.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize * style.getLetterScale());
      cover_level.setTextColor(style.getForegroundColor());
    } else {
      // In image mode the letter is hidden and only the badge image is tinted with the foreground
      // color.
      cover_level.setVisibility(View.GONE);

      cover_badge_image.setColorFilter(style.getForegroundColor(), PorterDuff.Mode.MULTIPLY);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.button_cancel) {
      dismiss();
    }
  }
}
