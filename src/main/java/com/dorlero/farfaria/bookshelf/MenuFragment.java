package com.dorlero.farfaria.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

/**
 * Base for menu screens. It requires HomeActivity as host, and subclasses must call setUpLayout
 * from onCreateView.
 */
public abstract class MenuFragment extends BaseBookshelfFragment {
  private HomeActivity activity;
  private boolean viewCreated = false;

  protected HomeActivity getHomeActivity() {
    return activity;
  }

  @Override public void onAttach(Activity a) {
    // The host is stored before super.onAttach, so getHomeActivity is usable from then on.
    if (!(a instanceof HomeActivity)) throw new RuntimeException("MenuFragments can only be attached to the HomeActivity (because MenuFragments call goToOverlayFragment() to manage transitions).");
    activity = (HomeActivity) a;

    super.onAttach(a);
  }

  @Override public void onResume() {
    super.onResume();

    // Verify the viewCreated flag was set.
    if (!viewCreated) {
      throw new RuntimeException("MenuFragment subclasses must call super.onCreateView(layout) in their onCreateView() override method.");
    }
  }

  /**
   * Does nothing when detached or when no view currently has focus.
   */
  protected void hideKeyboard() {
    if (getActivity() == null) return;

    InputMethodManager ime = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    View currentFocus = getActivity().getCurrentFocus();
    if (currentFocus != null)
      ime.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
  }

  /**
   * The base class implementation handles setting up the back button and a hide keyboard click listener; we also set up
   * the viewCreated flag.
   * @param layout the root view in the layout for this fragment.
   */
  public void setUpLayout(ViewGroup layout) {
    viewCreated = true;

    // Dismiss the keyboard when the layout itself is clicked.
    layout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        hideKeyboard();
      }
    });

    View backButton = layout.findViewById(R.id.button_back);
    // The back button is optional. Layouts without button_back simply get no back handler.
    if (backButton != null) {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          hideKeyboard();
          activity.onBackPressed();
        }
      });
    }
  }
}
