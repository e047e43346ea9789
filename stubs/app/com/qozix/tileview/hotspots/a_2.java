// Stand-in for the TileView map library's hotspot-tap listener (not served): a(spot, x, y) is called
// with the tapped hotspot and the tap in map coordinates.
package com.qozix.tileview.hotspots;

public interface a_2 {
  void a(HotSpot hotSpot, int x, int y);
}
