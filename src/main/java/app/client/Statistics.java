/*
 * Mutable holder of counters and start and end times, plus named integer entries kept in a map;
 * getEntry returns null for a name never stored.
 */
package app.client;

import java.util.HashMap;

public class Statistics {
    public class Entry {
        public final String key;
        public int value;
        public Entry(String key) {
            this.key = key;
        }
    }
    public long startTime;
    public long endTime;
    public int onlineCount;
    public int successCount;
    public int favoritesOnline;

    public HashMap<String,Entry> entries = new HashMap<String, Entry>();

    public Entry getEntry(String key) {
        return entries.get(key);
    }

    /**
     * Creates the Entry on first use, then overwrites its value, so a repeated key keeps one
     * Entry.
     */
    public void putEntryValue(String key, int value) {
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry(key);
            entries.put(key, e);
        }
        e.value = value;
    }
}
