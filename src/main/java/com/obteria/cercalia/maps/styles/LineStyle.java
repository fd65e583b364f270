package com.obteria.cercalia.maps.styles;

import java.util.Map;

/**
 * Line features on the overlay_lines layer. Width defaults to "5px" from MultiPointStyle.
 */
public final class LineStyle extends MultiPointStyle<LineStyle> {
    /**
     * Outline measured in pixels
     */
    private String outline;

    public LineStyle() {
        super();
        defaultInit();
    }

    /**
     * Skips defaultInit, because the map replaces every field in toJson and toMap.
     */
    public LineStyle(Map<String, String> mapStyle) {
        super(mapStyle);
    }

    private void defaultInit() {
        style = Style.overlay_lines;
    }

    /**
     * Defines the line outline
     * @param pixels String measured by pixels (e.g. "2px")
     */
    public LineStyle setOutline(String pixels) {
        this.outline = pixels;
        return this;
    }

    public String getOutline() {
        return outline;
    }
}
