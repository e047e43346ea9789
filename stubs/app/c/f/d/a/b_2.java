// Stand-in for the TileView map library's detail-level listener (not served): a(scale) on every
// scale change, a() when the detail level in use changes.
package c.f.d.a;

public interface b_2 {
  void a(double scale);

  void a();
}
