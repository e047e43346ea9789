package com.dorlero.farfaria.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorlero.farfaria.data.internal.StoryInfo;

/**
 * Opens the full app: a story in it when the app is there to open it, else the app's store page.
 */
public class StoreLauncher {
	public static void openApp(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			activity.startActivity(intent);
		}
	}

	public static void openStoryOrStore(Activity activity, StoryInfo story) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=" + Uri.encode(story.getId())));
		if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			activity.startActivity(intent);
		} else {
			openApp(activity);
		}
	}
}
