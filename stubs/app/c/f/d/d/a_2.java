// Stand-in for the TileView map library's callout layer (not served). The app shows no callouts.
package c.f.d.d;

import android.content.Context;
import android.view.View;

public class a_2 extends View {

  public a_2(Context context, c.f.d.a.g detailManager) {
    super(context);
  }
}
