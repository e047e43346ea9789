/*
 * Holds one image's URLs at six density and screen variants and hands all six to
 * ImageSelectionHelper.chooseBestImage to pick one.
 */
package com.dorlero.farfaria.data.json;

import com.dorlero.farfaria.support.ImageSelectionHelper;

/**
 * Holder for different image resolutions
 *
 */
public class ImageSet {
    String   mdpi_7inch;
    String   mdpi_ipad;
    String   mdpi_iphone;
    String   xhdpi_7inch;
    String   xhdpi_ipad;
    String   xhdpi_iphone;

    public String pickImageUrl() {
        // Arguments are positional: the three mdpi variants, then the three xhdpi variants in the
        // same iphone, 7inch, ipad order.
        return ImageSelectionHelper.chooseBestImage(
                mdpi_iphone, mdpi_7inch, mdpi_ipad, xhdpi_iphone, xhdpi_7inch, xhdpi_ipad);
    }
}
