package com.dorlero.farfaria.support;

/**
 * Reading-level bands: maps a story's A-Z reading level to the one-character key that the
 * level badges and bands use.
 */
public class LevelBands {
  /**
   * The level key of an A-Z reading level: its letter in upper case, '<' for the pre-reader
   * level "AA", '?' for anything else.
   */
  public static char levelKeyOf(String azLevel) {
    String level = azLevel.trim().toUpperCase(java.util.Locale.US);
    if (level.equals("AA")) return '<';
    if (level.length() == 1 && level.charAt(0) >= 'A' && level.charAt(0) <= 'Z') {
      return level.charAt(0);
    }
    return '?';
  }
}
