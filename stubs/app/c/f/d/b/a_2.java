// Stand-in for the TileView map library's position manager (not served): a(w, h) map size,
// a(x, y, scale) turns a map position into scaled content pixels. Positions are plain map pixels
// here, so the size does not change the result.
package c.f.d.b;

import android.graphics.Point;

public class a_2 {

  public void a(int width, int height) {
  }

  public Point a(double x, double y, double scale) {
    return new Point((int) (x * scale), (int) (y * scale));
  }
}
