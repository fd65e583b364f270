/*
 * Code-name pair for a region, listed by Address before the country.
 */
package com.obteria.cercalia.maps.model.address;

import com.obteria.cercalia.maps.model.objects.CodeName;

public class Region extends CodeName<String, String> {

    public Region(String code, String name) {
        super(code, name);
    }

}
