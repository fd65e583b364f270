/*
 * Holds serializable font settings for label text, set through setters that return this so calls
 * can be chained. Stroke nests an outline color and width. Style and transform start null, and the
 * other fields have defaults.
 */
package com.obteria.cercalia.maps.styles;

import java.io.Serializable;

public class FontStyle implements Serializable {
    private String family = "Arial";
    private String size = "14px";
    private Style style;
    private Weight weight = Weight.normal;
    private String fill = "black";
    private Transform transform;
    /**
     * The default outline is black with width 0, which the int constructor turns into "0px".
     */
    private Stroke stroke = new Stroke("black", 0);

    public String getFamily() {
        return family;
    }

    public FontStyle setFamily(@SuppressWarnings("SameParameterValue") String family) {
        this.family = family;
        return this;
    }

    public String getSize() {
        return size;
    }

    public FontStyle setSize(@SuppressWarnings("SameParameterValue") String size) {
        this.size = size;
        return this;
    }

    public Style getStyle() {
        return style;
    }

    public FontStyle setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Weight getWeight() {
        return weight;
    }

    public FontStyle setWeight(Weight weight) {
        this.weight = weight;
        return this;
    }

    public String getFill() {
        return fill;
    }

    public FontStyle setFill(String color) {
        this.fill = color;
        return this;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public FontStyle setStroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public Transform getTransform() {
        return transform;
    }

    public FontStyle setTransform(Transform transform) {
        this.transform = transform;
        return this;
    }

    /**
     * Only italic is listed, and style starts null when it is never set.
     */
    public enum Style {
        italic
    }

    /**
     * Weights run from thinnest to heaviest, and normal is the default.
     */
    public enum Weight {
        lighter, normal, bold, bolder
    }

    public enum Transform {
        capitalize, uppercase, lowercase
    }

    public static class Stroke implements Serializable {
        private String color = "black";
        private String width = "0px";

        public Stroke(String color, String width) {
            this.color = color;
            this.width = width;
        }

        /**
         * Appends "px" to the int, so new Stroke("red", 2) stores the width "2px".
         */
        public Stroke(String color, int width) {
            this(color, width + "px");
        }

        public String getColor() {
            return color;
        }

        /**
         * Unlike the FontStyle setters, the Stroke setters return void and cannot be chained.
         */
        public void setColor(String color) {
            this.color = color;
        }

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }
    }
}
