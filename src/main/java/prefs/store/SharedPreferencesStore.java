/*
 * Backs PreferenceStore with the app's default SharedPreferences, looked up again from the given
 * context on each call. Getters return the default when the key is missing. Writes use apply,
 * which updates memory at once and writes to disk in the background, so an immediate read sees the
 * new value.
 */
package prefs.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesStore implements PreferenceStore {
    @Override
    public int getInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    @Override
    public void putInt(Context context, String key, int value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(key, value).apply();
    }

    @Override
    public void putString(Context context, String key, String value) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(key, value).apply();
    }

    @Override
    public String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
