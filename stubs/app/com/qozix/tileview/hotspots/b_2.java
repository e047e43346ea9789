// Stand-in for the TileView map library's hotspot manager (not served): a(HotSpot) adds a spot,
// a(a_2) adds a tap listener, a(Point) hit-tests a tap given in scaled content pixels.
package com.qozix.tileview.hotspots;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
  private final c.f.d.a.g detailManager;
  private final List<HotSpot> spots = new ArrayList<HotSpot>();
  private final List<a_2> listeners = new ArrayList<a_2>();

  public b_2(c.f.d.a.g detailManager) {
    this.detailManager = detailManager;
  }

  public void a(HotSpot hotSpot) {
    spots.add(hotSpot);
  }

  public void a(a_2 listener) {
    listeners.add(listener);
  }

  public void a(Point point) {
    double scale = detailManager.getScale();
    int x = (int) (point.x / scale);
    int y = (int) (point.y / scale);
    for (HotSpot spot : new ArrayList<HotSpot>(spots)) {
      if (spot.contains(x, y)) {
        for (a_2 listener : new ArrayList<a_2>(listeners)) {
          listener.a(spot, x, y);
        }
      }
    }
  }
}
