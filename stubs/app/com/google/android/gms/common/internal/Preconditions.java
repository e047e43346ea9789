// Stand-in for the Play-services preconditions helper (null check).
package com.google.android.gms.common.internal;

public class Preconditions {
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException("null reference");
		}
		return reference;
	}
}
