/*
 * Keeps the list of stories opened in the reader as one serialized string in the session
 * preferences, with ReadingHistory converting between the string and StoryInfo items.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlero.farfaria.data.internal.ReadingHistory;
import com.dorlero.farfaria.data.internal.StoryInfo;

import java.util.List;

public class ReadingHistoryStore {
    private final SharedPreferences preferences;

    public ReadingHistoryStore(Context ctx) {
        preferences = SessionManager.openSessionPrefs(ctx);
    }

    private ReadingHistory loadEntries() {
        // A missing key yields the default "[]".
        return new ReadingHistory(preferences.getString("Ll", "[]"));
    }

    public List<StoryInfo> getEntries() {
        return loadEntries().getItems();
    }

    /**
     * Each call reloads, appends and writes back the whole history; apply saves asynchronously.
     */
    public void addEntry(StoryInfo info) {
        ReadingHistory history = loadEntries();
        history.add(info);
        saveEntries(history);
    }

    private void saveEntries(ReadingHistory history) {
        preferences.edit().putString("Ll", history.toString()).apply();
    }
}
