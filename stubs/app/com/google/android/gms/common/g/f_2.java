// Stand-in for the Play-services preconditions helper (null check).
package com.google.android.gms.common.g;

public class f_2 {
	public static <T> T a(T reference) {
		if (reference == null) {
			throw new NullPointerException("null reference");
		}
		return reference;
	}
}
