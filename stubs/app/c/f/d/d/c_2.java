// Stand-in for the TileView map library's marker layer (not served). The app adds no markers, so a
// hit test a(Point) finds nothing.
package c.f.d.d;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

public class c_2 extends View {

  public c_2(Context context, c.f.d.a.g detailManager) {
    super(context);
  }

  public void a(Point point) {
  }
}
