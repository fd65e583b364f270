package com.obteria.cercalia.maps.model.objects;

import java.io.Serializable;

/**
 * A code with its display name, as used for the levels of an address (city, region, road...).
 */
public class CodeName<C, N> implements Serializable {

    private final C code;

    private final N name;

    public CodeName(C code, N name) {
        this.code = code;
        this.name = name;
    }

    public C getCode() {
        return code;
    }

    public N getName() {
        return name;
    }

}
