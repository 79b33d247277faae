/*
 * Keeps place visits as one JSON list in the default shared preferences under a single key,
 * decoding it with Gson on every read and re-encoding the whole list on every write.
 */
package com.valmerel.icdm2019d.Beacon;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GimbalDAO {
    private static final String EVENTS = "GimbalEvents";

    // newest first
    public static List<GimbalEvent> getEvents(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(EVENTS, null);
        List<GimbalEvent> events = json == null ? null : new Gson().<List<GimbalEvent>>fromJson(json, new TypeToken<List<GimbalEvent>>() {}.getType());
        // A missing key, or stored JSON "null", gives a new empty list, so callers can always add
        // to the result.
        return events == null ? new ArrayList<>() : events;
    }

    public static void setEvent(Context context, GimbalEvent event) {
        List<GimbalEvent> events = getEvents(context);
        events.add(0, event);
        // apply() updates the in-memory preferences at once, so a following getEvents already sees
        // the new event even before the disk write ends.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EVENTS, new Gson().toJson(events)).apply();
    }
}
