/*
 * Shows a themed grid of book thumbnails that subclasses fill page by page and that asks for the
 * next page as the user scrolls near its end. loadShelf resets the page counter, list and adapter
 * and requests page 1. ShelfScrollListener then calls loadNextPage whenever no page is pending and
 * the end of the list is near. Subclasses deliver each page through appendBooks and
 * hideLoadingIndicator. onStart applies the theme's logo and background and reloads when the host
 * activity's sort order differs from the current shelf. Five taps on the logo turn the header and
 * visible books into JBox2D bodies that fall and bounce, stepped about 60 times a second.
 */
package com.dorlero.farfaria.bookshelf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.reader.SortOrderHost;
import com.dorlero.farfaria.data.internal.BookshelfTheme;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.request.StoryListRequest;
import com.dorlero.farfaria.support.BookAdapter;
import com.dorlero.farfaria.support.LayoutUtils;
import com.dorlero.farfaria.views.FadingNetworkImageView;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A bookshelf which shows a list of book thumbnails all in a list. The class implements
 * infinite scroll - whenever the page scrolls into the dead space of empty columns, it
 * asks for more data to be loaded.
 */
public abstract class AbstractBookshelfFragment
        extends BaseBookshelfFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with the adapter; replaced by a fresh list on every loadShelf and grown
     * by appendBooks.
     */
    private ArrayList<Book> books;
    private ObjectAnimator indicatorAnimator;
    /**
     * True while a page request is outstanding; set by loadNextPage and cleared by
     * hideLoadingIndicator or when the scroll listener sees the item count grow.
     */
    private boolean pageLoading = true;
    /**
     * Number of the last page requested, 0 before any; loadNextPage pre-increments it, so the
     * first request is page 1.
     */
    private int page = 0;
    /**
     * Guards show and hide so each runs once per transition and repeated calls from onScroll start
     * no new animations.
     */
    private boolean indicatorShowing = false;
    private GridView gridView;
    private ArrayAdapter<Book> adapter;
    /**
     * Sort order currently loaded, or null for none; onStart compares it with the host's sort
     * order to decide whether to reload.
     */
    private StoryListRequest.SortOrder shelf = null;
    private ProgressBar progressBar;
    private ViewGroup rootView;
    private ImageView logoView;
    private View sortButton;
    private FadingNetworkImageView downloadedLogoView;
    private TextView nameView;
    private ImageLoader imageLoader;
    /**
     * Counts down once per logo tap; the easter egg fires only on the tap that brings it to
     * exactly 0.
     */
    private int easterEggTaps = 5;
    /**
     * Most recently posted physics step; onStop removes it from logoView to end the animation
     * loop.
     */
    private Runnable pendingAnimation;
    private View loadingIndicator;
    private TextView loadingText;
    private View loadingProgress;
    /**
     * Set only when the attached activity implements SortOrderHost.
     */
    private SortOrderHost host;

    /**
     * Fired when the easter egg is activated
     */
    private void playEasterEgg() {

        c.b.a.a_2.a("Activated bookshelf easter egg");
        AnalyticsTracker.instance.trackEasterEgg("bookshelf");

        // The simulation loop is posted on logoView, so without it there is nothing to run on.
        if (logoView == null) {
            return;
        }

        // Window position of the root, subtracted from each book's window position below to get
        // coordinates relative to the root.
        int[] position = new int[2];
        rootView.getLocationInWindow(position);

        // Sizes in the physics world are pixel values scaled down by a factor of 0.01f.
        final float widthMeters = rootView.getWidth() * 0.01f;
        final float heightMeters = rootView.getHeight() * 0.01f;

        // Scale gravity according to screen density.
        final float gravity = 10f * getActivity().getResources().getDisplayMetrics().density;

        // Create a physics world
        final World world =
                new World(new Vec2(0, gravity));

        // setAsBox takes half extents, so the floor is centred at w/2 and spans from -w/2-0.4 to
        // 3w/2+0.4. With a half height of 0.2 its top edge sits at h-0.1, that is 10 px above the
        // bottom of the root.
        float floorLeft = widthMeters / 2;
        float floorTop = heightMeters + 0.1f;

        // Create a body for the bottom of the screen
        BodyDef floorBodyDef = new BodyDef();
        floorBodyDef.type = BodyType.STATIC;
        floorBodyDef.position.set(floorLeft, floorTop);

        // Set wall attributes
        FixtureDef floorFixture = new FixtureDef();
        PolygonShape floorShape = new PolygonShape();
        floorShape.setAsBox(widthMeters + 0.4f, 0.2f);
        floorFixture.shape = floorShape;
        floorFixture.density = 0.9f;
        floorFixture.friction = 0.3f;
        floorFixture.restitution = 0.6f;

        // Add the floor to the physics world
        world.createBody(floorBodyDef).createFixture(floorFixture);

        // This list has all the views we want to animate in it, plus the physics bodies they
        // are associated with.
        final List<Pair<View, Body>> pairs = new ArrayList<>();

        // Create a body for the logo
        float logoWidth = logoView.getWidth() * 0.01f;
        float logoHeight = logoView.getHeight() * 0.01f;
        float logoX = (logoView.getX() + logoView.getWidth() / 2) * 0.01f;
        float logoY = (logoView.getY() + logoView.getHeight() / 2) * 0.01f;

        BodyDef logoDef = new BodyDef();
        logoDef.type = BodyType.DYNAMIC;
        logoDef.position.set(logoX, logoY);

        PolygonShape logoShape = new PolygonShape();
        logoShape.setAsBox(logoWidth / 2, logoHeight / 2);

        FixtureDef logoFixture = new FixtureDef();
        logoFixture.shape = logoShape;
        logoFixture.density = 1;
        logoFixture.friction = 0.3f;
        logoFixture.restitution = 0.3f;

        final Body logoBody = world.createBody(logoDef);
        logoBody.createFixture(logoFixture);

        pairs.add(new Pair<>((View) logoView, logoBody));

        // Replaces the tap counter listener; each tap now spins the logo and pushes it upward
        // (negative y).
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                logoBody.applyTorque(100000);
                logoBody.applyForceToCenter(new Vec2(0, -20000f));
            }
        });

        // Sort button
        float sortXSize = 0.6f;
        float sortYSize = 0.5f;
        float sortWidth = sortButton.getWidth() * 0.01f * sortXSize;
        float sortHeight = sortButton.getHeight() * 0.01f * sortYSize;
        float sortX = (sortButton.getX() + sortButton.getWidth() / 2) * 0.01f;
        float sortY = (sortButton.getY() + sortButton.getHeight() / 2) * 0.01f;

        BodyDef sortDef = new BodyDef();
        sortDef.type = BodyType.DYNAMIC;
        sortDef.position.set(sortX, sortY);

        PolygonShape sortShape = new PolygonShape();
        sortShape.setAsBox(sortWidth / 2, sortHeight / 2);

        FixtureDef sortFixture = new FixtureDef();
        sortFixture.shape = sortShape;
        sortFixture.density = 1;
        sortFixture.friction = 0.3f;
        sortFixture.restitution = 0.3f;

        final Body sortBody = world.createBody(sortDef);
        sortBody.createFixture(sortFixture);

        pairs.add(new Pair<>((View)sortButton, sortBody));

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sortBody.applyTorque(100000);
                sortBody.applyForceToCenter(new Vec2(0, -20000f));
            }
        });

        // Create views for each book
        int[] loc = new int[2];

        // Book bodies are scaled down by a factor of 0.9 relative to the book views.
        float bookScale = 0.90f;

        // The density of items in this simulation. The higher the density, the heavier each
        // item is.
        float bookDensity = 1.0f;

        // One fixture is shared by every book and sized from the shelf dimensions rather than from
        // each cell.
        int bookWidthPx = getResources().getDimensionPixelSize(R.dimen.book_bookshelf_width);
        int bookHeightPx = getResources().getDimensionPixelSize(R.dimen.book_bookshelf_height);

        float bookWidthPxHalf = bookWidthPx / 2;
        float bookHeightPxHalf = bookHeightPx / 2;

        PolygonShape bookShape = new PolygonShape();
        // A 200 by 300 px book gives a 1.8 by 2.7 meter box, passed as half extents 0.9 and 1.35.
        bookShape.setAsBox((bookWidthPx * 0.01f * bookScale) / 2, (bookHeightPx * 0.01f * bookScale) / 2);

        FixtureDef bookFixture = new FixtureDef();
        bookFixture.shape = bookShape;
        bookFixture.density = bookDensity;
        bookFixture.friction = 0.3f;
        bookFixture.restitution = 0.3f;

        Random rand = new Random();

        // getChildAt returns null past the laid-out children, so only cells currently on screen
        // get a falling copy.
        for (int i = 0; i < books.size(); i++) {
            View view = gridView.getChildAt(i);

            if (view == null) {
                continue;
            }

            // Pick a random starting rotation and velocity
            float rot = (-2) + rand.nextInt(4);
            // Each velocity lies in [-10, 10) meters per second and rotSpeed in [-1.5, 1.5)
            // radians per second.
            float vY = (rand.nextFloat() - 0.5f) * 20.0f;
            float vX = (rand.nextFloat() - 0.5f) * 20.0f;
            float rotSpeed = (rand.nextFloat() - 0.5f) * 3f;

            view.getLocationInWindow(loc);

            // Initial position as we make the image view (the body is positioned by the
            // center of the rect)
            float origXPx = loc[0] - position[0];
            float origYPx = loc[1] - position[1];

            float startX = origXPx + bookWidthPxHalf;
            float startY = origYPx + bookHeightPxHalf;

            // Capture this view item as a bitmap.
            Bitmap bitmap = Bitmap.createBitmap(bookWidthPx, bookHeightPx, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bitmap);
            view.draw(cv);

            // Make a new imageview for the book image
            ImageView bookView = new ImageView(getActivity());
            bookView.setX(origXPx);
            bookView.setY(origYPx);
            bookView.setRotation(rot);
            bookView.setImageBitmap(bitmap);
            rootView.addView(bookView, view.getWidth(), view.getHeight());

            // Add a body for this book
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyType.DYNAMIC;
            bodyDef.position.set(startX * 0.01f, startY * 0.01f);
            // Degrees to radians; -2 degrees becomes about -0.035 rad.
            bodyDef.angle = rot / (180f / (float)Math.PI);
            bodyDef.linearVelocity = new Vec2(vX, vY);
            bodyDef.angularVelocity = rotSpeed;

            // Add book to simulation
            final Body body = world.createBody(bodyDef);
            body.createFixture(bookFixture);

            pairs.add(new Pair<>((View) bookView, body));

            bookView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    body.applyTorque(100000);
                    // The kick reuses the book's starting horizontal velocity sign, so a book
                    // keeps drifting the way it first flew.
                    body.applyForceToCenter(new Vec2(vX * 10000, -20000f));
                }
            });
        }

        // Hides the real grid so only the falling copies remain visible.
        gridView.setVisibility(View.GONE);

        // Starts the loop with the current time, so the first step is about one frame from now.
        scheduleAnimation(world, pairs, System.nanoTime());
    }

    private void replaceIndicatorAnimator(ObjectAnimator animator) {

        // Stop previous animator if necessary
        if (indicatorAnimator != null) {
            indicatorAnimator.cancel();
        }

        indicatorAnimator = animator;
        animator.start();
    }

    protected void hideLoadingIndicator() {

        // Cleared even when the fragment is detached, so the scroll listener can still ask for
        // later pages.
        pageLoading = false;

        if (getActivity() == null) {
            return;
        }

        if (!indicatorShowing) {
            return;
        }

        Log.d("BF", "Hiding indicator");

        ObjectAnimator anim;

        // Only if the loading progress bar is visible right now should we show the
        // "loaded!" message.
        if (loadingIndicator.getAlpha() > 0.4) {
            loadingProgress.setVisibility(View.GONE);
            loadingText.setText(getString(R.string.bookshelf_loading_indicator_loaded));
            anim = ObjectAnimator.ofFloat(loadingIndicator, "alpha", 1f, 0f)
                           .setDuration(600);
            anim.setStartDelay(900);
        }
        else {
            anim = ObjectAnimator.ofFloat(loadingIndicator,
                                          "alpha",
                                          loadingIndicator.getAlpha(),
                                          0f)
                           .setDuration(100);
        }

        indicatorShowing = false;

        replaceIndicatorAnimator(anim);
    }

    protected void showLoadingIndicator() {

        if (indicatorShowing) {
            return;
        }

        Log.d("BF", "Showing indicator");

        // The 500 ms start delay below means a load that finishes quickly cancels this animation
        // before the indicator ever appears.
        indicatorShowing = true;

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.bookshelf_loading_indicator_loading));
        ObjectAnimator anim =
                ObjectAnimator.ofFloat(loadingIndicator,
                                       "alpha",
                                       loadingIndicator.getAlpha(),
                                       1f)
                        .setDuration(300);
        anim.setStartDelay(500);

        replaceIndicatorAnimator(anim);
    }

    protected StoryListRequest.SortOrder getShelf() {
        return shelf;
    }

    /**
     * Consulted by onStart before it loads the host's sort order.
     */
    public boolean shouldShowShelf() {
        return true;
    }

    protected boolean isCloseVisible() {
        return true;
    }

    protected boolean isSortVisible() {
        return true;
    }

    /**
     * Makes the grid visible and loads the specified shelf.
     */
    public void showShelf(StoryListRequest.SortOrder shelf) {

        gridView.setVisibility(View.VISIBLE);

        loadShelf(shelf);
    }

    /**
     * Updates the current shelf but does not visibly show the loading spinner.
     */
    protected void setShelf(StoryListRequest.SortOrder shelf) {
        this.shelf = shelf;
    }

    /**
     * Clears the current list, shows the progress bar and starts loading the specified
     * shelf from its first page.
     */
    public void loadShelf(StoryListRequest.SortOrder shelf) {

        // Reset to 0 so loadNextPage below requests page 1.
        page = 0;

        this.shelf = shelf;

        // A new list and adapter, rather than clearing the old ones, so results for the previous
        // shelf cannot mix in.
        books = new ArrayList<>();

        adapter = createAdapter(books);

        gridView.setAdapter(adapter);

        getProgressBar().setVisibility(View.VISIBLE);

        loadNextPage();

        // A fresh listener resets lastTotal for the new list. Set last, so the onScroll call it
        // gets at once sees the new list with page 1 pending and asks for nothing.
        gridView.setOnScrollListener(new ShelfScrollListener());
    }

    protected ArrayAdapter<Book> createAdapter(List<Book> books) {
        return new BookAdapter(getActivity(), books, imageLoader);
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // GridView has no header rows, so the position is the index into books.
        Book book = books.get(i);

        if (bookClickListener != null) {
            bookClickListener.onBookClick(book, getBookSource(), getTheme().getTrackingName());
        }
    }

    /**
     * Starts loading the given 1-based page; implementations later call appendBooks and
     * hideLoadingIndicator.
     */
    protected abstract void loadPage(int page);

    @Override public void onStop() {

        // Unregisters from the host while stopped; onStart registers again.
        host.setCurrentShelf(null);

        // Removing the posted step stops the physics loop, which would otherwise repost itself
        // forever.
        if (logoView != null && pendingAnimation != null) {
            logoView.removeCallbacks(pendingAnimation);
        }

        if (logoView != null) {
            // onStart sets the logo again from the theme.
            logoView.setImageDrawable(null);
        }

        super.onStop();
    }

    protected final void loadNextPage() {

        // Bounded by getPageCount; with a count of 1 the first call loads page 1 and later calls
        // do nothing.
        if (page < getPageCount()) {
            loadPage(++page);
            pageLoading = true;
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof SortOrderHost) {
            host = (SortOrderHost) activity;
        }
    }

    /**
     * Receives the top of the first child whenever the list is scrolled to its first item.
     */
    protected void onScrollOffset(int offset) {
        // Do nothing by default
    }

    protected void appendBooks(Book[] books) {
        for (Book book : books) {
            this.books.add(book);

            // Requests each thumbnail through the shared loader as the book is added; the listener
            // ignores the results.
            imageLoader.get(book.getThumbnailUri().getUrl(), imageListener);
        }

        adapter.notifyDataSetChanged();

        showGrid();
    }

    private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
        @Override public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {

        }

        @Override public void onErrorResponse(VolleyError error) {

        }
    };

    @Override public void onStart() {
        super.onStart();

        // All three header views are required; layouts missing any of them keep their default
        // header.
        if (logoView != null && downloadedLogoView != null && nameView != null) {
            String logoName = getTheme().getLogoResourceName();
            URL logoUrl = getTheme().getLogoUrl();

            // A bundled drawable takes priority, then a downloaded logo, then the theme's name as
            // text.
            if (logoName != null) {
                int logo = getActivity().getResources()
                              .getIdentifier(logoName,
                                             "drawable",
                                             getActivity().getPackageName());
                logoView.setImageResource(logo);

                // Only the bundled logo counts taps toward the easter egg.
                logoView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {

                        easterEggTaps--;

                        if (easterEggTaps == 0) {
                            playEasterEgg();
                        }
                    }
                });

                nameView.setVisibility(View.GONE);
            }
            else {
                if (logoUrl != null) {
                    logoView.setImageDrawable(null);
                    downloadedLogoView.setImageUrl(logoUrl.toString(),
                                                getFarFariaApplication()
                                                        .getSettings()
                                                        .getImageLoader());
                }
                else {
                    logoView.setImageDrawable(null);
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(getTheme().getName());
                }
            }
        }

        // A theme background image replaces the banner. Otherwise an accent colour gives a
        // top-to-bottom gradient from white to that colour.
        int bg = getTheme().getDrawableResId();
        if (bg > 0) {
            ImageView bgview = (ImageView) rootView.findViewById(R.id.background);
            bgview.setImageResource(bg);

            View banner = rootView.findViewById(R.id.banner);
            banner.setVisibility(View.GONE);
        }
        else {
            if (getTheme().getAccentColor() != BookshelfTheme.NO_COLOR) {
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                           new int[] {
                                                                   0xFFFFFFFF,
                                                                   getTheme().getAccentColor()
                                                           });
                LayoutUtils.setBackground(rootView, gd);
            }
        }

        // A different order reloads, if this shelf shows by default. The same order only
        // reattaches the adapter when the grid has lost it.
        StoryListRequest.SortOrder sortOrder = host.getSortOrder();

        if (sortOrder != getShelf()) {

            // Only show the shelf if this particular shelf shows by default.
            if (shouldShowShelf()) {
                loadShelf(sortOrder);
            }
        }
        else {
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(adapter);
            }
        }

        // Registered last, after any reload has started.
        host.setCurrentShelf(this);
    }

    protected GridView getGridView() {
        return gridView;
    }

    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    protected void showGrid() {

        gridView.setVisibility(View.VISIBLE);

        // Already fully visible, so there is nothing to fade.
        if (gridView.getAlpha() == 1) {
            return;
        }

        // Fades from the current alpha to 1 over 300 ms, after a 10 ms post.
        getGridView().postDelayed(new Runnable() {
            @Override public void run() {

                ObjectAnimator anim = ObjectAnimator.ofFloat(getGridView(),
                                                             "alpha",
                                                             gridView.getAlpha(),
                                                             1f)
                                              .setDuration(300);
                anim.start();
            }
        }, 10);
    }

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {

        // Each theme supplies its own layout; the view ids below are looked up in it.
        rootView = (ViewGroup) inflater.inflate(getTheme().getLayout(), container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bookshelf);

        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        // The indicator starts transparent and gone; showLoadingIndicator makes it visible and
        // fades it in.
        loadingIndicator.setAlpha(0);
        loadingProgress = rootView.findViewById(R.id.loading_indicator_progress);
        loadingText = (TextView) rootView.findViewById(R.id.loading_indicator_text);
        loadingIndicator.setVisibility(View.GONE);

        // Reset because the indicator views were just recreated.
        indicatorShowing = false;

        logoView = (ImageView) rootView.findViewById(R.id.bookshelf_logo);
        downloadedLogoView = (FadingNetworkImageView) rootView.findViewById(R.id.bookshelf_downloaded_logo);
        sortButton = rootView.findViewById(R.id.button_sort);
        nameView = (TextView) rootView.findViewById(R.id.bookshelf_name);

        View closeButton = rootView.findViewById(R.id.button_close);

        gridView = (GridView) rootView.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        // Starts transparent; showGrid fades it in when the first books arrive.
        gridView.setAlpha(0);

        // The sort and close buttons are optional in theme layouts.
        if (sortButton != null) {
            sortButton.setVisibility(isSortVisible() ? View.VISIBLE : View.GONE);
            setClickListener(sortButton);
        }

        if (closeButton != null) {
            closeButton.setVisibility(isCloseVisible() ? View.VISIBLE : View.GONE);
            setClickListener(closeButton);
        }

        return rootView;
    }

    @Override public void onClick(View view) {
        // Both buttons are routed here by setClickListener in onCreateView.
        switch (view.getId()) {
            case R.id.button_close:
                if (closeListener != null) {
                    closeListener.onClose(this);
                }
                break;
            case R.id.button_sort:
                // The sort button asks the host for the sort menu; onStart then compares the host's
                // sort order with this shelf.
                host.showSortMenu();
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FarFariaApplication app = getFarFariaApplication();

        // The image loader comes from the application's settings, so the fragment cannot work
        // without it.
        if (app == null) {
            throw new RuntimeException("Couldn't get FarFariaApplication in BookshelfFragment#onCreate()");
        }

        imageLoader = app.getSettings().getImageLoader();
    }

    protected void scheduleAnimation(final World world,
                                     final List<Pair<View, Body>> pairs,
                                     long pauseUntil) {
        if (logoView == null) {
            return;
        }

        // Targets one frame (1/60 s, about 16.67 ms) after the previous step began. If that step
        // took 5 ms, the next waits about 11 ms. A late step gives a delay of zero or less, which
        // posts at once.
        pauseUntil += 1000000000L / 60;
        long delay = (pauseUntil - System.nanoTime());
        long delayMillis = delay / 1000000;

        pendingAnimation = new Runnable() {
            @Override public void run() {
                long now = System.nanoTime();
                // Always advances a fixed 1/60 s, with 3 velocity and 1 position iterations,
                // whatever time really passed.
                world.step(1f / 60f, 3, 1);
                updateViewPositions(world, pairs);
                // Passes the time taken before stepping, so the time spent on the step counts
                // against the frame delay.
                scheduleAnimation(world, pairs, now);
            }
        };

        // Posted on logoView so onStop can remove it there.
        logoView.postDelayed(pendingAnimation, delayMillis);
    }

    protected void updateViewPositions(World world, List<Pair<View, Body>> pairs) {

        for (Pair<View, Body> pair : pairs) {
            // Converts the body centre in meters back to the view's top-left in pixels. A body at
            // 2.5 meters with a 200 px wide view gives 250 - 100 = 150 px.
            pair.first.setX((pair.second.getPosition().x / 0.01f) - pair.first.getWidth()/2);
            pair.first.setY((pair.second.getPosition().y / 0.01f) - pair.first.getHeight()/2);
            pair.first.setRotation(pair.second.getAngle() * (180f / (float)Math.PI));
        }
    }

    /**
     * Upper limit for page numbers in loadNextPage.
     */
    protected abstract int getPageCount();

    protected abstract AnalyticsTracker.SelectLocation getBookSource();

    protected abstract BookshelfTheme getTheme();

    /**
     * One instance per loaded shelf, so lastTotal always refers to the current list.
     */
    private class ShelfScrollListener implements AbsListView.OnScrollListener {

        /**
         * A page is requested once the last visible item is within this many items of the end.
         */
        private int prefetchDistance = 7;
        /**
         * Item count when the last page arrived, used to notice when the next page grows the list.
         */
        private int lastTotal = 0;

        @Override public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override public void onScroll(AbsListView absListView,
                                       int firstVisible,
                                       int visible,
                                       int total) {

            if (firstVisible == 0) {
                View topChild = gridView.getChildAt(0);

                if (topChild != null) {
                    onScrollOffset(topChild.getTop());
                }
            }

            // A larger total means the pending page has arrived, which clears pageLoading.
            if (pageLoading) {

                if (total > lastTotal) {
                    pageLoading = false;
                    lastTotal = total;
                }

                // Shows the indicator only for pages after the first, and only once the user
                // reaches the bottom; page 1 uses the progress bar.
                if (page > 1 && firstVisible + visible >= total) {
                    showLoadingIndicator();
                }
            }

            // With 40 items, 12 visible and the first visible at 21, 28 <= 28, so the next page is
            // requested.
            if (!pageLoading && total - visible <= firstVisible + prefetchDistance) {
                loadNextPage();
            }
        }
    }
}
