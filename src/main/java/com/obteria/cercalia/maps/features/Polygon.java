/*
 * Turns the shared coordinate list into a closed, single-ring polygon on the map marker, then
 * styles it. updateCoordinates converts the coordinates, picks the style source and calls create.
 * Nothing happens while the marker is null.
 */
package com.obteria.cercalia.maps.features;

import android.content.Context;

import androidx.annotation.NonNull;

import com.peldelia.tangram.LngLat;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.exceptions.FeatureException;
import com.obteria.cercalia.maps.styles.PolygonStyle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Class that represents a poligon on the map, a sequence of {@see LatLng} coordinates, being the first and the latest a closed Polygon.
 *
 */
public final class Polygon extends MultiPoint<Polygon, PolygonStyle> {

	public Polygon(@NonNull Context context) {
		super(Utils.checkNonNull(context),  "Polygon-" + new Date().getTime(), new PolygonStyle());
	}

	public Polygon(@NonNull Context context, @NonNull String id) {
		super(Utils.checkNonNull(context),  Utils.checkNonNull(id), new PolygonStyle());
	}

	@Override
	protected void create(List<LngLat> coordinates, String sytle, boolean isStylePath) {
		if (getMarker() != null) {
			// Fewer than three coordinates, or none at all, throws FeatureException, and only when
			// a marker exists.
			if (coordinates == null || coordinates.size() <= 2) throw new FeatureException("The Polygons must has 3 or more coordinates");
			// Closes the ring by appending the first point when it differs from the last, so A,B,C
			// becomes A,B,C,A. This changes the passed-in list.
			if (!coordinates.get(0).equals(coordinates.get(coordinates.size() - 1))) coordinates.add(coordinates.get(0));

			List<List<LngLat>> coords = new ArrayList<>();
			// There is one outer ring with no holes and an empty properties map.
			coords.add(coordinates);
			getMarker().setPolygon(new com.peldelia.tangram.geometry.Polygon(coords, new HashMap<String, String>()));
			if (isStylePath) getMarker().setStylingFromPath(sytle);
			else getMarker().setStylingFromString(sytle);
		}
		
	}

	@Override
	protected void updateCoordinates() {
		// A style path is used when one is set; otherwise the style is serialised to JSON.
		create(transformToTangramCoordinates(getCoordinates()),
				(getStyle().hasStylePath()) ? getStyle().getStylePath() : getStyle().toJson(),
				getStyle().hasStylePath());
	}

	@Override
	public String toString() {
		return "[Polygon] " + super.toString();
	}
}
