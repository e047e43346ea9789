// Stand-in for the Play-services device-properties helper (tablet check).
package com.google.android.gms.common.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DeviceProperties {
	public static boolean isTablet(Resources resources) {
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
