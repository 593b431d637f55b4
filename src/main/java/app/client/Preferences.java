package app.client;

import java.util.Map;

public interface Preferences {

    public void setName(String name);

    public void setValues(Map<String, String> data);

    public String lookup(String key, String defaultValue);

    public void store(String key, String value);

    /**
     * All three values come back as strings. The port is not parsed here.
     */
    public String getHost();
    public String getPort();
    public String getProxy();
}
