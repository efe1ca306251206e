/*
 * Hands objects between callers through one static map: put stores an object and returns a key
 * made from System.nanoTime, and take returns the object for that key and removes it.
 */
package com.zenrivio.storage;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataHolder<T> {
    private static final DataMap<String,Object> store = new DataMap<>();

    public static Object take(String key) {
        // Returns null for an unknown or evicted key.
        Object result = store.get(key);
        store.remove(key);
        return result;
    }

    public static String put(Object data) {
        String key = String.valueOf(System.nanoTime());
        store.put(key,data);
        return key;
    }

    // Keeps at most 100 entries, dropping the oldest one first
    static class DataMap<K,V> extends LinkedHashMap<K, V>{

        private static final long serialVersionUID = -4634657605601105858L;

        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > 100;
        }
    }
}
