// Stand-in for the crash reporter's log wrapper; it logs to android.util.Log.
package crash.report.log;

import android.util.Log;

public class Logger {
	private static final String TAG = "CrashReporter";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void putString(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void putBoolean(String key, boolean value) {
		Log.i(TAG, key + " = " + value);
	}
}
