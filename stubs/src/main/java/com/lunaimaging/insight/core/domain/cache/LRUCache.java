// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.insight.core.domain.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** A thread-safe map that holds at most maxSize entries and drops the least recently used first. */
public class LRUCache<K, V> {

    private static final int DEFAULT_MAX_SIZE = 1000;

    private final Map<K, V> entries;

    public LRUCache() {
        this(DEFAULT_MAX_SIZE);
    }

    public LRUCache(final int maxSize) {
        entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized V put(K key, V value) {
        return entries.put(key, value);
    }

    public synchronized V remove(K key) {
        return entries.remove(key);
    }
}
