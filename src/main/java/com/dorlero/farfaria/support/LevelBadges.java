package com.dorlero.farfaria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.internal.BadgeStyle;

/**
 * Reading-level badges. A story's level is one character: an A-Z level letter, '<' for
 * pre-readers or '?' when unknown. Each letter belongs to one grade, and each grade has one style.
 */
public class LevelBadges {
  /** Story plays after which the level badges count as unlocked. */
  private static final int UNLOCK_PLAYS = 3;
  private static final String PREFS = "level_badges";
  private static final String KEY_INTRO_SHOWN = "intro_shown";
  private static final String KEY_TIP_SHOWN = "tip_shown";

  private static final BadgeStyle PRE_K =
      new BadgeStyle("Pre-K", "faz_pre_k", 0xFFE53935, 0xFFB71C1C, 0, 1f);
  private static final BadgeStyle KINDERGARTEN =
      new BadgeStyle("K", "faz_kindergarten", 0xFFEF6C00, 0xFFBF360C, -1, 1f);
  private static final BadgeStyle GRADE_1 =
      new BadgeStyle("1st", "faz_grade_1", 0xFFC79100, 0xFF8D6E00, -1, 1f);
  private static final BadgeStyle GRADE_2 =
      new BadgeStyle("2nd", "faz_grade_2", 0xFF2E7D32, 0xFF1B5E20, -1, 1f);
  private static final BadgeStyle GRADE_3 =
      new BadgeStyle("3rd", "faz_grade_3", 0xFF1565C0, 0xFF0D47A1, -1, 1f);
  private static final BadgeStyle GRADE_4 =
      new BadgeStyle("4th+", "faz_grade_4", 0xFF6A1B9A, 0xFF4A148C, -1, 0.9f);

  private static final BadgeStyle[] ALL = {
      PRE_K, KINDERGARTEN, GRADE_1, GRADE_2, GRADE_3, GRADE_4
  };

  public static BadgeStyle[] allStyles() {
    return ALL.clone();
  }

  /**
   * K is A-D, 1st E-J, 2nd K-M, 3rd N-P, 4th+ Q-Z; '<', '?' and anything else give Pre-K.
   */
  public static BadgeStyle styleForLevel(char level) {
    char c = Character.toUpperCase(level);
    if (c < 'A' || c > 'Z') return PRE_K;
    if (c <= 'D') return KINDERGARTEN;
    if (c <= 'J') return GRADE_1;
    if (c <= 'M') return GRADE_2;
    if (c <= 'P') return GRADE_3;
    return GRADE_4;
  }

  public static CharSequence labelForLevel(char level) {
    return String.valueOf(Character.toUpperCase(level));
  }

  /**
   * Fills a badge layout (cover_badge, cover_level, cover_badge_image, each optional) for a level,
   * the same way BookView does.
   */
  public static void applyLevelBadge(View badgeLayout, char level, Resources resources) {
    BadgeStyle style = styleForLevel(level);
    ImageView badge = (ImageView) badgeLayout.findViewById(R.id.cover_badge);
    TextView letter = (TextView) badgeLayout.findViewById(R.id.cover_level);
    ImageView icon = (ImageView) badgeLayout.findViewById(R.id.cover_badge_image);
    if (badge != null) {
      badge.setColorFilter(style.getBadgeColor(), PorterDuff.Mode.MULTIPLY);
    }
    boolean showLetter = style.getIconRes() < 0;
    if (letter != null) {
      letter.setVisibility(showLetter ? View.VISIBLE : View.GONE);
      letter.setText(labelForLevel(level));
      float size = resources.getDimension(R.dimen.cover_badge_bookshelf_letter_size);
      letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * style.getLetterScale());
      letter.setTextColor(style.getForegroundColor());
    }
    if (icon != null) {
      icon.setVisibility(showLetter ? View.GONE : View.VISIBLE);
      if (style.getIconRes() > 0) {
        icon.setImageResource(style.getIconRes());
      }
      icon.setColorFilter(style.getForegroundColor(), PorterDuff.Mode.MULTIPLY);
    }
  }

  /**
   * True once the reader has played enough stories and the badge introduction (TakeoverDialog)
   * has not been shown yet.
   */
  public static boolean isBadgeUnlocked(FarFariaApplication app) {
    return app.getApiClient().getPlayCount() >= UNLOCK_PLAYS
        && !prefs(app).getBoolean(KEY_INTRO_SHOWN, false);
  }

  /** Called by TakeoverDialog when the introduction is shown. */
  public static void markIntroShown(Context context) {
    prefs(context).edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
  }

  /** The cover-badge tip is shown until the reader has opened a badge once. */
  public static boolean shouldShowBadgeTip(FarFariaApplication app) {
    return !prefs(app).getBoolean(KEY_TIP_SHOWN, false);
  }

  public static void markBadgeTipShown(Context context) {
    prefs(context).edit().putBoolean(KEY_TIP_SHOWN, true).apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
