/*
 * Styles a single point with sprite, placement and priority options on top of the size, offset and
 * label from SinglePointStyle. The no-arg constructor sets points style, a 50x50 size, order 997
 * and collisions off. The map constructor skips these, so the fields keep the 35x35 size and their
 * other initial values while Styling serializes the map directly. Setters return this for
 * chaining.
 */
package com.obteria.cercalia.maps.styles;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * <strong>Point Style</strong><br/><br/>
 * Define the style of a {@link com.obteria.cercalia.maps.features.Point} to be drawn.<br/><br/>
 * @see CercleStyle
 * @see MarkerStyle
 * @see Styling
 */
public final class PointStyle extends SinglePointStyle<PointStyle> {

    /** Outline measured in pixels */
    private String outline;
    private String sprite;
    private String placement;
    /**
     * Gson writes these two fields under snake_case names such as placement_min_length_ratio
     * instead of the field names.
     */
    @SerializedName("placement_min_length_ratio")private Double placementMinLengthRatio;
    @SerializedName("placement_spacing") private String placementSpacing;
    private Integer priority;

    public PointStyle() {
        super();
        defaultInit();
    }

    public PointStyle(Map<String, String> mapStyle) {
        super(mapStyle);
    }

    private void defaultInit() {
        style = Style.points;
        // Overrides the 35x35 default from SinglePointStyle, and toJson writes it as ["50px",
        // "50px"].
        size = new Integer[]{50, 50};
        order = 997;
        collide = false;
    }

    public String getPlacement() {
        return placement;
    }

    public PointStyle setPlacement(String placement) {
        this.placement = placement;
        return this;
    }

    public Double getPlacementMinLengthRatio() {
        return placementMinLengthRatio;
    }

    public PointStyle setPlacementMinLengthRatio(Double placementMinLengthRatio) {
        this.placementMinLengthRatio = placementMinLengthRatio;
        return this;
    }

    public String getPlacementSpacing() {
        return placementSpacing;
    }

    public PointStyle setPlacementSpacing(String placementSpacing) {
        this.placementSpacing = placementSpacing;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    public PointStyle setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    public String getSprite() {
        return sprite;
    }

    public PointStyle setSprite(String sprite) {
        this.sprite = sprite;
        return this;
    }

    /**
     * Defines the point outline
     * @param pixels String measured by pixels (e.g. "2px")
     */
    public PointStyle setOutline(String pixels) {
        this.outline = pixels;
        return this;
    }

    public String getOutline() {
        return outline;
    }

    /**
     * Names the placement modes. The placement field is a plain String, so setPlacement does not
     * require one of these values.
     */
    public enum Placement {
        vertex, spaced, midpoint, centroid
    }
}
