package com.obteria.cercalia.maps.interfaces.listeners;

import androidx.annotation.NonNull;

import com.obteria.cercalia.maps.features.Geometry;
import com.obteria.cercalia.maps.features.Marker;
import com.obteria.cercalia.maps.model.LatLng;

/**
 * Class that contains listeners that allow users to be notified of events.
 *
 */
public class CercaliaMap {

	/**
	 * This is only a holder for the listener interfaces and is never instantiated.
	 */
	private CercaliaMap() { }
	
	/**
	 * Listeners used to communicate when a click event has occurred on the map.
	 * 
	 * */
	public interface OnMapClickListener {
		public boolean onClick(@NonNull LatLng latLng);
	}
	
	/**
	 * Listeners used to communicate when a double click event has occurred on the map.
	 * 
	 * */
	public interface OnMapDoubleClickListener {
		public boolean onDoubleClick(@NonNull LatLng latLng);
	}
	
	/**
	 * Listeners used to communicate when a long click event has occurred on the map.
	 * 
	 * */
	public interface OnMapLongClickListener {
		/**
		 * Unlike onClick and onDoubleClick, this returns nothing.
		 */
		public void onLongClick(@NonNull LatLng latLng);
	}
	
	/**
	 * Listeners used to communicate when the map has loaded.
	 * 
	 * */
	public interface OnMapLoadedCallback {
		public void onMapLoaded();
	}

	/**
	 * Listeners used to communicate when the map is scaling.
	 *
	 * */
	public interface OnScaleMapListener {
		public boolean onScale(LatLng center, float scaleFactor);
	}

	/**
	 * Listeners used to communicate when the map is shoving.
	 *
	 * */
	public interface OnShoveMapListener {
		public boolean onShove(float distance);
	}

	/**
	 * Listeners used to communicate when the map is panning.
	 *
	 * */
	public interface OnPanMapListener {
		/**
		 * The velocity is carried in a LatLng value, not a geographic position.
		 */
		public boolean onFling(LatLng velocity);
		public boolean onPan(LatLng startPos, LatLng endPos);
	}

	/**
	 * Listeners used to communicate when the map is rotating.
	 *
	 * */
	public interface OnRotateMapListener {
		public boolean onRotate(LatLng center, float rotation);
	}

	/**
	 * Listeners used to communicate when a click event has occurred on a geometry of the map.
	 *
	 * */
	public interface OnGeometryClickListener {
		/**
		 * The wildcard types let any Geometry subclass, such as Point or Polygon, be delivered.
		 */
		public void onGeometryClick(Geometry<?,?> geometry, LatLng pos);
	}

	/**
	 * Listeners used to communicate when a click event has occurred on a marker of the map.
	 *
	 * */
	public interface OnMarkerClickListener {
		public void onMarkerClick(Marker marker, LatLng pos);
	}
}
