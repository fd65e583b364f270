package com.obteria.cercalia.maps.styles;

import java.util.Map;

/**
 * <strong>Polygon Style</strong><br/><br/>
 * Use this to define the style of a polygon {@link com.obteria.cercalia.maps.features.Polygon} to be drawn.<br/><br/>
 * @see Styling
 */
public class PolygonStyle extends MultiPointStyle <PolygonStyle> {
    public PolygonStyle() {
        super();
        defaultInit();
    }

    public PolygonStyle(Map<String, String> mapStyle) {
        super(mapStyle);
    }

    /**
     * Polygons share the overlay_polygons layer with CercleStyle but keep the "5px" width from
     * MultiPointStyle.
     */
    private void defaultInit() {
        style = Style.overlay_polygons;
    }
}
