/*
 * Reads the lands JSON raw resource with Gson on first use and keeps both the parsed array and a
 * map keyed by name. getLands and getLand each start the load if their own field is still null.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Land;
import com.dorlero.farfaria.support.ResourceReader;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class LandRepository {
    private Gson gson;
    private Land[] lands;
    private Map<String,Land> landsByName;
    private Context context;

    public LandRepository(Context context) {
        this.context = context;
        gson = new Gson();
    }

    private void loadLands() {
        String source = ResourceReader.readRawResource(R.raw.lands, context);
        lands = gson.fromJson(source, Land[].class);
        landsByName = new HashMap<>();

        // Lands that share a name leave only the last one in the map, while the array keeps all of
        // them.
        for (Land la : lands) {
            landsByName.put(la.getName(), la);
        }
    }

    public Land[] getLands() {
        if (lands == null)
            loadLands();

        return lands;
    }

    public Land getLand(String name) {
        if (landsByName == null)
            loadLands();

        return landsByName.get(name);
    }
}
