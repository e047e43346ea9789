// Stand-in for Google Cloud Messaging (GoogleCloudMessaging under its obfuscated name): the instance, the type
// of a received message and a registration token. The token identifies this install: it is made once and kept.
package c.c.a.b.c;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {
	private static a_2 instance;

	private final Context context;

	private a_2(Context context) {
		this.context = context;
	}

	/** The instance. */
	public static synchronized a_2 a(Context context) {
		if (instance == null) {
			instance = new a_2(context.getApplicationContext());
		}
		return instance;
	}

	/** The message type of a received intent; "gcm" for a plain message. */
	public String a(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}

	/** The registration token of this install. */
	public synchronized String register() {
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).apply();
		}
		return token;
	}
}
