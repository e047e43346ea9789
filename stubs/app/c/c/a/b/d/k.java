// Stand-in for the Play-services device-properties helper (tablet check).
package c.c.a.b.d;

import android.content.res.Configuration;
import android.content.res.Resources;

public class k {
	public static boolean a(Resources resources) {
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
