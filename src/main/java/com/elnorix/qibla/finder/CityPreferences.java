package com.elnorix.qibla.finder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A class that stores city information in the default shared preferences.
 */

class CityPreferences {

    private final SharedPreferences preferences;

    public CityPreferences(Activity activity) {
        // This is the app-wide default preferences file, so the "city" key shares a namespace with
        // the settings screen.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * save city
     * this method saves city information.
     *
     * @param city city to save.
     */

    void saveCity(String city) {
        // apply() writes asynchronously and returns immediately. No success result is reported.
        preferences.edit().putString("city", city).apply();
    }
}
