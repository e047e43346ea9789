/*
 * Shows a Section's items as an endlessly scrolling, auto-advancing pager with one page-indicator
 * dot per item. setup must run after the layout is inflated. It finds the pager and the indicator
 * container and sizes them from the fragment's LayoutMetrics. It then builds the dots, installs a
 * CarouselPagerAdapter that repeats the items, and starts the six-second auto scroll.
 * onPageSelected maps the pager's large position back to an item index to highlight the matching
 * dot.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Space;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.HomeFragment;
import com.dorlero.farfaria.data.json.Section;
import com.dorlero.farfaria.data.json.SectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles showing a carousel of images using a {@link ViewPager}.
 */
public class CarouselView extends LinearLayout implements ViewPager.OnPageChangeListener {
  public ViewGroup indicatorContainer;
  public ViewPager pager;
  public List<View> indicators = new ArrayList<View>();

  public HomeFragment homeFragment;

  public CarouselView(Context context) {
    super(context);
  }

  public CarouselView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CarouselView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onPageScrollStateChanged(int position) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // The pager position counts across all repetitions, so it is reduced modulo the dot count;
    // with 4 dots, position 200005 selects dot 1. Math.max avoids a division by zero when there
    // are no dots.
    selectIndicator(position % Math.max(indicators.size(), 1));
  }

  public void selectIndicator(int position) {
    for (int i = 0; i < indicators.size(); i++) {
      indicators.get(i).setSelected(i == position);
    }
  }

  public void setup(Section section, HomeFragment fragment, HomeFragment.LayoutMetrics metrics) {
    this.homeFragment = fragment;

    this.pager = (ViewPager) findViewById(R.id.carousel);
    this.indicatorContainer = (ViewGroup) findViewById(R.id.carousel_page_indicators);

    ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
    layoutParams.height = metrics.carouselHeight;

    this.indicatorContainer.removeAllViews();
    pager.setOnPageChangeListener(this);

    CarouselPagerAdapter adapter = new CarouselPagerAdapter(section.getItems());
    scheduleAutoScroll();

    this.indicatorContainer.removeAllViews();
    indicators.clear();
    // A spacer goes before every dot except the first, and only when the spacing is positive.
    for (int i = 0; i < section.getItems().length; i++) {
      if (i != 0) {
        if (metrics.pageIndicatorSpacing > 0) {
          this.indicatorContainer
              .addView(new Space(getContext()), metrics.pageIndicatorSpacing, metrics.pageIndicatorSpacing);
        }
      }
      View indicator = new View(getContext());
      indicator.setBackgroundResource(R.drawable.home_carousel_page_indicator);
      this.indicatorContainer.addView(indicator, metrics.pageIndicatorSize, metrics.pageIndicatorSize);
      indicators.add(indicator);
    }

    pager.setAdapter(adapter);
    // Starting midway lets the user swipe as far left as right. The start is the item count times
    // 50000, always a multiple of the count, so the first item is shown.
    pager.setCurrentItem(adapter.getStartPosition());
    // Three pages on each side of the current one are kept alive.
    pager.setOffscreenPageLimit(3);

    // When the layout is wider than the screen's smaller side, the page margin is a 5 dp gap minus
    // that difference. At width 1280, smaller side 800 and density 2, this gives 10 - 480 = -470
    // px.
    if (metrics.width != metrics.smallerScreenSide) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      display.getMetrics(displayMetrics);

      int horizontalPadding = metrics.width - metrics.smallerScreenSide;
      int DESIRED_MARGIN_DP = 5;
      int desiredMargin = (int) (DESIRED_MARGIN_DP * displayMetrics.density);
      pager.setPageMargin(desiredMargin - horizontalPadding);
    } else {
      pager.setPageMargin(0);
    }
  }

  private class CarouselPagerAdapter extends PagerAdapter {
    private final SectionItem[] pages;

    CarouselPagerAdapter(SectionItem[] pages) {
      this.pages = pages;
    }

    @Override
    public int getCount() {
      // 100000 repetitions make the pager practically endless; 4 items give 400000 positions.
      return pages.length * 100000;
    }

    int getStartPosition() {
      return pages.length * 100000 / 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Pages are built on demand, and each position maps back to its item by modulo; position 7
      // with 4 items shows item 3.
      CoverImageView layout = new CoverImageView(getContext(), homeFragment);
      layout.bind(pages[position % pages.length], homeFragment.getFarFariaApplication().getSettings().getImageLoader());
      container.addView(layout);

      return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  private Runnable autoScroll;

  /**
   * Moves one page to the right every 6000 ms, and each run posts the next. A run still pending
   * from an earlier setup is dropped.
   */
  private void scheduleAutoScroll() {
    pager.removeCallbacks(autoScroll);
    autoScroll = new Runnable() {
      @Override
      public void run() {
        // arrowScroll moves one page right, as a right-arrow key press would.
        pager.arrowScroll(ViewPager.FOCUS_RIGHT);
        scheduleAutoScroll();
      }
    };
    pager.postDelayed(autoScroll, 6000);
  }
}
