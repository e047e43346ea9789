// Stand-in for the TileView map library's tile manager (not served): draws the tiles of the current
// detail level that lie in the viewport, read from assets by replacing %col% and %row% (0-based) in
// the level's pattern. h() requests a render, i() suppresses loading new tiles (what is loaded still
// draws), c() drops the loaded tiles.
package c.f.d.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class c_2 extends View {
  private final c.f.d.a.g detailManager;
  private final Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
  private e_2 listener;
  private boolean suppressed;

  public c_2(Context context, c.f.d.a.g detailManager) {
    super(context);
    this.detailManager = detailManager;
  }

  public void setTileRenderListener(e_2 listener) {
    this.listener = listener;
  }

  public void h() {
    suppressed = false;
    invalidate();
  }

  public void i() {
    suppressed = true;
    if (listener != null) {
      listener.c();
    }
  }

  public void c() {
    tiles.clear();
    if (listener != null) {
      listener.a();
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    c.f.d.a.g.Level level = detailManager.getCurrentLevel();
    if (level == null) {
      return;
    }
    // A tile covers tileWidth pixels of the level's scale; on screen that is scaled to the current
    // scale.
    double factor = detailManager.getScale() / level.scale;
    double tileW = level.tileWidth * factor;
    double tileH = level.tileHeight * factor;
    int cols = (int) Math.ceil(detailManager.getWidth() * level.scale / level.tileWidth);
    int rows = (int) Math.ceil(detailManager.getHeight() * level.scale / level.tileHeight);
    Rect viewport = detailManager.getViewport();
    int firstCol = Math.max(0, (int) (viewport.left / tileW));
    int lastCol = Math.min(cols - 1, (int) (viewport.right / tileW));
    int firstRow = Math.max(0, (int) (viewport.top / tileH));
    int lastRow = Math.min(rows - 1, (int) (viewport.bottom / tileH));
    Rect dest = new Rect();
    for (int row = firstRow; row <= lastRow; row++) {
      for (int col = firstCol; col <= lastCol; col++) {
        Bitmap tile = getTile(level, col, row);
        if (tile != null) {
          dest.set((int) (col * tileW), (int) (row * tileH), (int) ((col + 1) * tileW),
              (int) ((row + 1) * tileH));
          canvas.drawBitmap(tile, null, dest, null);
        }
      }
    }
    if (listener != null && !suppressed) {
      listener.b();
    }
  }

  private Bitmap getTile(c.f.d.a.g.Level level, int col, int row) {
    String name = level.tilePattern.replace("%col%", Integer.toString(col))
        .replace("%row%", Integer.toString(row));
    if (tiles.containsKey(name) || suppressed) {
      return tiles.get(name);
    }
    Bitmap bitmap = null;
    try {
      InputStream in = getContext().getAssets().open(name);
      try {
        bitmap = BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // A missing tile leaves that square to the sample image underneath.
    }
    tiles.put(name, bitmap);
    return bitmap;
  }
}
