/*
 * Declares string key-value storage (store, lookup with a default, remove, bulk setValues) plus
 * app version, fresh UUID and language getters.
 */
package app.client;

import java.util.Map;

public interface Preferences {

    public void remove(String key);

    public void setValues(Map<String, String> data);

    public String lookup(String key, String defaultValue);

    public void store(String key, String value);

    /**
     * All three values come back as strings.
     */
    public String getAppVersion();
    public String newUuid();
    public String getLanguage();
}
