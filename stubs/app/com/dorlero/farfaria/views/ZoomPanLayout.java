// Stand-in for the TileView map library's zoom/pan layout (not served). It lays its children out at
// the map size times the scale, scrolls (drag and fling, clamped to the map) and reports events to
// the listeners in the form MapLayoutView's handlers expect:
//   finger down          -> GestureListener.onTapUp        (stop loading tiles)
//   first drag movement  -> GestureListener.onDragStart    (stop loading tiles)
//   fling                -> GestureListener.onViewportChanged(start, end) (stop loading tiles)
//   single tap           -> GestureListener.onLongPress    (hotspot hit test)
//   finger up            -> GestureListener.onDrag         (render unless flinging)
//   fling finished       -> GestureListener.onScrollStart  (render)
//   scroll moved         -> ZoomPanListener.onScrollChanged(old x, old y)
//   setScale             -> ZoomPanListener.onZoomChanged
// Points are in scaled content pixels (the touch plus the scroll). There is no pinch zoom here; the
// pinch threshold is only kept.
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * TileView's layout zooms by pinch and double tap. This stub changes the scale only through
 * setScale, and it never calls onZoomStart, onZoomEnd or onSettled on its listeners.
 */
public class ZoomPanLayout extends ViewGroup {

  public interface ZoomPanListener {
    void onScrollChanged(int oldX, int oldY);
    void onZoomChanged(double scale);
    void onZoomEnd(double scale);
    void onZoomStart(double scale);
    void onSettled();
  }

  public interface GestureListener {
    void onTapUp(Point point);
    void onLongPress(Point point);
    void onDragStart(Point point);
    void onDrag(Point point);
    void onSwipe(Point point);
    void onScrollStart(Point point);
    void onDragEnd(Point point);
    void onTapDown(Point point);
    void onFling(Point point);
    void onDoubleTap(Point point);
    void onViewportChanged(Point start, Point end);
  }

  private final List<ZoomPanListener> zoomPanListeners = new ArrayList<ZoomPanListener>();
  private final List<GestureListener> gestureListeners = new ArrayList<GestureListener>();
  private final GestureDetector gestureDetector;
  private final OverScroller scroller;
  private int baseWidth;
  private int baseHeight;
  private double scale = 1;
  private int pinchStartThreshold;
  private boolean dragging;

  public ZoomPanLayout(Context context) {
    super(context);
    scroller = new OverScroller(context);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent event) {
        scroller.forceFinished(true);
        dragging = false;
        Point point = toContent(event);
        for (GestureListener listener : new ArrayList<GestureListener>(gestureListeners)) {
          listener.onTapUp(point);
        }
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent start, MotionEvent event, float dx, float dy) {
        if (!dragging) {
          dragging = true;
          Point point = toContent(event);
          for (GestureListener listener : new ArrayList<GestureListener>(gestureListeners)) {
            listener.onDragStart(point);
          }
        }
        scrollTo(clampX(getScrollX() + (int) dx), clampY(getScrollY() + (int) dy));
        return true;
      }

      @Override
      public boolean onFling(MotionEvent start, MotionEvent event, float vx, float vy) {
        scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, clampX(Integer.MAX_VALUE),
            0, clampY(Integer.MAX_VALUE));
        Point from = new Point(getScrollX(), getScrollY());
        Point to = new Point(scroller.getFinalX(), scroller.getFinalY());
        for (GestureListener listener : new ArrayList<GestureListener>(gestureListeners)) {
          listener.onViewportChanged(from, to);
        }
        postInvalidateOnAnimation();
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent event) {
        Point point = toContent(event);
        for (GestureListener listener : new ArrayList<GestureListener>(gestureListeners)) {
          listener.onLongPress(point);
        }
        return true;
      }
    });
  }

  public void setSize(int width, int height) {
    baseWidth = width;
    baseHeight = height;
    requestLayout();
  }

  public double getScale() {
    return scale;
  }

  public void setScale(double scale) {
    this.scale = scale;
    for (ZoomPanListener listener : new ArrayList<ZoomPanListener>(zoomPanListeners)) {
      listener.onZoomChanged(scale);
    }
    requestLayout();
    scrollTo(clampX(getScrollX()), clampY(getScrollY()));
  }

  public void scrollToPoint(Point point) {
    scrollTo(clampX(point.x), clampY(point.y));
  }

  public boolean isFlinging() {
    return !scroller.isFinished();
  }

  public void setPinchStartThreshold(int threshold) {
    pinchStartThreshold = threshold;
  }

  public void addZoomPanListener(ZoomPanListener listener) {
    zoomPanListeners.add(listener);
  }

  public void addGestureListener(GestureListener listener) {
    gestureListeners.add(listener);
  }

  private int scaledWidth() {
    return (int) (baseWidth * scale);
  }

  private int scaledHeight() {
    return (int) (baseHeight * scale);
  }

  private int clampX(int x) {
    return Math.max(0, Math.min(x, scaledWidth() - getWidth()));
  }

  private int clampY(int y) {
    return Math.max(0, Math.min(y, scaledHeight() - getHeight()));
  }

  private Point toContent(MotionEvent event) {
    return new Point((int) event.getX() + getScrollX(), (int) event.getY() + getScrollY());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    int childWidth = MeasureSpec.makeMeasureSpec(scaledWidth(), MeasureSpec.EXACTLY);
    int childHeight = MeasureSpec.makeMeasureSpec(scaledHeight(), MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(childWidth, childHeight);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    for (ZoomPanListener listener : new ArrayList<ZoomPanListener>(zoomPanListeners)) {
      listener.onScrollChanged(oldX, oldY);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      Point point = toContent(event);
      for (GestureListener listener : new ArrayList<GestureListener>(gestureListeners)) {
        listener.onDrag(point);
      }
    }
    return true;
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollTo(clampX(scroller.getCurrX()), clampY(scroller.getCurrY()));
      if (scroller.isFinished()) {
        Point point = new Point(getScrollX(), getScrollY());
        for (GestureListener listener : new ArrayList<GestureListener>(gestureListeners)) {
          listener.onScrollStart(point);
        }
      } else {
        postInvalidateOnAnimation();
      }
    }
  }
}
