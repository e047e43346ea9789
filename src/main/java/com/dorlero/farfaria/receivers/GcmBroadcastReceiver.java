/*
 * Decides whether push notifications may be shown, and turns incoming GCM messages into a single
 * app notification. onReceive keeps only regular messages that carry a "message" extra and passes
 * them to showNotification. showNotification first checks isNotificationsEnabled against the
 * session preferences. It then builds a notification that opens HomeActivity, with the message's
 * URL as the intent data when one is given.
 */
package com.dorlero.farfaria.receivers;

import android.support.v4.content.WakefulBroadcastReceiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.SessionManager;

/**
 * Receives GCM push messages and shows them as notifications.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  /**
   * The int "Oq" overrides the boolean "bM". A positive value forces notifications on and a
   * negative one forces them off. 0, which is also the value when the key is absent, falls back to
   * "bM", which defaults to true.
   */
  public static Boolean isNotificationsEnabled(Context context) {
    SharedPreferences prefs = SessionManager.openSessionPrefs(context);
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
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
      // Only regular messages are handled; other message types are ignored.
      if ("gcm".equals(messageType)) {
        Log.i("MSG", "Received: " + extras.toString());

        String message = extras.getString("message");
        String url = extras.getString("url");

        // A push without a "message" extra produces no notification, even if it carries a URL.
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
    // A blank or whitespace-only URL is treated like a missing one, so the plain HomeActivity
    // intent is kept.
    if (url != null && url.trim().length() > 0) {
      // Naming HomeActivity as the component makes this view intent go to that activity rather
      // than to whichever app handles the URL.
      notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, HomeActivity.class);
    }
    notificationIntent.putExtra("is_notification", true);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setAutoCancel(true);
    builder.setContentTitle("FarFaria");
    builder.setSmallIcon(R.drawable.notification_icon);

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(message);
    builder.setStyle(bigTextStyle);
    builder.setContentText(message);
    builder.setContentIntent(contentIntent);

    // Every notification uses the same id, so a newer message replaces the one already shown
    // instead of stacking.
    notificationManager.notify(
        26153,
        builder.build());
  }
}
