/*
 * Adds a HashMap index from key to node on top of LinkedIterableMap, so lookups and contains skip
 * the list walk while iteration keeps insertion order. put never replaces a value; an existing key
 * keeps its value and returns it. remove first unlinks through the parent, which still needs
 * findNode, and only then drops the index entry.
 */
package collect.iterable;

import java.util.HashMap;
import java.util.Map;

public class IterableHashMap<K, V> extends LinkedIterableMap<K, V> {
    private final HashMap<K, LinkedIterableMap.Node<K, V>> nodeMap = new HashMap<>();

    public boolean contains(K key) {
        return this.nodeMap.containsKey(key);
    }

    @Override
    protected LinkedIterableMap.Node<K, V> findNode(K key) {
        return this.nodeMap.get(key);
    }

    @Override
    public V put(K key, V value) {
        LinkedIterableMap.Node<K, V> existingNode = findNode(key);
        if (existingNode != null) {
            return existingNode.value;
        }
        this.nodeMap.put(key, addNode(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        V removed = super.remove(key);
        this.nodeMap.remove(key);
        return removed;
    }

    public Map.Entry<K, V> getEntry(K key) {
        if (contains(key)) {
            return this.nodeMap.get(key);
        }
        return null;
    }
}
