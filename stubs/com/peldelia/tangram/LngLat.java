// Stand-in for com.peldelia.tangram.LngLat of the Tangram map renderer (not served by any registry):
// only the members the map code (com.obteria.cercalia.maps) uses.
package com.peldelia.tangram;

/**
 * A geographic point: longitude and latitude in degrees.
 */
public class LngLat {

	public double longitude;
	public double latitude;

	public LngLat(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
