/*
 * Insertion-ordered map kept as a doubly linked list of immutable nodes, with no value replacement
 * on put. Base lookups walk the list from the head. Each iterator handed out is registered in a
 * weak map, and remove notifies every live one before unlinking, so their positions can step past
 * the removed node. Iterators the caller drops are collected without being unregistered.
 */
package collect.iterable;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * Number of linked nodes, kept in step by addNode and remove.
     */
    private int count = 0;
    Node<K, V> head;
    /**
     * Weak keys let abandoned iterators be garbage-collected; the Boolean values are never read.
     */
    private final WeakHashMap<NodeRemovalHandler<K, V>, Boolean> iterators = new WeakHashMap<>();
    private Node<K, V> tail;

    /**
     * Called by remove while the node is still linked, so its prev and next are still valid.
     */
    public abstract static class NodeRemovalHandler<K, V> {
        abstract void onNodeRemoved(Node<K, V> node);
    }

    /**
     * setValue throws. hashCode is key hash XOR value hash, and equals and hashCode dereference
     * both, so key and value must not be null.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        Node<K, V> next;
        final K key;
        Node<K, V> prev;
        final V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            if (this.key.equals(node.key) && this.value.equals(node.value)) {
                return true;
            }
            return false;
        }

        public K getKey() {
            return this.key;
        }

        public V getValue() {
            return this.value;
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Walks from the current tail back to the current head; the end point is fixed at this
        // moment.
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public Map.Entry<K, V> eldest() {
        // Oldest entry, or null when empty; newest() gives the tail the same way.
        return this.head;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedIterableMap)) {
            return false;
        }
        LinkedIterableMap linkedIterableMap = (LinkedIterableMap) obj;
        if (size() != linkedIterableMap.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> it = iterator();
        Iterator it2 = linkedIterableMap.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry<K, V> thisEntry = it.next();
            Object otherEntry = it2.next();
            // Fails when exactly one entry is null or when the entries differ, so order matters:
            // the same pairs in another order are unequal.
            if ((thisEntry != null || otherEntry == null) && (thisEntry == null || thisEntry.equals(otherEntry))) {
            } else {
                return false;
            }
        }
        if (it.hasNext() || it2.hasNext()) {
            return false;
        }
        return true;
    }

    protected Node<K, V> findNode(K key) {
        Node<K, V> cur = this.head;
        // Returns the first node from the head whose key equals the argument, or null.
        while (cur != null && !cur.key.equals(key)) {
            cur = cur.next;
        }
        return cur;
    }

    public CursorIterator cursorIterator() {
        // Unlike the other iterators, it reads head and next at each step, so entries appended
        // later are still visited.
        CursorIterator it = new CursorIterator();
        this.iterators.put(it, Boolean.FALSE);
        return it;
    }

    public Map.Entry<K, V> newest() {
        return this.tail;
    }

    public int hashCode() {
        // The sum does not depend on order, so equal maps always share a hash even though equals
        // compares order.
        int sum = 0;
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> entry = it.next();
            sum += entry.hashCode();
        }
        return sum;
    }

    /**
     * Appends at the tail without checking for the key; put and IterableHashMap.put check first.
     */
    Node<K, V> addNode(K key, V value) {
        Node<K, V> res = new Node<>(key, value);
        this.count++;
        if (this.tail == null) {
            this.head = res;
            this.tail = res;
        } else {
            this.tail.next = res;
            res.prev = this.tail;
            this.tail = res;
        }
        return res;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public V put(K key, V value) {
        Node<K, V> entry = findNode(key);
        // An existing key is left alone and its current value returned, so put cannot update a
        // value.
        if (entry != null) {
            return entry.value;
        }
        addNode(key, value);
        return null;
    }

    public V remove(K key) {
        Node<K, V> toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        this.count--;
        if (!this.iterators.isEmpty()) {
            // Iterators are notified before unlinking so they can follow the removed node's links
            // to its neighbours.
            for (NodeRemovalHandler<K, V> nodeUtils : this.iterators.keySet()) {
                nodeUtils.onNodeRemoved(toRemove);
            }
        }
        if (toRemove.prev != null) {
            toRemove.prev.next = toRemove.next;
        } else {
            this.head = toRemove.next;
        }
        if (toRemove.next != null) {
            toRemove.next.prev = toRemove.prev;
        } else {
            this.tail = toRemove.prev;
        }
        // The detached node's links are cleared so it holds nothing from the list.
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    public int size() {
        return this.count;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Moves from head towards tail; stepBack moves the fixed end point back when it is removed.
     */
    static class AscendingIterator<K, V> extends LinkedIterator<K, V> {
        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override // collect.iterable.LinkedIterableMap.LinkedIterator
        Node<K, V> stepForward(Node<K, V> cur) {
            return cur.next;
        }

        @Override // collect.iterable.LinkedIterableMap.LinkedIterator
        Node<K, V> stepBack(Node<K, V> cur) {
            return cur.prev;
        }
    }

    /**
     * Mirror of AscendingIterator: forward follows prev, and back follows next.
     */
    private static class DescendingIterator<K, V> extends LinkedIterator<K, V> {
        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override // collect.iterable.LinkedIterableMap.LinkedIterator
        Node<K, V> stepForward(Node<K, V> cur) {
            return cur.prev;
        }

        @Override // collect.iterable.LinkedIterableMap.LinkedIterator
        Node<K, V> stepBack(Node<K, V> cur) {
            return cur.next;
        }
    }

    /**
     * started true means before the first element, and cursor is the last node returned. If that
     * node is removed, the cursor falls back to its prev so the next call continues after it.
     * Example: over A,B,C with the cursor on B, removing B moves it to A and next() gives C. With
     * no prev, it returns to the started state and restarts at the head.
     */
    public class CursorIterator extends NodeRemovalHandler<K, V> implements Iterator<Map.Entry<K, V>> {
        private Node<K, V> cursor;
        private boolean started = true;

        CursorIterator() {
        }

        @Override // collect.iterable.LinkedIterableMap.NodeRemovalHandler
        void onNodeRemoved(Node<K, V> entry) {
            if (entry == this.cursor) {
                this.cursor = this.cursor.prev;
                this.started = this.cursor == null;
            }
        }

        @Override // java.util.Iterator
        public boolean hasNext() {
            if (this.started) {
                return LinkedIterableMap.this.head != null;
            }
            if (this.cursor == null || this.cursor.next == null) {
                return false;
            }
            return true;
        }

        @Override // java.util.Iterator
        public Map.Entry<K, V> next() {
            if (this.started) {
                this.started = false;
                this.cursor = LinkedIterableMap.this.head;
            } else {
                // Past the end it returns null instead of throwing.
                this.cursor = this.cursor != null ? this.cursor.next : null;
            }
            return this.cursor;
        }
    }

    /**
     * next is the node to return, and end is the last node to visit, fixed at creation. Nodes
     * appended later are not reached, and a null end means the list was empty.
     */
    private abstract static class LinkedIterator<K, V> extends NodeRemovalHandler<K, V> implements Iterator<Map.Entry<K, V>> {
        Node<K, V> end;
        Node<K, V> next;

        abstract Node<K, V> stepBack(Node<K, V> node);

        abstract Node<K, V> stepForward(Node<K, V> node);

        LinkedIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            this.end = expectedEnd;
            this.next = start;
        }

        @Override // java.util.Iterator
        public boolean hasNext() {
            return this.next != null;
        }

        private Node<K, V> advance() {
            // Stops after end, which also covers lists emptied by removal.
            if (this.next == this.end || this.end == null) {
                return null;
            }
            return stepForward(this.next);
        }

        @Override // java.util.Iterator
        public Map.Entry<K, V> next() {
            // Returns null once exhausted instead of throwing NoSuchElementException.
            Node<K, V> result = this.next;
            this.next = advance();
            return result;
        }

        @Override // collect.iterable.LinkedIterableMap.NodeRemovalHandler
        public void onNodeRemoved(Node<K, V> node) {
            // Three cases. Removing the node that is both next and end ends the walk. Removing end
            // moves end one step back. Removing next skips to the node after it. Example:
            // ascending over A,B,C with next B, removing C sets end to B, so B is the last node
            // returned.
            if (this.end == node && node == this.next) {
                this.next = null;
                this.end = null;
            }
            if (this.end == node) {
                this.end = stepBack(this.end);
            }
            if (this.next == node) {
                this.next = advance();
            }
        }
    }
}
