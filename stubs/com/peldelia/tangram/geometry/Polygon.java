// Stand-in for com.peldelia.tangram.geometry.Polygon of the Tangram map renderer (not served by any registry):
// keeps the rings and properties it is built with.
package com.peldelia.tangram.geometry;

import com.peldelia.tangram.LngLat;

import java.util.List;
import java.util.Map;

/**
 * A polygon: the first ring is the outline, any further rings are holes.
 */
public class Polygon {

	private final List<List<LngLat>> rings;
	private final Map<String, String> properties;

	public Polygon(List<List<LngLat>> rings, Map<String, String> properties) {
		this.rings = rings;
		this.properties = properties;
	}

	public List<List<LngLat>> getRings() {
		return rings;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
