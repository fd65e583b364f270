package com.obteria.cercalia.maps.styles;

import com.obteria.cercalia.maps.Utils;

import java.util.Map;

/**
 * <strong>Multiple point style.</strong><br/><br/>
 * Use this to define the style of a {@link com.obteria.cercalia.maps.features.MultiPoint} to be drawn.<br/><br/>
 * @see PointStyle
 * @see Styling
 */
public abstract class MultiPointStyle<S extends MultiPointStyle> extends FeatureStyle<S> {
    /** Width measured by pixels */
    protected String width;

    public MultiPointStyle() {
        super();
        // Default stroke width for lines and polygons. CercleStyle, which extends FeatureStyle
        // directly, uses "0px" instead.
        width = "5px";
    }

    /**
     * @param mapStyle use {@link #getMapStyle()}.
     */
    protected MultiPointStyle(Map<String, String> mapStyle) {
        // Width stays null here. With a map, toJson and toMap ignore this field.
        super(mapStyle);
    }

    /**
     *
     * @param width measured by pixels
     */
    public S setWidth(String width) {
        this.width = Utils.checkNonNull(width);
        return (S) this;
    }

    public String getWidth() {
        return width;
    }
}
