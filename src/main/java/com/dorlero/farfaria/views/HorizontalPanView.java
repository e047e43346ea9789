/*
 * Feeds every touch on this horizontal layout through a GestureDetector and turns the detected
 * gestures into PanListener calls. A down starts a pan, scrolling reports the horizontal distance,
 * a fling reports its velocity as a swipe, and a tap is passed on. setListener must be called
 * before any touch arrives, since every callback uses the listener without a null check.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A horizontal {@link LinearLayout} that reports pan, swipe and tap gestures to a
 * {@link PanListener}.
 */
public class HorizontalPanView extends LinearLayout implements GestureDetector.OnGestureListener {
  PanListener listener;
  private GestureDetector gestureDetector;
  private boolean interceptTouch;
  private boolean scrolled;

  public HorizontalPanView(Context context) {
    super(context);
    init();
  }

  public HorizontalPanView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public HorizontalPanView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setOrientation(HORIZONTAL);
    gestureDetector = new GestureDetector(getContext(), this);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    scrolled = false;
    listener.onPanStart();
    // Returning true claims the gesture, so the later move and up events reach this view.
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    listener.onSwipe(velocityX);
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // With intercept mode on, touches are taken from child views and handled here.
    return interceptTouch || super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    float pan = 0;
    if (e1 != null && e2 != null) {
      // The distance runs from the gesture's first point, not the last move. A start x of 300 and
      // a current x of 200 give a pan of 100, which is positive when the finger moves left.
      pan = e1.getX() - e2.getX();
    }
    listener.onPan(pan);
    scrolled = true;
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    listener.onTap(e);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean res = gestureDetector.onTouchEvent(event);
    // An up event the detector does not consume, such as the end of a slow drag, is reported as a
    // zero-speed swipe if a pan happened.
    if (!res) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        if (scrolled) {
          listener.onSwipe(0);
        }
        res = true;
      }
    }
    return res;
  }

  public void setInterceptTouchMode(boolean interceptTouch) {
    this.interceptTouch = interceptTouch;
  }

  public void setListener(PanListener listener) {
    this.listener = listener;
  }

  public interface PanListener {
    public void onPanStart();

    public void onSwipe(float speed);

    public void onPan(float pan);

    public void onTap(MotionEvent motionEvent);
  }
}
