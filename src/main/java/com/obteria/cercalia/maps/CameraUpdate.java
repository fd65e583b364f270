package com.obteria.cercalia.maps;

import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.LatLngBounds;

/**
 * Bundle of optional camera changes. A null field means this update does not carry that value.
 * Constructors and setters are protected, so callers build it through CameraUpdateFactory.
 */
public final class CameraUpdate {
    private LatLng position = null;
    private LatLngBounds bounds = null;
    /**
     * Only meaningful together with bounds. setBounds always writes both, and it stays 0 when no
     * bounds are set.
     */
    private int boundsPadding = 0;
    private Float zoom = null;
    private Float rotation = null;
    private Float tilt = null;
    /**
     * Relative zoom step, kept apart from the absolute zoom. zoomIn and zoomOut set it to +1 or -1
     * and leave zoom null.
     */
    private Float zoomDelta = null;

    /**
     * {@link CameraUpdate} are protected constructor because you must create {@link CameraUpdate} use {@link CameraUpdateFactory}.
     */
    protected CameraUpdate() {
    }

    /**
     * {@link CameraUpdate} are protected constructor because you must create {@link CameraUpdate} use {@link CameraUpdateFactory}.
     */
    protected CameraUpdate(LatLng position,Float zoom, Float rotation, Float tilt) {
        // Any argument may be null. newCameraPosition passes on whatever the CameraPosition holds.
        this.position = position;
        this.zoom = zoom;
        this.rotation = rotation;
        this.tilt = tilt;
    }

    /**
     * @return for this CameraUpdate position or null if not has.
     */
    protected LatLng getPosition() {
        return position;
    }

    /**
     * @return for this CameraUpdate bounds or null if not has.
     */
    protected LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * @return for this CameraUpdate bounds padding or 0 if not has.
     */
    public int getBoundsPadding() {
        return boundsPadding;
    }

    /**
     * @return for this CameraUpdate zoom or null if not has.
     */
    protected Float getZoom() {
        return zoom;
    }

    /**
     * @return for this CameraUpdate rotation or null if not has.
     */
    protected Float getRotation() {
        return rotation;
    }

    /**
     * @return for this CameraUpdate tilt or null if not has.
     */
    protected Float getTilt() {
        return tilt;
    }


    /**
     * Sets {@link LatLng} position for this CameraUpdate.
     */
    protected void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Sets {@link LatLngBounds} bounds for this CameraUpdate.
     */
    protected void setBounds(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.boundsPadding = padding;
    }

    /**
     * Sets rotation for this CameraUpdate.
     */
    protected void setRotation(Float rotation) {
        this.rotation = rotation;
    }

    /**
     * Sets tilt for this CameraUpdate.
     */
    protected void setTilt(Float tilt) {
        this.tilt = tilt;
    }

    /**
     * Sets zoom for this CameraUpdate.
     */
    protected void setZoom(Float zoom) {
        this.zoom = zoom;
    }

    /**
     * Sets zoomDelta for this CameraUpdate.
     */
    protected void setZoomDelta(Float zoomDelta) {
        this.zoomDelta = zoomDelta;
    }

    /**
     * @return for this CameraUpdate zoom delta or null if not has.
     */
    protected Float getZoomDelta() {
        return zoomDelta;
    }
}
