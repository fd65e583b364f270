// Stand-in for com.peldelia.tangram.Marker of the Tangram map renderer (not served by any registry):
// keeps what it is given (point, styling, drawable, geometry); nothing is rendered from the styling.
package com.peldelia.tangram;

import android.graphics.drawable.Drawable;

import com.peldelia.tangram.geometry.Polygon;
import com.peldelia.tangram.geometry.Polyline;

/**
 * A marker added to the map with MapController.addMarker().
 */
public class Marker {

	private final long markerId;
	private final MapController map;
	private LngLat point;
	private String styling;
	private Drawable drawable;
	private Polyline polyline;
	private Polygon polygon;

	Marker(long markerId, MapController map) {
		this.markerId = markerId;
		this.map = map;
	}

	public long getMarkerId() {
		return markerId;
	}

	public void setStylingFromPath(String path) {
		this.styling = path;
	}

	public void setStylingFromString(String styling) {
		this.styling = styling;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setPoint(LngLat point) {
		this.point = point;
		this.polyline = null;
		this.polygon = null;
		map.requestRender();
	}

	/**
	 * No animation here: the marker goes to the point at once.
	 */
	public void setPointEased(LngLat point, int duration, MapController.EaseType ease) {
		setPoint(point);
	}

	public void setPolyline(Polyline polyline) {
		this.polyline = polyline;
		this.point = null;
		this.polygon = null;
		map.requestRender();
	}

	public void setPolygon(Polygon polygon) {
		this.polygon = polygon;
		this.point = null;
		this.polyline = null;
		map.requestRender();
	}

	public LngLat getPoint() {
		return point;
	}

	public String getStyling() {
		return styling;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public Polyline getPolyline() {
		return polyline;
	}

	public Polygon getPolygon() {
		return polygon;
	}
}
