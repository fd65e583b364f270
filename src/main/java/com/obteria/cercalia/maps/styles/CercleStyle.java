/*
 * Styles circle features as overlay polygons with a width string that defaults to "0px". Setters
 * return this for chaining, and the map-based constructor leaves width unset.
 */
package com.obteria.cercalia.maps.styles;

import com.obteria.cercalia.maps.Utils;

import java.util.Map;

public class CercleStyle extends FeatureStyle<CercleStyle> {
    protected String width;

    public CercleStyle() {
        super();
        style = Style.overlay_polygons;
        width = "0px";
    }

    protected CercleStyle(Map<String, String> mapStyle) {
        super(mapStyle);
    }

    public CercleStyle setWidth(String width) {
        this.width = Utils.checkNonNull(width);
        return this;
    }

    public String getWidth() {
        return width;
    }
}
