/*
 * Builds the home screen as a vertical list of sections loaded for the date held by
 * DatePickerHelper. onCreateView measures the display into a LayoutMetrics object that every
 * carousel reuses, and onResume starts loadSections after a short delay. The shared
 * sectionsListener then rebuilds sectionsContainer from the SectionList result: carousel sections
 * become CarouselView instances, and story, rectangle, square and recently-read sections become
 * horizontal rows. Clicks reach onClick for book covers and the search button, or
 * onSectionItemClicked for tiles, which forwards stories to bookClickListener and opens URLs,
 * behind a parental gate unless the URL uses the app's own scheme. onStop detaches the listener
 * and clears all sections, and the next resume reloads them.
 */
package com.dorlero.farfaria.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.data.json.Section;
import com.dorlero.farfaria.data.json.SectionItem;
import com.dorlero.farfaria.data.json.StoryPreview;
import com.dorlero.farfaria.data.json.model.SectionList;
import com.dorlero.farfaria.analytics.ReadingHistoryStore;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.AnalyticsTracker.SelectLocation;
import com.dorlero.farfaria.loader.CacheKey;
import com.dorlero.farfaria.loader.CalendarLoader;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.support.DatePickerHelper;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.LayoutUtils;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.CarouselView;
import com.dorlero.farfaria.views.FadingNetworkImageView;
import com.dorlero.farfaria.views.modal.ParentalGateDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks through the listener declared by its base class; the view fields below stay null
 * until onCreateView runs, so the later lifecycle methods depend on that order.
 */
public class HomeFragment extends BaseBookshelfFragment {
  /**
   * Computed once per onCreateView and handed to each CarouselView in addCarouselSection.
   */
  private LayoutMetrics metrics;

  private ViewGroup rootView;
  /**
   * Carousels currently shown, kept so clearSections can detach their pager adapters and
   * indicators before the views are dropped.
   */
  private List<CarouselView> carouselViews = new ArrayList<>();

  private FarFariaApplication application;

  private View progressBar;
  private View progressText;
  private ViewGroup sectionsContainer;
  private TextView dateView;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FarFariaApplication app = getFarFariaApplication();
    // Fails fast here because onStop, loadSections and item binding all dereference application
    // without a null check.
    if (app == null) throw new RuntimeException("Couldn't get FarFariaApplication object in HomeFragment#onCreate.");
    this.application = app;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

    // Pre-calculate layout metrics
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();

    display.getSize(size);
    LayoutUtils.setBackground(rootView, LayoutHelper.createGradientWithOpacity(size.x, size.y, 1f));

    this.metrics = new LayoutMetrics();
    // Width of the parent container at inflate time; a container that has not been laid out yet
    // reports 0.
    metrics.width = container.getWidth();

    metrics.smallerScreenSide = Math.min(size.x, size.y);
    // Uses the shorter display side so the carousel height is the same in portrait and landscape;
    // for example, an 800 px short side gives floor(800 × 0.35625) = 285 px.
    metrics.carouselHeight = (int) Math.floor(metrics.smallerScreenSide * .35625);
    metrics.pageIndicatorSize = (int) getResources().getDimension(R.dimen.fragment_home_carousel_page_indicator_size);
    metrics.pageIndicatorSpacing = (int) getResources().getDimension(R.dimen.fragment_home_carousel_page_indicator_spacing);

    progressBar = rootView.findViewById(R.id.sections_progress_bar);
    progressText = rootView.findViewById(R.id.sections_progress_text);
    sectionsContainer = (ViewGroup) rootView.findViewById(R.id.sections_container);

    setClickListenerById(rootView, R.id.button_search);

