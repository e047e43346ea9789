// Stand-in for the hotspot of the TileView map library (not served): a tappable rectangle in map
// coordinates carrying a tag. a(Object) sets the tag, b() returns it.
package com.qozix.tileview.hotspots;

import android.graphics.Rect;

public class HotSpot {
  private final Rect bounds;
  private Object tag;

  public HotSpot(int left, int top, int right, int bottom) {
    bounds = new Rect(left, top, right, bottom);
  }

  public boolean contains(int x, int y) {
    return bounds.contains(x, y);
  }

  public void a(Object tag) {
    this.tag = tag;
  }

  public Object b() {
    return tag;
  }
}
