/*
 * HashMap that also keeps its values in a list. Plain put appends to the end, while the
 * three-argument put with true moves the value to the front. put, remove and clear keep the list
 * in step with the map, and both getOrderedValues methods return new lists, so callers cannot
 * change the stored order.
 */
package com.obtenor.paint.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyHashMap<K, V> extends HashMap<K, V> {

    private List<V> mOrderedValues = new LinkedList<>();

    public MyHashMap() {
    }

    @Override
    public void clear() {
        mOrderedValues.clear();
        super.clear();
    }

    public List<V> getOrderedValues() {
        return new ArrayList<>(mOrderedValues);
    }

    @Override
    public V put(K key, V value) {
        return put(key, value, false);
    }

    public V put(K key, V value, boolean isUserInfo) {
        // Drops the key's previous value and the first element equal to the new value, so putting
        // again moves a value instead of duplicating it.
        mOrderedValues.remove(this.get(key));
        mOrderedValues.remove(value);
        if (isUserInfo) {
            mOrderedValues.add(0, value);
        } else {
            mOrderedValues.add(value);
        }

        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        V v = super.remove(key);
        mOrderedValues.remove(v);
        return v;
    }

    public List<V> getOrderedValues(V removeValue) {
        List<V> ret = new LinkedList<>(mOrderedValues);
        ret.remove(removeValue);
        return ret;
    }
}