    dateView = (TextView) rootView.findViewById(R.id.home_time_travel_date);
    dateView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        DatePickerHelper.showDatePicker(getActivity(), new Runnable() {

          // Sections are cleared and the spinner shown before loadSections, so stale rows for the
          // old date never sit beside the loading indicator while the new result arrives.
          @Override public void run() {
            dateView.setText(DatePickerHelper.getSelectedDateText());
            HomeFragment.this.clearSections();
            HomeFragment.this.progressBar.setVisibility(View.VISIBLE);
            HomeFragment.this.progressText.setVisibility(View.VISIBLE);
            HomeFragment.this.loadSections();
          }
        });
      }
    });
    // With no date selected, the date label is hidden entirely; otherwise it shows the selected
    // date. Its click listener stays attached either way.
    if (DatePickerHelper.getSelectedDateText() == null) {
      dateView.setVisibility(View.GONE);
    }
    else {
      dateView.setText(DatePickerHelper.getSelectedDateText());
    }

    return rootView;
  }

  @Override public void onStart() {
    super.onStart();

    AnalyticsTracker.instance.trackHomeViewed();

    // Progress views are shown on every start; onSuccess or onError hides them once the load
    // completes.
    progressBar.setVisibility(View.VISIBLE);
    progressText.setVisibility(View.VISIBLE);
  }

  @Override public void onResume() {
    super.onResume();

    // Load the sections after a short delay, unless the fragment has stopped meanwhile.
    rootView.postDelayed(new Runnable() {
      @Override public void run() {
        // isResumed guards against a pause inside the 500 ms window, so a stopped fragment does
        // not dispatch a load whose listener onStop has already removed.
        if (isResumed()) HomeFragment.this.loadSections();
      }
    }, 500);
  }

  @Override public void onStop() {
    super.onStop();

    // Detaching the listener keeps a late result from rebuilding the views of a stopped fragment;
    // clearing afterwards releases the pager adapters.
    application.getPreferences().removeListenerFromAll(sectionsListener);

    clearSections();
  }

  /**
   * Empties each carousel's pager and indicators, then removes all section views and forgets the
   * carousels.
   */
  public void clearSections() {
    for (CarouselView carouselView : carouselViews) {
      // Nulling the adapter detaches the carousel's pages from its pager before the views are
      // removed below.
      carouselView.pager.setAdapter(null);
      carouselView.indicatorContainer.removeAllViews();
    }
    carouselViews.clear();

    sectionsContainer.removeAllViews();
  }

  public void loadSections() {
    // The result arrives through sectionsListener; the cache key is the selected date, so each
    // date is requested and cached separately.
    application.getPreferences().dispatch(CalendarLoader.class, new CacheKey(DatePickerHelper.selectedDate), sectionsListener);
  }

  private LoadListener<CalendarLoader, SectionList> sectionsListener = new LoadListener<CalendarLoader, SectionList>() {
    @Override public void onSuccess(CalendarLoader loader, SectionList sectionList) {
      Activity activity = getActivity();
      // A result can arrive after the fragment is detached or while the activity is finishing; in
      // that case it is dropped and the progress views stay as they are.
      if (activity != null && !activity.isFinishing()) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        // Clearing before adding makes a repeated delivery replace the sections rather than append
        // a second copy.
        clearSections();

        // Sections are appended in list order; empty carousel and tile sections are skipped with a
        // warning, and unknown kinds are logged and skipped.
        for (Section section : sectionList.getSections()) {
          if (section.getKind() == Section.Kind.CAROUSEL) {
            if (section.getItems().length > 0)
              addCarouselSection(activity, section);
            else
              Log.w("HomeFragment", "Skipping empty carousel " + section.getName());
          }
          else if (section.getKind() == Section.Kind.STORIES || section.getKind() == Section.Kind.RECTANGLES || section.getKind() == Section.Kind.SQUARES) {
            if (section.getItems().length > 0) {
              addStoriesSection(activity, section);
            } else {
              Log.w("HomeFragment", "Skipping empty section " + section.getName());
            }
          }
          else if (section.getKind() == Section.Kind.PLACEHOLDER && "recently_read".equalsIgnoreCase(section.getPlaceholderId())) {
            List<StoryInfo> entries = new ReadingHistoryStore(activity).getEntries();
            if (entries.size() > 0) {
              addStoriesSection(activity, Section.fromStories("Recently Read", entries));
            }
          } else {
            Log.w("HomeFragment", "Don't know how to render section type " + section.getKind());
          }
        }
      }
    }

    @Override public void onError(CalendarLoader loader, Exception e) {
      // On failure only the progress views are hidden; sectionsContainer keeps whatever it already
      // held.
      progressBar.setVisibility(View.GONE);
      progressText.setVisibility(View.GONE);
    }
  };

  private void addCarouselSection(Context context, Section section) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup container = (ViewGroup) rootView.findViewById(R.id.sections_container);
    CarouselView sectionView = (CarouselView) inflater.inflate(R.layout.home_carousel_section, container, false);

    // setup receives this fragment and the shared metrics; the view is tracked in carouselViews
    // before it is attached, so clearSections can reach it.
    sectionView.setup(section, this, metrics);
    carouselViews.add(sectionView);
    container.addView(sectionView);
  }

  private void addStoriesSection(Context context, Section section) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup container = (ViewGroup) rootView.findViewById(R.id.sections_container);
    View sectionView = inflater.inflate(R.layout.home_section, container, false);
    ViewGroup booksContainer = (ViewGroup) sectionView.findViewById(R.id.stories_container);

    // The section view is attached before its title and items are filled in; the items go into its
    // inner stories_container.
    container.addView(sectionView);

    TextView titleView = (TextView) sectionView.findViewById(R.id.section_title);
    titleView.setText(section.getName());

    // A null or empty name hides the title view, so the row has no blank heading.
    if (section.getName() == null || section.getName().length() == 0) {
      titleView.setVisibility(View.GONE);
    }

    SectionItem items[] = section.getItems();
    if (items.length > 0) {
      // The last item is found by reference, so addSectionItem can skip the trailing spacer; a
      // one-item section gets no spacer at all.
      SectionItem last = items[items.length - 1];
      for (SectionItem item : items) {
        addSectionItem(section, item, inflater, booksContainer, context, item == last);
      }
    }
  }

  /**
   * Builds one view per item and appends it to the row, followed by a spacer unless lastItem is
   * true. STORIES sections accept only STORY items, rendered as BookView covers whose clicks go to
   * onClick; any other item kind leaves view null, and nothing is added, not even a spacer.
   * SQUARES and RECTANGLES items become image tiles whose clicks go to onSectionItemClicked.
   */
  private void addSectionItem(Section section, final SectionItem item, LayoutInflater inflater, ViewGroup container, Context context, boolean lastItem) {
    View view = null;
    int spacingTo = getResources().getDimensionPixelSize(R.dimen.home_section_book_spacing);

    if (section.getKind() == Section.Kind.STORIES) {
      if (item.getItemKind() == SectionItem.ItemKind.STORY) {
        StoryInfo storyInfo = item.getResolvedStory();
        BookView bookView = (BookView) inflater.inflate(R.layout.book_bookshelf, container, false);
        bookView.setOnClickListener(this);
        bookView.bindNetworkCover(storyInfo, application.getSettings().getImageLoader());

        view = bookView;
      }
    } else if (section.getKind() == Section.Kind.SQUARES || section.getKind() == Section.Kind.RECTANGLES) {
      FadingNetworkImageView imageView = new FadingNetworkImageView(context);
      int defaultHeight  = 0;
      int defaultWidth = 0;

      if (section.getKind() == Section.Kind.SQUARES) {
        // These hold dimension resource ids, not pixels; they are resolved with
        // getDimensionPixelSize when the layout params are set.
        defaultWidth = R.dimen.fragment_home_square_width;
        defaultHeight = R.dimen.fragment_home_square_height;
      } else if (section.getKind() == Section.Kind.RECTANGLES) {
        defaultWidth = R.dimen.fragment_home_rectangle_width;
        defaultHeight = R.dimen.fragment_home_rectangle_height;
      } else {
        return;
      }

      com.android.volley.toolbox.ImageLoader imageLoader = application.getSettings().getImageLoader();
      String url = item.getImage().pickImageUrl();
      // The last argument is true only when the URL is not already in the loader's cache, so
      // cached images appear without the fade.
      imageView.loadImageAnimated(url, imageLoader, !imageLoader.isCached(url, 0, 0));

      imageView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(defaultWidth), getResources().getDimensionPixelSize(defaultHeight)));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          HomeFragment.this.onSectionItemClicked(item);
        }
      });

      String caption = item.getCaption();
      if (caption != null && caption.length() > 0) {
        TextView textView = new TextView(context);
        textView.setText(caption);
        // Caption text is three quarters of the section text size; for example, 32 px becomes 24
        // px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_section_text_size) * 0.75f);
        textView.setTextColor(getResources().getColor(R.color.home_page_yellow));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        // With a caption, the image and its text are stacked in a vertical LinearLayout that
        // becomes the item view; without one, the image view is added directly.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView);
        layout.addView(textView);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        view = layout;
      } else {
        view = imageView;
      }

      // Tiles use their own spacing in place of the book spacing read at the top.
      spacingTo = getResources().getDimensionPixelSize(R.dimen.home_section_tile_spacing);
    }

    if (view != null) {
      container.addView(view);

      if (!lastItem) {
        View spacer = new Space(context);
        // The spacer is spacingTo pixels wide and 10 pixels tall, sized through the width and
        // height arguments of addView.
        container.addView(spacer, spacingTo, 10);
      }
    }
  }

  /**
   * Story items go to bookClickListener tagged FEATURED, and URL items open through an ACTION_VIEW
   * intent; any other item kind matches no case and does nothing.
   */
  public void onSectionItemClicked(SectionItem item) {
    switch (item.getItemKind()) {
      case STORY:
        if (bookClickListener != null) {
          bookClickListener.onBookClick(item.getResolvedStory(), SelectLocation.FEATURED, null);
        }
        break;
      case URL:
        final String url = item.getUrl();
        // A null or empty URL is only logged.
        if (item.getUrl() != null && url.length() > 0) {
          final Uri uri = Uri.parse(url);
          Runnable onSuccess = new Runnable() {
            @Override public void run() {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(uri);
              intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              // URLs in the app's own scheme are sent to HomeActivity explicitly and opened at
              // once; any other scheme opens only after the parental gate succeeds.
              if ("farfaria".equals(uri.getScheme())) {
                intent.setClass(HomeFragment.this.getActivity(), HomeActivity.class);
              }

              HomeFragment.this.getActivity().startActivity(intent);
            }
          };

          if ("farfaria".equals(uri.getScheme())) {
            onSuccess.run();
          } else {
            ParentalGateDialog.createParentalGate(getActivity(), onSuccess);
          }
        } else {
          Log.w("HomeFragment", "No click handler for section item with type " + item.getItemKind() + " and no URL");
        }
    }
  }

  @Override public void onClick(View view) {
    BaseFarFariaActivity activity = getBookshelfActivity();
    if (activity == null) return;

    // The search button replaces the shelf with a new SearchFragment through HomeActivity; the
    // cast requires the host to be a HomeActivity.
    if (view.getId() == R.id.button_search) {
      ((HomeActivity)activity).onBookshelfAttached(new SearchFragment());
    }

    if (view instanceof BookView) {
      // Click handler for book views
      BookView bookView = (BookView) view;
      // Covers whose story info is a StoryPreview are reported with location RECENT; all others
      // are reported as FEATURED.
      if (bookClickListener != null)
        bookClickListener.onBookClick(bookView.getStoryInfo(), bookView.getStoryInfo() instanceof StoryPreview ? SelectLocation.RECENT : SelectLocation.FEATURED, null);
    }
  }

  /**
   * Holds pixel sizes computed in onCreateView; its fields are set directly and read by
   * CarouselView.setup.
   */
  public class LayoutMetrics {
    public int width;
    public int carouselHeight;
    public int smallerScreenSide;
    public int pageIndicatorSize;
    public int pageIndicatorSpacing;
  }
}
