// Stand-in for the crash-reporting framework's start call (Fabric.with); it only logs.
package d.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
	public static void a(Context context, Object kit) {
		Log.i("CrashReporter", "Started " + kit.getClass().getName());
	}
}
