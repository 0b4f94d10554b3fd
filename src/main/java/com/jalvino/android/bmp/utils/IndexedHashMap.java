/*
 * A HashMap that also keeps its keys in a list in first-insertion order, so values can be read by
 * position as well as by key.
 */
package com.jalvino.android.bmp.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class IndexedHashMap<K, V> extends HashMap<K, V> {
    private ArrayList<K> array = new ArrayList<K>();

    public IndexedHashMap() {
        super();
    }

    public V get(int position) {
        return get(array.get(position));
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        // Putting a key that is already present keeps its old position; a new key goes to the end
        // of the list.
        int index = indexOf(key);
        if (index > -1) {
            array.remove(index);
            array.add(index, key);
        } else {
            array.add(key);
        }
        return result;
    }

    @Override
    public V remove(Object key) {
        // The key leaves the position list too, so later positions move up by one.
        array.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        array.clear();
        super.clear();
    }

    public int indexOf(K key) {
        return array.indexOf(key);
    }
}
