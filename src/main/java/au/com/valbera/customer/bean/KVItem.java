/*
 * Both parts are fixed by the constructor; nulls are stored as given and nothing checks them.
 */
package au.com.valbera.customer.bean;

/**
 * Immutable key and value pair.
 */
public class KVItem<K, V> {
    private K key;
    private V value;

    public KVItem(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
