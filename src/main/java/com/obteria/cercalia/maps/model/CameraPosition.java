/*
 * Immutable map camera state: a required centre position plus zoom, rotation and tilt floats,
 * which are stored exactly as passed with no range checks.
 */
package com.obteria.cercalia.maps.model;

import com.obteria.cercalia.maps.Utils;

public final class CameraPosition {

    private final LatLng position;

    private final float zoom;

    private final float rotation;

    private final float tilt;

    public CameraPosition(LatLng position, float zoom, float rotation, float tilt) {
        // The value returned by Utils.checkNonNull is what gets stored.
        this.position = Utils.checkNonNull(position);
        this.zoom = zoom;
        this.rotation = rotation;
        this.tilt = tilt;
    }

    public LatLng getPosition() {
        return this.position;
    }

    public float getZoom() {
        return this.zoom;
    }

    public float getRotation() {
        return this.rotation;
    }

    public float getTilt() {
        return this.tilt;
    }
}
