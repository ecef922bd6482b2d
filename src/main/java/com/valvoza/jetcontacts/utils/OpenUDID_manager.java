/*
 * Keeps one random UUID per install in private preferences and caches it in a static field. sync
 * has to run before getOpenUDID returns anything; until then it returns null and isInitialized is
 * false. All three methods lock on the class.
 */
package com.valvoza.jetcontacts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id made once and kept in the app's preferences, so it stays the same across starts.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID = null;

    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before sync returns and later
            // starts read the same value.
            prefs.edit().putString(PREF_KEY, stored).commit();
        }
        openUDID = stored;
    }

    public static synchronized boolean isInitialized() {
        return openUDID != null;
    }

    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
