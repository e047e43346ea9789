/*
 * Builds a message card in code with a title, a message and a single button. Every call to show()
 * records in the level-badge preferences that the introduction was shown. The button only
 * dismisses the dialog, leaving any follow-up to a dismiss listener. The untitled window comes
 * from the BaseDialog constructor, which runs before setContentView as the platform requires.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.farfaria.support.LevelBadges;

/**
 * Introduces the reading-level badges once they are unlocked. Showing it marks the introduction
 * as seen; "Got it" dismisses it, and the callers chain the next dialog on dismiss.
 */
public class TakeoverDialog extends BaseDialog implements View.OnClickListener {

  public TakeoverDialog(Context context) {
    super(context);
    // At density 2.0 this gives 48 px of padding on each side. The message below gets half of it,
    // 24 px, above and below.
    int padding = dp(context, 24);

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    layout.setPadding(padding, padding, padding, padding);
    layout.setBackgroundColor(Color.WHITE);

    TextView title = new TextView(context);
    title.setText("Reading levels are here!");
    title.setTextColor(0xFF1B3A5C);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    title.setGravity(Gravity.CENTER);
    layout.addView(title);

    TextView message = new TextView(context);
    message.setText("Every story now wears a badge with its reading level. Tap a badge to see "
        + "what each grade's readers can do.");
    message.setTextColor(0xFF333333);
    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    message.setGravity(Gravity.CENTER);
    message.setPadding(0, padding / 2, 0, padding / 2);
    layout.addView(message);

    Button button = new Button(context);
    button.setText("Got it");
    button.setOnClickListener(this);
    layout.addView(button);

    setContentView(layout);
  }

  @Override
  public void show() {
    // Marking happens before super.show(), so once the dialog has been shown,
    // LevelBadges.isBadgeUnlocked returns false and the introduction is not offered again.
    LevelBadges.markIntroShown(getContext());
    super.show();
  }

  @Override
  public void onClick(View view) {
    dismiss();
  }

  /**
   * Truncates rather than rounds: 24 at density 1.5 gives 36, and 5 at density 1.5 gives 7.
   */
  private static int dp(Context context, int value) {
    return (int) (value * context.getResources().getDisplayMetrics().density);
  }
}
