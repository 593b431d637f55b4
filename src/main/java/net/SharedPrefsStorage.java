/*
 * Implements Preferences on top of the app's default SharedPreferences and stores every value as a
 * string. It also reports the app's version name, a random UUID and the default locale's language.
 * Each call fetches the default preferences from the context again. Writes go through an editor
 * and apply(), which updates memory at once and disk in the background, so no success result is
 * returned.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import app.client.Preferences;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SharedPrefsStorage implements Preferences {

    private final String packageName;
    private final Context context;

    public SharedPrefsStorage(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;
    }

    @Override
    public void remove(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.apply();
    }

    @Override
    public void setValues(Map<String, String> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // All entries share one editor and one apply(), so the batch lands together. A null value
        // removes its key, as putString with null does.
        for (Map.Entry<String, String> entry : values.entrySet())
            editor.putString(entry.getKey(), entry.getValue());
        editor.apply();
    }

    @Override
    public String lookup(String key, String def) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // def is returned only when the key is absent; a key stored with a non-string type throws
        // ClassCastException.
        return prefs.getString(key, def);
    }

    @Override
    public void store(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public String getAppVersion() {
        try {
            // If packageName is not installed, the catch below returns "unknown".
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    @Override
    public String newUuid() {
        // Gives a random version-4 UUID as 36 characters in canonical form.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    @Override
    public String getLanguage() {
        try {
            Locale locale = Locale.getDefault();
            return locale.getLanguage();
        } catch (Exception e) {
            return "unknown";
        }
    }

}
