/*
 * Wraps a LinkedHashMap kept in access order, so get and put move an entry to the end, and
 * entries() iterates from least to most recently used. Kotlin checks reject null keys and values.
 */
package collections;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class LruCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LruCache(int initialCapacity, float loadFactor) {
        // The third argument, true, selects access order instead of insertion order.
        this.map = new LinkedHashMap<>(initialCapacity, loadFactor, true);
    }

    public final V get(K k) {
        Intrinsics.checkNotNullParameter(k, "key");
        // Counts as an access and moves the entry to the end; an absent key gives null.
        return this.map.get(k);
    }

    public final Set<Map.Entry<K, V>> entries() {
        // This is the map's live view, so removals through it change the cache.
        Set<Map.Entry<K, V>> entrySet = this.map.entrySet();
        Intrinsics.checkNotNullExpressionValue(entrySet, "map.entries");
        return entrySet;
    }

    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    public final V put(K k, V v) {
        Intrinsics.checkNotNullParameter(k, "key");
        Intrinsics.checkNotNullParameter(v, "value");
        return this.map.put(k, v);
    }

    public final V remove(K k) {
        Intrinsics.checkNotNullParameter(k, "key");
        return this.map.remove(k);
    }
}
