/*
 * A single grade tab whose label, colours, borders and width are interpolated between unselected
 * and selected looks. The interpolation follows the offset the RainBar passes in on every scroll.
 * Resource values are read once into a static Style, shared by all tabs, on the first tab's
 * inflate. setGrade uses the label, so it must follow inflation.
 */
package com.dorlero.farfaria.views.rainbar;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.BadgeStyle;

/**
 * A tab on the rainbar representing one grade.
 */
public class RainBarTab extends RelativeLayout {

  private TextView label;
  private View borderLeft;
  private View borderRight;
  private View borderBottom;
  private BadgeStyle grade;
  private float lastOffset = Float.MIN_VALUE;
  private static Style style = null;
  private static final ArgbEvaluator evaluator = new ArgbEvaluator();

  public RainBarTab(Context context) {
    super(context);
  }

  public RainBarTab(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RainBarTab(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Updates the color of the bars based on the horizontal scroll of the {@link RainBar}.
   *
   * @param bar The {@link RainBar}.
   * @param prop Horizontal offset from this tab, in unselected tab widths. 0 means this tab is
   *             centered (selected); -1 or 1 means it is at least one tab away.
   *             Values are clamped between [-1,1].
   */
  public void applyScrollOffset(RainBar bar, float prop) {
    prop = Math.min(Math.max(prop, -1), 1);
    if (prop == lastOffset) {
      return;
    }
    // ip is the distance from centre, so (1 - ip) is the selection weight. For example, prop 0.25
    // gives weight 0.75, and the tab's width becomes unselected + 0.75 * delta.
    float ip = Math.abs(prop);
    // Only one side border is faded in, depending on which way the tab is off-centre. A positive
    // prop affects the left border and a negative prop the right one.
    float propLeft = prop > 0? ip : 0;
    float propRight = prop < 0? ip : 0;
    int borderColor = (Integer) evaluator.evaluate(1 - ip, style.unselectedBorderColor, grade.getBorderColor());
    float borderHeight = style.borderMinHeight + (style.borderMaxHeight - style.borderMinHeight)*(1 - ip);
    // Fades from the transparent variant of the border colour at centre to the opaque colour one
    // tab away.
    int leftBorderColor = (Integer) evaluator.evaluate(propLeft, style.unselectedBorderRgb, style.unselectedBorderColor);
    int rightBorderColor = (Integer) evaluator.evaluate(propRight, style.unselectedBorderRgb, style.unselectedBorderColor);
    int backgroundColor = (Integer) evaluator.evaluate(1 - ip, Color.WHITE, grade.getColor());
    int textColor = (Integer) evaluator.evaluate(1 - ip, grade.getColor(), grade.getSelectedTextColor());
    float textSize = style.textSizeUnselected + (style.textSizeSelected - style.textSizeUnselected)*(1 - ip);
    int tabWidth = (int) (bar.tabWidthUnselected + bar.tabWidthDelta*(1 - ip));
    // The width is written into the existing layout params; RainBar's container requestLayout
    // applies it.
    this.getLayoutParams().width = tabWidth;
    this.label.setBackgroundColor(backgroundColor);
    this.label.setTextColor(textColor);
    this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    this.borderBottom.setBackgroundColor(borderColor);
    this.borderBottom.getLayoutParams().height = (int) borderHeight;
    this.borderLeft.setBackgroundColor(leftBorderColor);
    this.borderRight.setBackgroundColor(rightBorderColor);
    // Remembered so repeated calls with the same clamped offset skip all the colour work.
    this.lastOffset = prop;
  }

  public BadgeStyle getGrade() {
    return this.grade;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Built from the first tab's context and then shared by every tab.
    if (style == null) {
      style = new Style(getContext());
    }
    this.borderLeft = findViewById(R.id.rainbar_tab_border_left);
    this.borderRight = findViewById(R.id.rainbar_tab_border_right);
    this.borderBottom = findViewById(R.id.rainbar_tab_border_bottom);
    this.label = (TextView) findViewById(R.id.rainbar_tab_label);
  }

  public void setGrade(BadgeStyle grade) {
    this.grade = grade;
    this.label.setText(grade.getName());
  }

  private static class Style {
    public final int unselectedBorderColor;
    public final int unselectedBorderRgb;
    public final float borderMinHeight;
    public final float borderMaxHeight;
    public final float textSizeUnselected;
    public final float textSizeSelected;

    public Style(Context context) {
      unselectedBorderColor = context.getResources().getColor(
        R.color.rainbar_tab_unselected_border_color
      );
      // Keeps the RGB channels with zero alpha, so ArgbEvaluator can fade the border in by alpha
      // alone.
      unselectedBorderRgb = unselectedBorderColor & 0x00FFFFFF;
      borderMinHeight = context.getResources().getDimension(
        R.dimen.rainbar_tab_border_bottom_min_height
      );
      borderMaxHeight = context.getResources().getDimension(
        R.dimen.rainbar_tab_border_bottom_max_height
      );
      textSizeUnselected = context.getResources().getDimension(
        R.dimen.rainbar_tab_text_size_unselected
      );
      textSizeSelected = context.getResources().getDimension(
        R.dimen.rainbar_tab_text_size_selected
      );
    }
  }

}
