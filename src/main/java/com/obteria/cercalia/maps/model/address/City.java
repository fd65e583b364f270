/*
 * Code-name pair for a city; Address prefixes the postal code to its name.
 */
package com.obteria.cercalia.maps.model.address;

import com.obteria.cercalia.maps.model.objects.CodeName;

public class City extends CodeName<String, String> {

    public City(String code, String name) {
        super(code, name);
    }

}
