// Stand-in for the TileView map library's sample manager (not served): draws the current detail
// level's low-resolution sample image stretched over the whole map, under the tiles. b() drops it.
package c.f.d.f;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class a_2 extends View {
  private final c.f.d.a.g detailManager;
  private String loadedName;
  private Bitmap sample;

  public a_2(Context context, c.f.d.a.g detailManager) {
    super(context);
    this.detailManager = detailManager;
  }

  public void b() {
    sample = null;
    loadedName = null;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    c.f.d.a.g.Level level = detailManager.getCurrentLevel();
    if (level == null || level.sampleImage == null) {
      return;
    }
    if (!level.sampleImage.equals(loadedName)) {
      loadedName = level.sampleImage;
      sample = null;
      try {
        InputStream in = getContext().getAssets().open(loadedName);
        try {
          sample = BitmapFactory.decodeStream(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        // No sample: the background colour shows until the tiles are drawn.
      }
    }
    if (sample != null) {
      canvas.drawBitmap(sample, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
  }
}
