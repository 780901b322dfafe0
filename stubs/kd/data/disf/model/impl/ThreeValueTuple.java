// Stand-in for the sibling framework's three-value tuple (outside code): a key, an element and a value, in that order.
package kd.data.disf.model.impl;

public class ThreeValueTuple<K, E, V> {
    private final K key;
    private final E element;
    private final V value;

    public ThreeValueTuple(K key, E element, V value) {
        this.key = key;
        this.element = element;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public E getElement() {
        return element;
    }
}
