// Stand-in for the sibling framework's three-value tuple (outside code): a key, a value and an element, in that order.
package kd.data.disf.model.impl;

public class ThreeValueTuple<K, V, E> {
    private final K key;
    private final V value;
    private final E element;

    public ThreeValueTuple(K key, V value, E element) {
        this.key = key;
        this.value = value;
        this.element = element;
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
