// Stand-in for com.peldelia.tangram.MarkerPickResult of the Tangram map renderer (not served by any registry):
// only the members the map code (com.obteria.cercalia.maps.MapController) reads.
package com.peldelia.tangram;

/**
 * A marker found by MapController.pickMarker, with the picked coordinates.
 */
public class MarkerPickResult {

	private final Marker marker;
	private final LngLat coordinates;

	public MarkerPickResult(Marker marker, LngLat coordinates) {
		this.marker = marker;
		this.coordinates = coordinates;
	}

	public Marker getMarker() {
		return marker;
	}

	public LngLat getCoordinates() {
		return coordinates;
	}
}
