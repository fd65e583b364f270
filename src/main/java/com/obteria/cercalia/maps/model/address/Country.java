/*
 * Code-name pair for a country, the last level that Address lists.
 */
package com.obteria.cercalia.maps.model.address;

import com.obteria.cercalia.maps.model.objects.CodeName;

public class Country extends CodeName<String, String> {

    public Country(String code, String name) {
        super(code, name);
    }

}
