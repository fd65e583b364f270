/*
 * Per-instance holder of a start location and a current location; the start location can be set
 * but not read back here.
 */
package info.jalvorix.taxi.util;

import android.location.Location;

public class RecorridoSinLuz {

	private Location locationInicial;
	private Location locationActual;
	
	public void setLocationInicial(Location location) {
		this.locationInicial = location;
	}

	/**
	 * @return the locationActual
	 */
	public Location getLocationActual() {
		return locationActual;
	}

	/**
	 * @param locationActual the locationActual to set
	 */
	public void setLocationActual(Location locationActual) {
		this.locationActual = locationActual;
	}



}
