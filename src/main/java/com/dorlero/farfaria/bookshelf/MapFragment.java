package com.dorlero.farfaria.bookshelf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Land;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.ThemeHelper;
import com.dorlero.farfaria.views.MapLayoutView;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.hotspots.a_2;

/**
 * Scrollable tiled map in which each land is a tappable hotspot that opens that land's bookshelf.
 */
public class MapFragment extends BaseBookshelfFragment implements ViewTreeObserver.OnGlobalLayoutListener, a_2 {
  private MapLayoutView mapView;
  private RelativeLayout mapContainer;

  /**
   * The map is 6144 px wide in subscription builds and 12288 px wide otherwise. The height is
   * always 6144.
   */
  private static final int tileScale = BuildFlags.subscriptionBuild ? 12 : 24;

  /**
   * Adds a hotspot for each land to the map. Adds this MapFragment as the
   * callback handler.
   */
  private void addHotSpots(MapLayoutView view) {
    FarFariaApplication application = getFarFariaApplication();
    if (application == null) return;

    for (Land land : application.getLandRepository().getLands()) {
      // Hotspot bounds are the land's coordinates doubled to match the map's pixel size.
      HotSpot hotSpot = new HotSpot(land.getLeft() * 2, land.getTop() * 2, land.getRight() * 2, land.getBottom() * 2);
      hotSpot.a(land);

      view.addHotSpot(hotSpot);
    }

    view.addHotSpotGroup(this);
  }

  private int mapWidth() {
    return 512 * tileScale;
  }

  private int mapHeight() {
    return 6144;
  }

  /**
   * Creates the MapLayoutView with its tiles and hotspots set up.
   *
   * @return MapLayoutView
   */
  private MapLayoutView createMapView() {
    MapLayoutView mapView = new MapLayoutView(getActivity());
    mapView.setBackgroundColor(Color.RED);
    mapView.setSize(mapWidth(), mapHeight());

    String themeName = ThemeHelper.getThemeName();
    mapView.addDetailLevel(0.25f, "map/" + themeName + "/retina_2000_%col%_%row%.jpg", "map/" + themeName + "/z1-50.jpg", 512, 512);
    mapView.setPinchStartThreshold(1000000);
    addHotSpots(mapView);

    return mapView;
  }

  /**
   * Called when layout settles to indicate the view is ready for scrolling.
   */
  @Override
  public void onGlobalLayoutReady() {
    mapView.setScale(0.1);
    // The scroll target is the horizontal middle of the map at its full height.
    mapView.moveTo(mapWidth() / 2, mapHeight());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mapContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_map, container, false);
    return mapContainer;
  }

  @Override public void onPause() {
    super.onPause();

    // Each pause discards the map view, and onResume always builds a fresh one.
    mapView.onPause();
    mapContainer.removeView(mapView);
  }

  @Override public void onResume() {
    super.onResume();

    // Create a new mapView each time the fragment is re-displayed.
    mapView = createMapView();
    mapContainer.addView(mapView, LayoutHelper.createFullSizeParams());

    listenForGlobalLayout(mapContainer);
  }

  // Time of the last accepted tap, used to ignore repeated taps within a second.
  private long lastTapTime = 0;

  /**
   * Callback fired when user selects any of the hotspots. Passes the land into
   * the BookshelfFragment via Bundle in the arguments.
   */
  @Override
  public void a(HotSpot hotSpot, int x, int y) {
    // Only take clicks at a certain rate
    long now = System.nanoTime();
    // The threshold is in nanoseconds, so 1,000,000,000 is one second. Ignored taps do not move
    // lastTapTime.
    if (now - lastTapTime < 1000000000)
      return;
    lastTapTime = now;


    Land land = (Land) hotSpot.b();

    // Without a bookshelf the tap is consumed without navigating, and the seen flag is left alone.
    if (bookshelfListener != null) {
      BookshelfFragment bookshelfFragment = new BookshelfFragment();
      Bundle args = new Bundle();
      args.putParcelable("THEME", land);
      bookshelfFragment.setArguments(args);
      bookshelfListener.onBookshelfAttached(bookshelfFragment);

      ThemeHelper.markMapHintSeen(getActivity());
    }
  }
}
