/*
 * Keeps at most maxEntries pairs in an access-ordered LinkedHashMap. Once a put exceeds the limit,
 * it drops the least recently used pair and reports each drop to an optional listener.
 */
package de.belrivex.zombiewars.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> {

    private Map<K, V> cache;
    private CacheEntryRemovedListener<K, V> entryRemovedListener;

    public LRUCache(final int maxEntries) {
        // The true flag orders entries by access, so get also marks an entry as recently used.
        cache = new LinkedHashMap<K, V>(maxEntries + 1, .75F, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // put calls this after inserting: with maxEntries 2, a third distinct key makes
                // size 3, so the eldest is reported and removed.
                if (size() > maxEntries) {
                    if (entryRemovedListener != null) {
                        // Let the CacheEntryRemovedListener know that we evicted an element
                        entryRemovedListener.notifyEntryRemoved(eldest.getKey(), eldest.getValue());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    public void add(K key, V value) {
        cache.put(key, value);
    }

    public V get(K key) {
        return cache.get(key);
    }
    
    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<V> retrieveAll() {
    	return cache.values();
    }

    public void setEntryRemovedListener(CacheEntryRemovedListener<K, V> entryRemovedListener) {
        this.entryRemovedListener = entryRemovedListener;
    }

    public interface CacheEntryRemovedListener<K, V> {
        public void notifyEntryRemoved(K key, V value);
    }

}
