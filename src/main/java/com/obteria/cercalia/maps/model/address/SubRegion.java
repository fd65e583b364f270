/*
 * Code-name pair for a subregion, listed by Address between municipality and region.
 */
package com.obteria.cercalia.maps.model.address;

import com.obteria.cercalia.maps.model.objects.CodeName;

public class SubRegion extends CodeName<String, String> {

    public SubRegion(String code, String name) {
        super(code, name);
    }

}
