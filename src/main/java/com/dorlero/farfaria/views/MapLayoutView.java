/*
 * A zoomable, pannable map that stacks five child layers over one shared viewport object and
 * passes its own zoom, scroll, gesture and render events on to registered MapListener objects.
 * Callbacks from ZoomPanLayout first call refresh(), stopRendering(), updateViewport() or
 * viewport, and then forward to every listener. Callbacks registered on viewport and on
 * tileRenderer become onRenderStart, onRenderEnd and onRenderPause. updateViewport copies the
 * visible scroll rectangle into viewport after layout and on each scroll change. Detail levels,
 * sizes and hot spots are handed straight to viewport, transformState and hotSpotState.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Point;

import com.qozix.tileview.hotspots.HotSpot;

import java.util.HashSet;

public class MapLayoutView extends ZoomPanLayout {

  /**
   * onScrollStart is reached from two places: from the scroll-changed callback, which passes the
   * old scroll offset, and from the gesture callback, which passes the touch point.
   */
  public interface MapListener {
    void onRenderStart();
    void onRenderEnd();
    void onRenderPause();

    void onViewportChanged(int ox, int oy, int nx, int ny);
    void onScrollStart(int x, int y);

    void onScaleStart(double scale);
    void onScaleChanged(double scale);
    void onScaleEnd(double scale);

    void onTapDown(int x, int y);
    void onTapUp(int x, int y);

    void onLongPress(int x, int y);
    void onDoubleTap(int x, int y);

    void onFling(int x, int y);

    void onDragStart(int x, int y);
    void onDrag(int x, int y);
    void onDragEnd(int x, int y);
    void onSwipe(int x, int y);
  }


  /**
   * A HashSet keeps one entry when the same listener is added twice, and its iteration order is
   * not defined, so listeners must not rely on being called in registration order.
   */
  private HashSet<MapListener> listeners = new HashSet<MapListener>();

  public void addMapListener(MapListener listener) {
    listeners.add(listener);
  }

  /**
   * Java runs field initializers in textual order, so viewport must stay above hotSpotState, whose
   * constructor receives it. The same viewport instance is also passed to each layer built in the
   * constructor.
   */
  private c.f.d.a.g viewport = new c.f.d.a.g();
  private c.f.d.b.a_2 transformState = new c.f.d.b.a_2();
  private com.qozix.tileview.hotspots.b_2 hotSpotState = new com.qozix.tileview.hotspots.b_2(viewport);

  private c.f.d.f.a_2 sampleLayer;
  private c.f.d.g.c_2 tileRenderer;

  private c.f.d.e.b_2 pathLayer;
  private c.f.d.d.c_2 markerLayer;

  public MapLayoutView(Context context)
  {
    super(context);

    // Views are added in this order, which sets their z-order: the sample image at the bottom,
    // then the tiles, paths, markers, and the callout layer on top.
    sampleLayer = new c.f.d.f.a_2(context, viewport);
    addView(sampleLayer);

    tileRenderer = new c.f.d.g.c_2(context, viewport);
    addView(tileRenderer);

    pathLayer = new c.f.d.e.b_2(context, viewport);
    addView(pathLayer);

    markerLayer = new c.f.d.d.c_2(context, viewport);
    addView(markerLayer);

    c.f.d.d.a_2 calloutLayer = new c.f.d.d.a_2(context, viewport);
    addView(calloutLayer);

    // Only the no-argument callback acts: it calls refresh() and then announces onRenderStart. The
    // scale callback is left empty.
    viewport.a(new c.f.d.a.b_2() {
      @Override
      public void a(double _scale) {
      }

      @Override
      public void a() {
        refresh();

        for (MapListener listener : listeners) {
          listener.onRenderStart();
        }
      }
    });

    // The renderer's b() becomes onRenderEnd and c() becomes onRenderPause, while a() is ignored.
    tileRenderer.setTileRenderListener(new c.f.d.g.e_2() {
      @Override
      public void a() {
      }

      @Override
      public void b() {
        for (MapListener listener : listeners) {
          listener.onRenderEnd();
        }
      }

      @Override
      public void c() {
        for (MapListener listener : listeners) {
          listener.onRenderPause();
        }
      }
    });

    addZoomPanListener(new ZoomPanLayout.ZoomPanListener() {
      @Override
      public void onScrollChanged(int oldX, int oldY) {
        // The viewport rectangle is refreshed before listeners hear about the scroll, and they
        // receive the old offset, not the new one.
        updateViewport();

        for (MapListener listener : listeners) {
          listener.onScrollStart(oldX, oldY);
        }
      }

      @Override
      public void onZoomChanged(double scale) {
        viewport.a(scale);

        for (MapListener listener : listeners) {
          listener.onScaleChanged(scale);
        }
      }

      @Override
      public void onZoomEnd(double scale) {
        // Zoom start calls viewport.h() and zoom end calls viewport.j(), so these bracket the
        // gesture. Each of them, like onZoomChanged, also passes the current scale. Only onZoomEnd
        // then calls refresh().
        viewport.j();
        viewport.a(scale);
        refresh();

        for (MapListener listener : listeners)
        {
          listener.onScaleEnd(scale);
        }
      }

      @Override
      public void onZoomStart(double scale) {
        viewport.h();
        viewport.a(scale);

        for (MapListener listener : listeners) {
          listener.onScaleStart(scale);
        }
      }

      @Override
      public void onSettled() {
      }
    });

    addGestureListener(new ZoomPanLayout.GestureListener() {

      @Override
      public void onTapUp(Point in) {
        stopRendering();

        for (MapListener listener : listeners) {
          listener.onTapUp(in.x, in.y);
        }
      }

      @Override
      public void onLongPress(Point in) {
        // A long press hands the touched point to markerLayer and hotSpotState before any listener
        // sees it.
        markerLayer.a(in);
        hotSpotState.a(in);

        for (MapListener listener : listeners) {
          listener.onLongPress(in.x, in.y);
        }
      }

      @Override
      public void onDragStart(Point in) {
        stopRendering();

        for (MapListener listener : listeners) {
          listener.onDragStart(in.x, in.y);
        }
      }

      @Override
      public void onDrag(Point in) {
        // While a fling is running, drags skip refresh(). onFling itself calls stopRendering().
        if (!isFlinging()) refresh();

        for (MapListener listener : listeners) {
          listener.onDrag(in.x, in.y);
        }
      }

      @Override
      public void onSwipe(Point in) {
        stopRendering();

        for (MapListener listener : listeners) {
          listener.onSwipe(in.x, in.y);
        }
      }

      @Override
      public void onScrollStart(Point in) {
        refresh();

        for (MapListener listener : listeners) {
          listener.onScrollStart(in.x, in.y);
        }
      }

      @Override
      public void onDragEnd(Point in) {
        for (MapListener listener : listeners) {
          listener.onDragEnd(in.x, in.y);
        }
      }

      @Override
      public void onTapDown(Point in) {
        refresh();

        for (MapListener listener : listeners) {
          listener.onTapDown(in.x, in.y);
        }
      }

      @Override
      public void onFling(Point in) {
        stopRendering();

        for (MapListener listener : listeners) {
          listener.onFling(in.x, in.y);
        }
      }

      @Override
      public void onDoubleTap(Point in) {
        refresh();

        for (MapListener listener : listeners) {
          listener.onDoubleTap(in.x, in.y);
        }
      }

      @Override
      public void onViewportChanged(Point topLeft, Point bottomRight) {
        stopRendering();

        for (MapListener listener : listeners) {
          listener.onViewportChanged(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        }
      }
    });

    // This runs once, after every layer and callback is in place.
    refresh();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    // when we get laid out, update our viewport
    updateViewport();
    refresh();
  }

  private void stopRendering() {
    tileRenderer.i();
  }

  /**
   * The rectangle runs from the scroll offset to that offset plus the view size. For example,
   * scrolled to (200, 100) in a 1080×1920 view it becomes (200, 100, 1280, 2020).
   */
  private void updateViewport() {
    int sx = getScrollX();
    int sy = getScrollY();

    int ex = sx + getWidth();
    int ey = sy + getHeight();

    viewport.a(sx, sy, ex, ey);
  }

  @Override
  public void setSize(int width, int height) {
    // The size reaches ZoomPanLayout first, then viewport and transformState.
    super.setSize(width, height);

    viewport.a(width, height);
    transformState.a(width, height);
  }

  public void onPause() {
    tileRenderer.c();
    sampleLayer.b();
    viewport.i();
    pathLayer.setShouldDraw(false);
  }

  public void refresh() {
    tileRenderer.h();
  }

  public void addDetailLevel(float scale, String tilePattern, String sampleImage, int tileWidth, int tileHeight) {
    viewport.a(scale, tilePattern, sampleImage, tileWidth, tileHeight);
  }

  /**
   * The Point that transformState returns for these coordinates at the current getScale() becomes
   * the scroll target, and refresh() runs after the scroll.
   */
  public void moveTo(double x, double y) {
    Point offset = transformState.a(x, y, getScale());

    scrollToPoint(offset);
    refresh();
  }

  /**
   * Returns the same object it received, so callers can keep using the HotSpot in a chained
   * expression.
   */
  public HotSpot addHotSpot(HotSpot hotSpot) {
    hotSpotState.a(hotSpot);

    return hotSpot;
  }

  public void addHotSpotGroup(com.qozix.tileview.hotspots.a_2 hotSpotGroup) {
    hotSpotState.a(hotSpotGroup);
  }
}
