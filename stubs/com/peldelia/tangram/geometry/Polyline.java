// Stand-in for com.peldelia.tangram.geometry.Polyline of the Tangram map renderer (not served by any registry):
// keeps the points and properties it is built with.
package com.peldelia.tangram.geometry;

import com.peldelia.tangram.LngLat;

import java.util.List;
import java.util.Map;

/**
 * A line through a list of points.
 */
public class Polyline {

	private final List<LngLat> points;
	private final Map<String, String> properties;

	public Polyline(List<LngLat> points, Map<String, String> properties) {
		this.points = points;
		this.properties = properties;
	}

	public List<LngLat> getPoints() {
		return points;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
