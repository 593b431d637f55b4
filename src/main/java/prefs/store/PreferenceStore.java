/*
 * Int and string preference access keyed by name, with a Context supplied on every call.
 */
package prefs.store;

import android.content.Context;

public interface PreferenceStore {
    int getInt(Context context, String key, int defaultValue);

    void putInt(Context context, String key, int value);

    void putString(Context context, String key, String value);

    String getString(Context context, String key, String defaultValue);
}
