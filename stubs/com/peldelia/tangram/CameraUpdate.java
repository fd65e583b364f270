// Stand-in for com.peldelia.tangram.CameraUpdate of the Tangram map renderer (not served by any registry):
// a change of the camera, made by CameraUpdateFactory and applied by MapController.updateCameraPosition.
package com.peldelia.tangram;

import android.graphics.Rect;

/**
 * A change of the camera. Fields left null are not changed.
 */
public class CameraUpdate {

	LngLat position;
	Float zoom;
	Float rotation;
	Float tilt;
	/** Bounds to fit (south-west and north-east corners) with the padding in pixels. */
	LngLat boundsSw;
	LngLat boundsNe;
	Rect padding;

	CameraUpdate() {
	}
}
