// Stand-in for com.peldelia.tangram.CameraUpdateFactory of the Tangram map renderer (not served by any registry):
// only the factory methods the map code (com.obteria.cercalia.maps.MapController) calls.
package com.peldelia.tangram;

import android.graphics.Rect;

/**
 * Builds CameraUpdate objects.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLngLatBounds(LngLat sw, LngLat ne, Rect padding) {
		CameraUpdate update = new CameraUpdate();
		update.boundsSw = sw;
		update.boundsNe = ne;
		update.padding = padding;
		return update;
	}

	public static CameraUpdate newLngLatZoom(LngLat position, float zoom) {
		CameraUpdate update = new CameraUpdate();
		update.position = position;
		update.zoom = zoom;
		return update;
	}

	public static CameraUpdate setPosition(LngLat position) {
		CameraUpdate update = new CameraUpdate();
		update.position = position;
		return update;
	}

	public static CameraUpdate setZoom(float zoom) {
		CameraUpdate update = new CameraUpdate();
		update.zoom = zoom;
		return update;
	}

	public static CameraUpdate setRotation(float rotation) {
		CameraUpdate update = new CameraUpdate();
		update.rotation = rotation;
		return update;
	}

	public static CameraUpdate setTilt(float tilt) {
		CameraUpdate update = new CameraUpdate();
		update.tilt = tilt;
		return update;
	}
}
