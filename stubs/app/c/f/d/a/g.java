// Stand-in for the TileView map library's detail manager (not served). Holds the map size, the
// current scale, the visible part of the scaled map and the detail levels (tile sets):
// a(b_2) listener, a(double) scale, h()/j() lock/unlock the level, a(l,t,r,b) viewport,
// a(w,h) map size, a(scale, tilePattern, sampleImage, tileWidth, tileHeight) adds a level,
// i() forgets the levels.
package c.f.d.a;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class g {

  /** One tile set: tiles of tileWidth x tileHeight made for the given scale. */
  public static class Level {
    public final float scale;
    public final String tilePattern;
    public final String sampleImage;
    public final int tileWidth;
    public final int tileHeight;

    Level(float scale, String tilePattern, String sampleImage, int tileWidth, int tileHeight) {
      this.scale = scale;
      this.tilePattern = tilePattern;
      this.sampleImage = sampleImage;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
    }
  }

  private final List<b_2> listeners = new ArrayList<b_2>();
  private final List<Level> levels = new ArrayList<Level>();
  private final Rect viewport = new Rect();
  private double scale = 1;
  private int width;
  private int height;
  private boolean locked;
  private Level current;

  public void a(b_2 listener) {
    listeners.add(listener);
  }

  public void a(double scale) {
    this.scale = scale;
    for (b_2 listener : new ArrayList<b_2>(listeners)) {
      listener.a(scale);
    }
    updateLevel();
  }

  public void h() {
    locked = true;
  }

  public void j() {
    locked = false;
  }

  public void a(int left, int top, int right, int bottom) {
    viewport.set(left, top, right, bottom);
  }

  public void a(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void a(float scale, String tilePattern, String sampleImage, int tileWidth, int tileHeight) {
    levels.add(new Level(scale, tilePattern, sampleImage, tileWidth, tileHeight));
    updateLevel();
  }

  public void i() {
    levels.clear();
    current = null;
  }

  public double getScale() {
    return scale;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** The visible part of the scaled map, in scaled pixels. */
  public Rect getViewport() {
    return viewport;
  }

  public Level getCurrentLevel() {
    return current;
  }

  /** The level with the smallest scale not below the current one, else the largest. */
  private void updateLevel() {
    if (locked || levels.isEmpty()) {
      return;
    }
    Level best = null;
    for (Level level : levels) {
      if (level.scale >= scale && (best == null || level.scale < best.scale)) {
        best = level;
      }
    }
    if (best == null) {
      for (Level level : levels) {
        if (best == null || level.scale > best.scale) {
          best = level;
        }
      }
    }
    if (best != current) {
      current = best;
      for (b_2 listener : new ArrayList<b_2>(listeners)) {
        listener.a();
      }
    }
  }
}
