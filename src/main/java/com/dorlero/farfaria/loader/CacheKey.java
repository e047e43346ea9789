/*
 * Key that identifies what a loader fetches, made of up to three values compared by equals; the
 * public constructor fills only the primary one.
 */
package com.dorlero.farfaria.loader;

public class CacheKey {
  /**
   * All three values are null, so it equals any key built from null alone, such as new
   * CacheKey(null).
   */
  public static final CacheKey EMPTY = new CacheKey(null, null, null);

  protected Object primary;

  protected Object secondary;
  protected Object tertiary;

  public CacheKey(Object primary) {
    this.primary = primary;
  }

  public Object getPrimary() {
    return primary;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CacheKey)) return false;

    CacheKey cacheKey = (CacheKey) o;

    if (primary != null ? !primary.equals(cacheKey.primary) : cacheKey.primary != null)
      return false;
    if (tertiary != null ? !tertiary.equals(cacheKey.tertiary) : cacheKey.tertiary != null)
      return false;
    if (secondary != null ? !secondary.equals(cacheKey.secondary) : cacheKey.secondary != null)
      return false;

    return true;
  }

  /**
   * Combines the three hashes in order with 31, treating null as 0, so keys that are equal also
   * hash alike.
   */
  @Override
  public int hashCode() {
    int result = primary != null ? primary.hashCode() : 0;
    result = 31 * result + (secondary != null ? secondary.hashCode() : 0);
    result = 31 * result + (tertiary != null ? tertiary.hashCode() : 0);
    return result;
  }

  CacheKey(Object primary, Object secondary, Object tertiary) {
    this.primary = primary;
    this.secondary = secondary;
    this.tertiary = tertiary;
  }
}
