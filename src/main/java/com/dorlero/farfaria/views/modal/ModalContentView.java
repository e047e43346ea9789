/*
 * Lays out one modal page as a vertical stack of title, message, form area and button column. All
 * four are created in the constructor in that order, so anything added later lands in its own
 * slot. ContentBuilder collects a page's parts and fill() pushes them into a view. Each
 * ModalButton becomes a styled Button whose click either asks the listener to advance, or runs the
 * button's action and then reports it. The image id is only stored here, for the owning dialog to
 * read.
 */
package com.dorlero.farfaria.views.modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a ModalDialog: title, message, optional form views and a column of buttons. The
 * image is shown by the dialog (getImageResId).
 */
public class ModalContentView extends LinearLayout {
  private final TextView titleView;
  private final TextView messageView;
  private final LinearLayout formContainer;
  private final LinearLayout buttonContainer;
  /**
   * Stays 0 unless it is set, so a page built without setImageResId reports no image.
   */
  private int imageResId;
  /**
   * Null until it is set. Without it, clicks still run the button actions, but no advance or
   * action is reported to anyone.
   */
  private ModalListener buttonListener;

  public ModalContentView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);
    // Converted from dp with the screen density, like the other sizes in this class: 16 dp is 32
    // px at density 2.0.
    int padding = dp(16);
    setPadding(padding, padding, padding, padding);

    titleView = new TextView(context);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    titleView.setTextColor(0xFF1B3A5C);
    titleView.setGravity(Gravity.CENTER);
    // Hidden until setTitle receives a non-null title, so an untitled page takes no space; the
    // message below is handled the same way.
    titleView.setVisibility(GONE);
    addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    messageView = new TextView(context);
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    messageView.setTextColor(0xFF333333);
    messageView.setGravity(Gravity.CENTER);
    messageView.setPadding(0, dp(8), 0, dp(8));
    messageView.setVisibility(GONE);
    addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    formContainer = new LinearLayout(context);
    formContainer.setOrientation(VERTICAL);
    addView(formContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    buttonContainer = new LinearLayout(context);
    buttonContainer.setOrientation(VERTICAL);
    addView(buttonContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
    // Only null hides the view; an empty string keeps it visible.
    titleView.setVisibility(title == null ? GONE : VISIBLE);
  }

  /** Can be called while the content is showing. */
  public void setMessage(CharSequence message) {
    messageView.setText(message);
    messageView.setVisibility(message == null ? GONE : VISIBLE);
  }

  public void setImageResId(int imageResId) {
    this.imageResId = imageResId;
  }

  /** 0 (or less) means this content has no image of its own. */
  public int getImageResId() {
    return imageResId;
  }

  public void setButtonListener(ModalListener listener) {
    this.buttonListener = listener;
  }

  /** Called by the dialog when this content comes on screen. */
  public void onShown(ModalDialog dialog) {
  }

  /** Called by the dialog when this content leaves the screen or the dialog closes. */
  public void onHidden(ModalDialog dialog) {
  }

  /** Adds a view (a form field) between the message and the buttons. */
  void addFormView(View view) {
    // Form views fill the width and stack in the order they are added.
    formContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public void addButton(final ModalButton modalButton) {
    Button button = new Button(getContext());
    button.setText(modalButton.getLabel());
    // Keeps labels in the case they were given, instead of the platform's default upper-casing of
    // button text.
    button.setAllCaps(false);
    styleButton(button, modalButton.getStyle());
    // 0 is the no-icon value. Any positive id is drawn at the left of the label.
    if (modalButton.getIconResId() > 0) {
      button.setCompoundDrawablesWithIntrinsicBounds(modalButton.getIconResId(), 0, 0, 0);
    }
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onButtonPressed(modalButton);
      }
    });
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Every button, including the first, gets an 8 dp gap above it, which also separates the first
    // button from the form area.
    params.topMargin = dp(8);
    buttonContainer.addView(button, params);
  }

  private void onButtonPressed(ModalButton button) {
    // For example, ADVANCE_2 has a count of 2 and goes to onModalAdvance. DISMISS has a count of
    // 0, so its action runs and then DISMISS is reported.
    if (button.getAdvanceCount() > 0) {
      // The dialog runs the button's action itself before moving on.
      if (buttonListener != null) {
        buttonListener.onModalAdvance(button);
      } else {
        // Without a listener the action still runs, but the page does not change.
        button.runAction();
      }
      return;
    }
    // Non-advancing buttons run their own action before the listener is told, so the listener sees
    // the action's effects when it handles CANCEL or DISMISS.
    button.runAction();
    if (buttonListener != null) {
      buttonListener.onButtonAction(button.getAction());
    }
  }

  private void styleButton(Button button, ModalButton.ButtonStyle style) {
    // LINK is drawn as underlined blue text on a transparent background and skips the rounded fill
    // below.
    if (style == ModalButton.ButtonStyle.LINK) {
      button.setBackgroundColor(Color.TRANSPARENT);
      button.setTextColor(0xFF1565C0);
      button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      return;
    }
    // EXPLORE is green and SUBSCRIBE is orange; NORMAL, and any other style, gets the same blue as
    // links.
    int color = style == ModalButton.ButtonStyle.EXPLORE ? 0xFF2E7D32
        : style == ModalButton.ButtonStyle.SUBSCRIBE ? 0xFFE65100 : 0xFF1565C0;
    // Each button gets its own drawable, so changing one button's background does not affect the
    // others.
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(dp(8));
    button.setBackground(background);
    button.setTextColor(Color.WHITE);
  }

  private int dp(int value) {
    // Truncates toward zero: 8 dp at density 1.5 is 12 px, and 16 dp at density 0.75 is also 12
    // px.
    return (int) (value * getResources().getDisplayMetrics().density);
  }

  /**
   * Collects a content's parts; build() makes the view.
   */
  public static class ContentBuilder {
    private int imageResId;
    private CharSequence title;
    private CharSequence message;
    /**
     * Kept in insertion order, which becomes the top-to-bottom order of the buttons.
     */
    private final List<ModalButton> buttons = new ArrayList<ModalButton>();

    public ContentBuilder setImageResId(int resId) {
      this.imageResId = resId;
      return this;
    }

    public ContentBuilder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public ContentBuilder setMessage(CharSequence message) {
      this.message = message;
      return this;
    }

    public ContentBuilder addButton(CharSequence label, ModalButton.ButtonStyle style,
                                    ModalButton.ButtonAction action) {
      return addButton(new ModalButton(label, style, action, null));
    }

    public ContentBuilder addButton(CharSequence label, ModalButton.ButtonStyle style,
                                    ModalButton.ButtonAction action, Runnable onClick) {
      return addButton(new ModalButton(label, style, action, onClick));
    }

    public ContentBuilder addButton(CharSequence label, ModalButton.ButtonStyle style, int iconResId,
                                    ModalButton.ButtonAction action, Runnable onClick) {
      return addButton(new ModalButton(label, style, iconResId, action, onClick));
    }

    public ContentBuilder addButton(ModalButton button) {
      buttons.add(button);
      return this;
    }

    public ContentBuilder addDismissButton(CharSequence label) {
      return addButton(label, ModalButton.ButtonStyle.NORMAL, ModalButton.ButtonAction.DISMISS);
    }

    public ModalContentView build(Context context) {
      // Creates a plain ModalContentView. LoginContentView instead constructs itself and calls
      // fill, so that its own form fields are kept.
      ModalContentView view = new ModalContentView(context);
      fill(view);
      return view;
    }

    /** Puts this builder's parts into an existing content view (used by the subclasses). */
    void fill(ModalContentView view) {
      // A title or message left null here hides its view, so an unset part leaves no empty row.
      // Buttons are appended, so filling the same view twice doubles them.
      view.setImageResId(imageResId);
      view.setTitle(title);
      view.setMessage(message);
      for (ModalButton button : buttons) {
        view.addButton(button);
      }
    }
  }
}
