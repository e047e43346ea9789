package com.dorlero.farfaria.data.internal;

/**
 * How one grade's reading-level badge and RainBar tab look. LevelBadges holds one shared instance
 * per grade, so styles can be compared with ==.
 */
public class BadgeStyle {
  private final CharSequence name;
  private final String pageName;
  private final int color;
  private final int borderColor;
  private final int iconRes;
  private final float letterScale;

  public BadgeStyle(CharSequence name, String pageName, int color, int borderColor, int iconRes,
                    float letterScale) {
    this.name = name;
    this.pageName = pageName;
    this.color = color;
    this.borderColor = borderColor;
    this.iconRes = iconRes;
    this.letterScale = letterScale;
  }

  /** Tab label. */
  public CharSequence getName() {
    return name;
  }

  /** Name of the grade's FAZ page (assets/faz/<name>.html or the online page). */
  public String getPageName() {
    return pageName;
  }

  /** The grade colour: selected tab background, unselected tab text. */
  public int getColor() {
    return color;
  }

  public int getBorderColor() {
    return borderColor;
  }

  public int getSelectedTextColor() {
    return 0xFFFFFFFF;
  }

  /** Multiplied onto the (white) badge shape. */
  public int getBadgeColor() {
    return color;
  }

  /** Colour of the level letter or icon on the badge. */
  public int getForegroundColor() {
    return 0xFFFFFFFF;
  }

  /**
   * Below 0 the badge shows the level letter; 0 shows the layout's own badge image, and a drawable
   * id above 0 replaces that image.
   */
  public int getIconRes() {
    return iconRes;
  }

  /** Factor applied to the badge letter size. */
  public float getLetterScale() {
    return letterScale;
  }
}
