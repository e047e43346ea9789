/*
 * A horizontal scroller that builds one tab per badge style when inflated. On every scroll change
 * it gives each tab its distance from the centre, so tabs resize and recolour as they pass. A
 * check posted 200 ms after the last scroll change snaps to the nearest tab and selects it, and a
 * newly selected tab is reported to the GradeListener. Until the user first touches the bar, each
 * layout change recomputes side padding so any tab can reach the centre, and it restores the
 * scroll to the selected tab.
 */
package com.dorlero.farfaria.views.rainbar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.BadgeStyle;
import com.dorlero.farfaria.support.LevelBadges;

/**
 * Horizontally scrolling bar holding one tab per grade.
 * Snaps to the nearest tab when scrolling stops.
 */
public class RainBar extends HorizontalScrollView
  implements View.OnLayoutChangeListener, Runnable, View.OnClickListener {

  private ViewGroup tabContainer;
  private View tabSupercontainer;
  private RainBarTab[] tabs;
  private RainBarTab selectedTab = null;
  private GradeListener tabListener;
  /**
   * Pixel widths read from resources; the tabs read tabWidthUnselected and tabWidthDelta directly
   * when sizing themselves.
   */
  int tabWidthSelected;
  int tabWidthUnselected;
  int tabWidthDelta;
  /**
   * Set on the first touch; after that, layout changes no longer re-pad or re-scroll the bar.
   */
  boolean touched = false;

  public RainBar(Context context) {
    super(context);
  }

  public RainBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RainBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Each tab gets scrollX divided by the unselected width, minus its own index. For example, with
   * width 100 and scrollX 150, tab 0 gets 1.5, tab 1 gets 0.5 and tab 2 gets -0.5. Tabs clamp
   * these values to [-1, 1].
   */
  private void updateTabs(boolean requestLayout) {
    float offsetPx = getScrollX();
    for (RainBarTab t : tabs) {
      float offset = (offsetPx / tabWidthUnselected);
      t.applyScrollOffset(this, offset);
      offsetPx -= tabWidthUnselected;
    }
    if (requestLayout) {
      // Tabs change their own layout widths, so the container needs a new layout to apply them.
      tabContainer.requestLayout();
    }
  }

  private void selectTab(int index) {
    RainBarTab tab = tabs[index];
    if (tab == selectedTab) {
      // The listener is told only when the selection actually changes.
      return;  // Already selected. Ignore.
    }
    if (tabListener != null) {
      tabListener.onGradeSelected(tab.getGrade());
    }
    this.selectedTab = tab;
  }

  private int getNearestTabIndex() {
    // Rounds to the nearest tab. With width 100, scrollX 149 gives (149+50)/100 = 1 and scrollX
    // 151 gives 2.
    return (getScrollX() + tabWidthUnselected/2)/tabWidthUnselected;
  }

  @Override
  public void onClick(View view) {
    if (!(view instanceof RainBarTab)) {
      return;
    }
    for (int i=0; i<tabs.length; ++i) {
      // Tabs are matched by identity against the array built in onFinishInflate.
      if (tabs[i] == view) {
        selectTab(i);
        smoothScrollTo(scrollXForTab(i), 0);
        break;
      }
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    Resources resources = getContext().getResources();
    tabWidthUnselected = resources.getDimensionPixelSize(R.dimen.rainbar_tab_width_unselected);
    tabWidthSelected = resources.getDimensionPixelSize(R.dimen.rainbar_tab_width_selected);
    tabWidthDelta = this.tabWidthSelected - this.tabWidthUnselected;
    addOnLayoutChangeListener(this);
    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
      Context.LAYOUT_INFLATER_SERVICE
    );
    tabContainer = (ViewGroup) findViewById(R.id.rainbar_tab_container);
    tabSupercontainer = findViewById(R.id.rainbar_tab_supercontainer);
    BadgeStyle[] styles = LevelBadges.allStyles();
    tabs = new RainBarTab[styles.length];
    for (int i=0; i<styles.length; ++i) {
      BadgeStyle style = styles[i];
      RainBarTab tab = (RainBarTab) layoutInflater.inflate(
        R.layout.rainbar_tab, tabContainer, false
      );
      tab.setGrade(style);
      tab.setOnClickListener(this);
      tabContainer.addView(tab);
      tabs[i] = tab;
    }
    // Exactly one tab is at full width at a time. For example, 5 tabs at 100 unselected and 160
    // selected give 4*100 + 160 = 560.
    int sumOfAllTabWidths = (tabs.length - 1)*tabWidthUnselected + tabWidthSelected;
    ViewGroup.LayoutParams layoutParams = tabContainer.getLayoutParams();
    layoutParams.width = sumOfAllTabWidths;
  }

  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                             int oldTop, int oldRight, int oldBottom) {
    /*
     Add the appropriate padding on all rainbars so that the "full-width" rainbar can be scrolled
     to the center of the screen.
     */
    if (touched) {
      removeOnLayoutChangeListener(this);
      return;
    }
    // Half the space left beside one selected tab goes on each side. For example, a width of 1000
    // with 160 gives 420 per side, so the tab at the scroll position sits centred.
    int padding = (int) Math.ceil((getWidth() - tabWidthSelected) / 2f);
    tabSupercontainer.setPadding(padding, 0, padding, 0);
    updateTabs(false);
    for (int i=0; i<tabs.length; ++i) {
      if (tabs[i] == selectedTab) {
        setScrollX(scrollXForTab(i));
      }
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    updateTabs(true);
    // Cancels any pending snap and reposts it, so run() fires only once scrolling has been still
    // for 200 ms.
    removeCallbacks(this);
    postDelayed(this, 200);
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    touched = true;
    return super.onTouchEvent(motionEvent);
  }

  @Override
  public void run() {
    /* RainBar stopped moving. */
    int nearestTab = getNearestTabIndex();
    int targetX = scrollXForTab(nearestTab);
    if (getScrollX() != targetX) {
      // The smooth scroll causes more scroll changes, which repost run(); on that later call the
      // position matches and no scroll is started.
      smoothScrollTo(targetX, 0);
    }
    selectTab(nearestTab);
  }

  private int scrollXForTab(int index) {
    // Tabs before the chosen one are all unselected, so its scroll position is its index times the
    // unselected width.
    return index * tabWidthUnselected;
  }

  /**
   * Moves to the matching tab without notifying the listener. A grade with no matching tab changes
   * nothing.
   */
  public void setGrade(BadgeStyle grade) {
    for (int i=0; i<tabs.length; ++i) {
      if (tabs[i].getGrade() == grade) {
        setScrollX(scrollXForTab(i));
        selectedTab = tabs[i];
      }
    }
  }

  public void setTabListener(GradeListener tabListener) {
    this.tabListener = tabListener;
  }
}
