// Stand-in for Google Cloud Messaging (GoogleCloudMessaging): the instance, the type of a received message
// and a registration token. The token identifies this install: it is made once and kept.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** The instance. */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/** The message type of a received intent; "gcm" for a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}

	/** The registration token of this install; the sender ids are not needed here. */
	public synchronized String register(String... senderIds) {
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).apply();
		}
		return token;
	}
}
