package com.dorlero.farfaria.support;

import android.content.Context;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics.SessionManager;

/**
 * Map theme and the map hint. The hint shows on the map until the user first opens a land.
 */
public class ThemeHelper {
	/** Set in the "session" preferences once a land has been opened from the map. */
	private static final String MAP_HINT_SEEN = "map_hint_seen";

	/** Folder under assets/map/ holding the map tiles. */
	public static String getThemeName() {
		return "default";
	}

	/** True while the map hint is to be shown, i.e. no land has been opened yet. */
	public static boolean shouldShowMapHint(FarFariaApplication application) {
		return !SessionManager.openSessionPrefs(application).getBoolean(MAP_HINT_SEEN, false);
	}

	/** Called when a land is opened: the hint is done with. */
	public static void markMapHintSeen(Context context) {
		SessionManager.openSessionPrefs(context).edit().putBoolean(MAP_HINT_SEEN, true).apply();
	}
}
