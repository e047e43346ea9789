package com.dorlero.farfaria.receivers;

import a.b.d.a.d_2;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.u;
import android.util.Log;

import c.c.a.b.c.a_2;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.SessionManager;

/**
 * Receives GCM push messages and shows them as notifications.
 */
public class GcmBroadcastReceiver extends d_2 {

  public static Boolean isNotificationsEnabled(Context context) {
    SharedPreferences prefs = SessionManager.openSessionPrefs(context);
    // A positive override forces notifications on and a negative one forces them off. The default
    // of 0 falls through to the stored setting, which defaults to true.
    int overrideResult = prefs.getInt("Oq", 0);
    if (overrideResult > 0) {
      return true;
    }
    if (overrideResult < 0) {
      return false;
    }

    return prefs.getBoolean("bM", true);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    c.c.a.b.c.a_2 gcm = a_2.a(context);

    String messageType = gcm.a(intent);

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
      // Only regular messages are handled; other message types are ignored.
      if ("gcm".equals(messageType)) {
        Log.i("MSG", "Received: " + extras.toString());

        String message = extras.getString("message");
        String url = extras.getString("url");

        if (message == null) {
          return;
        }

        showNotification(context, message, url);
      }
    }
    setResultCode(Activity.RESULT_OK);
  }

  public static void showNotification(Context context, String message, String url) {
    if(!isNotificationsEnabled(context)) {
      return;
    }

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notificationIntent = new Intent(context, HomeActivity.class);
    // A null, empty or whitespace-only url opens HomeActivity with no data. Any other url becomes
    // a VIEW intent aimed at HomeActivity.
    if (url != null && url.trim().length() > 0) {
      notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, HomeActivity.class);
    }
    notificationIntent.putExtra("is_notification", true);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

    u.c_2 builder = new u.c_2(context);
    builder.a(true);
    builder.b("FarFaria");
    builder.a(R.drawable.notification_icon);

    u.b_2 bigTextStyle = new u.b_2();
    bigTextStyle.a(message);
    builder.a(bigTextStyle);
    builder.a(message);
    builder.a(contentIntent);

    // With a fixed id, each new push replaces the previous notification instead of adding another.
    notificationManager.notify(
        26153,
        builder.a());
  }
}
