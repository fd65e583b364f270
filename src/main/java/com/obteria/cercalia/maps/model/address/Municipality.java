/*
 * Code-name pair for a municipality, listed by Address right after the city.
 */
package com.obteria.cercalia.maps.model.address;

import com.obteria.cercalia.maps.model.objects.CodeName;

public class Municipality extends CodeName<String, String> {

    public Municipality(String code, String name) {
        super(code, name);
    }

}
