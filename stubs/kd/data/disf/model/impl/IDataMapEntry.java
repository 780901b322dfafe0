// Stand-in for the sibling framework's key-value pair (outside code, not to be had here).
package kd.data.disf.model.impl;

import java.util.Map;

public class IDataMapEntry<K, V> implements Map.Entry<K, V> {

    private final K key;
    private V value;

    public IDataMapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }
}
