// Stand-in for the crash reporter (the Crashlytics kit under its obfuscated name); it logs to android.util.Log.
package c.b.a;

import android.util.Log;

public class a_2 {
	private static final String TAG = "CrashReporter";

	/** Breadcrumb log line. */
	public static void a(String message) {
		Log.i(TAG, message);
	}

	/** Reports a caught exception. */
	public static void a(Throwable throwable) {
		Log.w(TAG, "Caught exception", throwable);
	}

	/** Sets a custom key. */
	public static void a(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	/** User e-mail. */
	public static void b(String email) {
		Log.i(TAG, "User e-mail: " + email);
	}

	/** Installation identifier. */
	public static void c(String identifier) {
		Log.i(TAG, "Installation: " + identifier);
	}

	/** User id. */
	public static void d(String userId) {
		Log.i(TAG, "User id: " + userId);
	}
}
