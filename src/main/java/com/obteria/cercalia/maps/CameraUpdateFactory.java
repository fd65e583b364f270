package com.obteria.cercalia.maps;

import com.obteria.cercalia.maps.model.CameraPosition;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.LatLngBounds;

/**
 * {@link CameraUpdateFactory} creates {@link CameraUpdate} instances.
 */
public final class CameraUpdateFactory {

    /**
     * Private constructor; use the static factory methods.
     */
    private CameraUpdateFactory(){}

    /**
     * Returns a {@link CameraUpdate} that moves the center of the screen to a latitude and longitude specified by a {@link CameraPosition}.
     *
     * @param cameraposition with target, zoom, rotation and tilt for map camera
     * @return {@link CameraUpdate} the specified update
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraposition) {
        // Fails fast on a null position object. Its fields are copied as they are, so a null zoom,
        // rotation or tilt in it stays null here.
        Utils.checkNonNull(cameraposition);
        return new CameraUpdate(cameraposition.getPosition(), cameraposition.getZoom(), cameraposition.getRotation(), cameraposition.getTilt());
    }

    /**
     * Returns a {@link CameraUpdate} that moves the center of the screen to a latitude and longitude specified by a {@link LatLng}.
     *
     * @param latLng location latitude and longitude for map camera position
     * @return {@link CameraUpdate} the specified update
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        Utils.checkNonNull(latLng);
        // Only position is set. Zoom, rotation, tilt and zoomDelta stay null.
        CameraUpdate camera = new CameraUpdate();
        camera.setPosition(latLng);
        return camera;
    }

    /**
     * Returns a {@link CameraUpdate} that transforms the camera such that the specified latitude/longitude is centered on screen at the
     * given zoom level.
     * @param latLng       location latitude and longitude for map camera position
     * @param zoom level for map, 0 is full world map and more that more zoom
     * @return {@link CameraUpdate} the specified update with position & zoom
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        Utils.checkNonNull(latLng);
        CameraUpdate camera = new CameraUpdate();
        camera.setPosition(latLng);
        // The float is boxed to Float, so zoom is never null for this update.
        camera.setZoom(zoom);
        return camera;
    }

    /**
     * Returns a {@link CameraUpdate} that transforms the camera such that the specified bounding box is centered at the specified padding in
     * screen.
     *
     * @param bounds bounding box for map camera position
     * @param padding padding in screen
     * @return {@link CameraUpdate} the specified update with bounds
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds,int padding) {
        Utils.checkNonNull(bounds);
        CameraUpdate camera = new CameraUpdate();
        // Padding is not range-checked. Whatever value is passed is stored as is.
        camera.setBounds(bounds,padding);
        return camera;
    }


    /**
     * Returns a {@link CameraUpdate} that zooms to level specified
     *
     * @param zoom level for map, 0 is full world map and more that more zoom
     * @return {@link CameraUpdate} the specified update with zoom
     */
    public static CameraUpdate zoomTo(float zoom) {
        CameraUpdate camera = new CameraUpdate();
        // No position is needed, and zoom is stored without any range check.
        camera.setZoom(zoom);
        return camera;
    }

    /**
     * Returns a {@link CameraUpdate} that zooms in by one level
     *
     * @return {@link CameraUpdate} the specified update with zoom
     */
    public static CameraUpdate zoomIn() {
        CameraUpdate camera = new CameraUpdate();
        // A delta, not a level. It is meant to be applied to the current zoom, e.g. 12 becomes 13.
        camera.setZoomDelta(1f);
        return camera;
    }

    /**
     * Returns a {@link CameraUpdate} that zooms out by one level
     *
     * @return {@link CameraUpdate} the specified update with zoom
     */
    public static CameraUpdate zoomOut() {
        CameraUpdate camera = new CameraUpdate();
        camera.setZoomDelta(-1f);
        return camera;
    }

    /**
     * Returns a {@link CameraUpdate} that rotates to the rotation specified
     *
     * @param rotation map rotation
     * @return {@link CameraUpdate} the specified update with rotation
     */
    public static CameraUpdate rotation(float rotation) {
        // Absolute rotation, not a delta. The compass button uses rotation(0f) to reset the map's
        // rotation.
        CameraUpdate camera = new CameraUpdate();
        camera.setRotation(rotation);
        return camera;
    }


}
