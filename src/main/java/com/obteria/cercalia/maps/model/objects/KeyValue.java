package com.obteria.cercalia.maps.model.objects;

import java.io.Serializable;

/**
 * A JSON object with "id" and "value" fields, filled by Gson.
 */
public class KeyValue<K, V> implements Serializable {

    private K id;

    private V value;

    public K getId() {
        return id;
    }

    public V getValue() {
        return value;
    }

}
