/*
 * Holds a static flag a, set at class load from a(), which returns false.
 */
package com.google.android.gms.common.internal;

public class a_2 {
	public static final boolean a = a();

	private static final boolean a() {
		return false;
	}
}
