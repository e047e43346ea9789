/*
 * A reader toolbar button that inflates its own layout. XML attributes are read in the constructor
 * and applied in onFinishInflate. These attributes set a label, an alternate label used while
 * activated, a left, middle or right background shape, an icon, a pressed-only background behind
 * the icon, and a label color. Pressing shows every child of the label holder except the last,
 * which stays as it was, and activation swaps the text on all of them.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.support.LayoutUtils;

public class ReaderToolbarButtonView extends FrameLayout {

  private enum ButtonPosition {
    LEFT, MIDDLE, RIGHT
  }

  private String label;
  private String activeLabel;

  private ViewGroup labelHolder;

  private ButtonPosition position;

  private int iconResId;
  private int backgroundResId;
  private int labelColor;

  public ReaderToolbarButtonView(Context context) {
    super(context);

    initView();
  }

  private void initView() {
    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    layoutInflater.inflate(R.layout.reader_toolbar_button, this, true);
  }

  private void setLabelShadowVisibility(boolean visible) {
    // The loop stops one short of the end, so the last child of labelHolder is never hidden here.
    for (int i = 0; i < labelHolder.getChildCount() - 1; i++) {
      View child = labelHolder.getChildAt(i);
      child.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
  }

  private void setLabelText(String text) {
    // Every child of labelHolder must be a TextView, or the cast throws.
    for (int i = 0; i < labelHolder.getChildCount(); i++) {
      TextView child = (TextView)labelHolder.getChildAt(i);
      child.setText(text);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The constructor has already inflated the inner layout, so these lookups resolve. The label
    // color goes only to the view with this id, while setLabelText writes the text to every child
    // of the holder.
    TextView labelView = (TextView)findViewById(R.id.reader_toolbar_button_label);
    labelView.setTextColor(labelColor);

    labelHolder = (ViewGroup)findViewById(R.id.reader_toolbar_button_label_holder);

    ImageView iconView = (ImageView)findViewById(R.id.reader_toolbar_button_icon);

    // Anything other than LEFT or RIGHT gets the middle shape, including a null position when no
    // attributes were read.
    int backgroundId = position == ButtonPosition.LEFT
        ? R.drawable.reader_toolbar_button_bg_left_dyn
        : position == ButtonPosition.RIGHT
          ? R.drawable.reader_toolbar_button_bg_right_dyn
          : R.drawable.reader_toolbar_button_bg_middle_dyn;

    View button = findViewById(R.id.reader_toolbar_button_layout);
    button.setBackgroundResource(backgroundId);

    if (label != null) {
      setLabelText(label);
    }
    // A resource id of 0 is getResourceId's default, meaning the attribute was absent, so the
    // layout's own icon and background stay.
    if (iconResId > 0) {
      iconView.setImageResource(iconResId);
    }
    if (backgroundResId > 0) {
      // Only the pressed state has a drawable, so the icon shows this background only while
      // pressed.
      StateListDrawable background = new StateListDrawable();
      background.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(backgroundResId));
      LayoutUtils.setBackground(iconView, background);
    }

    // Sets the label children's visibility to match the current pressed state at inflation.
    setLabelShadowVisibility(isPressed());
  }

  @Override
  public void setActivated(boolean activated) {
    super.setActivated(activated);

    // If the label for the new state is null, the text already shown is kept.
    if (activated && activeLabel != null) {
      setLabelText(activeLabel);
    }

    if (!activated && label != null) {
      setLabelText(label);
    }
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    setLabelShadowVisibility(pressed);
  }

  private void readAttributes(AttributeSet attributeSet, int style) {
    TypedArray attributes = getContext().getTheme()
        .obtainStyledAttributes(attributeSet, R.styleable.ReaderToolbarButtonView, style, 0);

    try {
      // These indexes come from R.styleable.ReaderToolbarButtonView.
      label = attributes.getString(R.styleable.ReaderToolbarButtonView_buttonLabel);
      activeLabel = attributes.getString(R.styleable.ReaderToolbarButtonView_buttonActiveLabel);

      // The XML value is used as an index into the enum, so attribute values must match its order:
      // LEFT 0, MIDDLE 1, RIGHT 2. Anything else throws. The default index is 1, MIDDLE.
      int index = attributes.getInt(R.styleable.ReaderToolbarButtonView_buttonPosition, ButtonPosition.MIDDLE.ordinal());
      position = ButtonPosition.values()[index];

      iconResId = attributes.getResourceId(R.styleable.ReaderToolbarButtonView_buttonIcon, 0);
      backgroundResId = attributes.getResourceId(R.styleable.ReaderToolbarButtonView_buttonIconPressedBackground, 0);
      labelColor = attributes.getColor(R.styleable.ReaderToolbarButtonView_buttonLabelColor, Color.BLACK);
    } finally {
      // The TypedArray is recycled even when a read throws.
      attributes.recycle();
    }
  }

  public ReaderToolbarButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(attrs, 0);
    initView();
  }

  public ReaderToolbarButtonView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(attrs, defStyle);
    initView();
  }
}
