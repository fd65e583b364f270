/*
 * Axis-aligned latitude/longitude box defined by its northeast and southwest corners, both
 * required. The Builder collects points and derives the corners as the per-axis maximum and
 * minimum. including goes through a fresh Builder, so it returns a new box and leaves this one
 * unchanged.
 */
package com.obteria.cercalia.maps.model;

import com.obteria.cercalia.maps.Utils;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {

    private final LatLng northeast;
    private final LatLng southwest;

    public LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = Utils.checkNonNull(northeast);
        this.southwest = Utils.checkNonNull(southwest);
    }

    public LatLng getNortheast() {
        return this.northeast;
    }

    public LatLng getSouthwest() {
        return this.southwest;
    }

    public boolean contains(LatLng point) {
        Utils.checkNonNull(point);
        // Inclusive on every edge, so a point exactly on a corner counts as inside.
        return this.northeast.latitude >= point.latitude && this.northeast.longitude >= point.longitude && this.southwest.latitude <= point.latitude && this.southwest.longitude <= point.longitude;
    }

    public LatLng getCenter() {
        // Midpoint of each axis: corners (41, 2) and (40, -3) give a centre of (40.5, -0.5).
        return new LatLng((this.southwest.latitude + this.northeast.latitude) / 2.0D, (this.southwest.longitude + this.northeast.longitude) / 2.0D);
    }

    public LatLngBounds including(LatLng point) {
        Utils.checkNonNull(point);
        return builder().include(this).include(point).build();
    }

    public static final Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private List<LatLng> points = new ArrayList();

        public Builder() {
        }

        /**
         * The four boxed Doubles stay null until the first point sets all of them; later points
         * can only widen the box. E.g. points (40, -3) and (41, 2) give northeast (41, 2) and
         * southwest (40, -3).
         */
        public LatLngBounds build() {
            Double northeastLat = null;
            Double southwestLat = null;
            Double northeastLng = null;
            Double southwestLng = null;

            for (LatLng point : this.points) {
                if (northeastLat == null || northeastLat < point.latitude) {
                    northeastLat = point.latitude;
                }

                if (northeastLng == null || northeastLng < point.longitude) {
                    northeastLng = point.longitude;
                }

                if (southwestLat == null || southwestLat > point.latitude) {
                    southwestLat = point.latitude;
                }

                if (southwestLng == null || southwestLng > point.longitude) {
                    southwestLng = point.longitude;
                }
            }

            // With no points included, every corner falls back to 0.0, giving a zero-size box at
            // (0, 0).
            if (northeastLat == null) {
                northeastLat = 0.0D;
            }

            if (southwestLat == null) {
                southwestLat = 0.0D;
            }

            if (northeastLng == null) {
                northeastLng = 0.0D;
            }

            if (southwestLng == null) {
                southwestLng = 0.0D;
            }

            return new LatLngBounds(new LatLng(northeastLat, northeastLng), new LatLng(southwestLat, southwestLng));
        }

        /**
         * Adds only the two corners, which is enough because build recomputes the box they span.
         */
        public Builder include(LatLngBounds bounds) {
            this.include(bounds.northeast);
            this.include(bounds.southwest);
            return this;
        }

        /**
         * Points are kept as given, not merged. A null point throws NullPointerException in build
         * when its latitude is read.
         */
        public Builder include(LatLng point) {
            this.points.add(point);
            return this;
        }

    }

}
