/*
 * Holds one coordinate for a point geometry and copies it onto the map marker that the parent
 * geometry class manages. Each coordinate change is stored first and then pushed to the marker,
 * either at once or eased, but only while a marker exists. When create runs, the parent is built
 * first and the stored coordinate is then applied. Creating or updating with a marker but no
 * coordinate throws FeatureException.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import androidx.annotation.NonNull;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.MapController;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.styles.PointStyle;

import java.util.Date;

/**
 * Class that represents a point on the map, a single 2D point or coordinate.
 *
 */
public final class Point extends Geometry<Point, PointStyle> {

	private LatLng coordinate;

	public Point(@NonNull Context context) {
		// The default id is "Point-" followed by the current time in milliseconds.
		super(Utils.checkNonNull(context), "Point-" + new Date().getTime(), new PointStyle());
	}

	public Point(@NonNull Context context, @NonNull String id) {
		super(Utils.checkNonNull(context), Utils.checkNonNull(id), new PointStyle());
	}

	@Override
	protected void create(@NonNull MapController mapController) {
		super.create(Utils.checkNonNull(mapController));
		// The marker is only available after super.create, so the stored coordinate is pushed
		// here; a null coordinate at this point throws.
		updateLngLat();
	}
	
	private void updateLngLat() {
		if (getMarker() != null) {
			// The map engine's LngLat takes longitude first, the reverse of LatLng's order.
			if (coordinate == null) throw new FeatureException("LngLat is NULL!");
			getMarker().setPoint(new LngLat(coordinate.getLng(), coordinate.getLat()));
		}
	}

	private void updateLngLat(int duration) {
		if (getMarker() != null) {
			if (coordinate == null) throw new FeatureException("LngLat is NULL!");
			// The eased variant receives the LatLng itself and moves the marker with cubic easing
			// over the given duration.
			getMarker().setPointEased(coordinate, duration, com.peldelia.tangram.MapController.EaseType.CUBIC);
		}
	}

	/**
	 * Set the LatLng coordinate for this Point.
	 * 
	 * @param coordinate
	 * */
	public Point setCoordinate(@NonNull LatLng coordinate) {
		this.coordinate = Utils.checkNonNull(coordinate);
		updateLngLat();
		return this;
	}

	/**
	 * Set the LatLng coordinate for this Point.
	 *
	 * @param coordinate
	 * */
	public Point setCoordinate(@NonNull LatLng coordinate, int duration) {
		this.coordinate = Utils.checkNonNull(coordinate);
		updateLngLat(duration);
		return this;
	}
	
	/**
	 * Get the LatLng coordinate for this Point.
	 * 
	 * */
	public LatLng getCoordinate() {
		return coordinate;
	}
	
	@Override
	public String toString() {
		return "[Point] " + "coordinate: " + coordinate + " " + super.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Non-Point objects never compare equal; the rest of the check is Geometry's.
		if (!(o instanceof Point)) return false;
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return (int) getId();
	}
}
