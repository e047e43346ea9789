// Stand-in for the TileView map library's path layer (not served). The app draws no paths, so
// switching drawing on or off changes nothing.
package c.f.d.e;

import android.content.Context;
import android.view.View;

public class b_2 extends View {

  public b_2(Context context, c.f.d.a.g detailManager) {
    super(context);
  }

  public void setShouldDraw(boolean shouldDraw) {
  }
}
