package com.dorlero.farfaria.bookshelf;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.support.ThemeHelper;

/**
 * Overlay for the map that shows the map hint and the search button.
 */
public class MapOverlayFragment extends BaseBookshelfFragment {
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_map_overlay, container, false);

    // Hide the hint panel if it's been seen
    View hint = view.findViewById(R.id.map_hint);
    // The hint is animated in only when shouldShowMapHint returns true. Otherwise it is removed
    // from the layout.
    if (ThemeHelper.shouldShowMapHint(getFarFariaApplication())) {
      // Alpha starts at 0 so the hint stays invisible during the 500 ms start delay.
      hint.setAlpha(0f);
      Animator top = AnimatorInflater.loadAnimator(getActivity(), R.animator.map_instruction_bounce_in);
      top.setTarget(hint);
      top.setStartDelay(500);
      top.start();

      // After the bounce-in, we do a fade-in on each of the inner views.
      int items[] = { R.id.map_hint_title, R.id.map_hint_text };
      for (int item : items) {
        Animator inner = AnimatorInflater.loadAnimator(getActivity(), R.animator.fast_fade_in);
        View child = hint.findViewById(item);
        child.setAlpha(0f);
        inner.setTarget(child);
        // The inner fades start 950 ms after creation, which is 450 ms after the bounce-in begins.
        inner.setStartDelay(950);
        inner.start();
      }
    } else {
      hint.setVisibility(View.GONE);
    }
    

    view.findViewById(R.id.button_search).setOnClickListener(this);

    return view;
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_search:
        ((HomeActivity)getActivity()).onBookshelfAttached(new SearchFragment());
        break;
      default:
        // Ids other than the search button go to the base class handler.
        super.onClick(view);
    }

  }
}
