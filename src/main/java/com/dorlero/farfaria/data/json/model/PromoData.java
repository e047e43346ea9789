/*
 * Holds an array of redemptions and returns its first entry, or null when the array is absent or
 * empty.
 */
package com.dorlero.farfaria.data.json.model;

import com.dorlero.farfaria.data.json.Redemption;

public class PromoData {
  private Redemption promo_codes[];

  public Redemption getFirstPromoCode()
  {
    if (promo_codes != null && promo_codes.length > 0)
      return promo_codes[0];

    return null;
  }
}
