// Stand-in for com.peldelia.tangram.CameraPosition of the Tangram map renderer (not served by any registry):
// only the members the map code (com.obteria.cercalia.maps) uses.
package com.peldelia.tangram;

/**
 * Position, zoom, rotation and tilt of the camera at one moment.
 */
public class CameraPosition {

	private final LngLat position;
	private final float zoom;
	private final float rotation;
	private final float tilt;

	CameraPosition(LngLat position, float zoom, float rotation, float tilt) {
		this.position = position;
		this.zoom = zoom;
		this.rotation = rotation;
		this.tilt = tilt;
	}

	public LngLat getPosition() {
		return new LngLat(position.longitude, position.latitude);
	}

	public float getZoom() {
		return zoom;
	}

	public float getRotation() {
		return rotation;
	}

	public float getTilt() {
		return tilt;
	}
}
