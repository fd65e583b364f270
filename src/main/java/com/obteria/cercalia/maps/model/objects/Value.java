package com.obteria.cercalia.maps.model.objects;

import java.io.Serializable;

/**
 * A JSON object with a single "value" field, filled by Gson.
 */
public class Value<T> implements Serializable {

    private T value;

    public T getValue() {
        return value;
    }

}
