// Stand-in for the crash-reporting framework's start call (Fabric.with); it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	public static void with(Context context, Object kit) {
		Log.i("CrashReporter", "Started " + kit.getClass().getName());
	}
}
