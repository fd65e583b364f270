/*
 * Callback that hands over the MapController once the map is ready.
 */
package com.obteria.cercalia.maps.interfaces.listeners;

import com.obteria.cercalia.maps.MapController;

public interface OnMapReadyCallback {
	public void onMapReady(MapController mapController);
}
