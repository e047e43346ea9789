// Stand-in for the TileView map library's tile-render listener (not served):
// a() render cancelled (tiles cleared), b() render complete, c() rendering suppressed.
package c.f.d.g;

public interface e_2 {
  void a();

  void b();

  void c();
}
