/*
 * A timestamped GPS fix, optionally tied to a service, that can be filled from an Android Location
 * or a GeoPoint and converted back to a GeoPoint.
 */
package info.jalvorix.taxi.persist.misc;

import android.location.Location;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.agenda.Servicio;
import info.jalvorix.taxi.util.maps.GeoPoint;

import java.util.Date;

public class Posicion extends AbstractEntity {
	private Date fecha = NULL_DATE;
	private Double latitud = NULL_DOUBLE;
	private Double longitud = NULL_DOUBLE;
	private Servicio servicio = null;

	public Posicion(){
	}
	public Posicion (Location location){
		setLocation(location);
	}
	/**
	 * Stamps the current time; setLocation later replaces it with the fix's own time.
	 */
	@Override
	public void initialize() {
		setFecha(new Date(System.currentTimeMillis()));
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setLatitud(Double latitud) {
		this.latitud = latitud;
	}

	public Double getLatitud() {
		return latitud;
	}

	public void setLongitud(Double longitud) {
		this.longitud = longitud;
	}

	public Double getLongitud() {
		return longitud;
	}

	public Servicio getServicio() {
		return servicio;
	}

	public void setServicio(Servicio servicio) {
		this.servicio = servicio;
	}

	/**
	 * Resolves the id through the workspace entity lookup for servicio and stores whatever that
	 * lookup returns.
	 */
	public void setServicio(String idServicio) {
		 setServicio((Servicio)getWorkspace().findEntity("servicio", new String[]{idServicio}));
	}

	/**
	 * A null point is ignored. Otherwise microdegrees are divided back to degrees, so 40416800
	 * becomes 40.4168.
	 */
	public void setGeoPoint(GeoPoint geoPoint) {
		if (geoPoint != null){
			setLongitud(geoPoint.getLongitudeE6() / 1E6);
			setLatitud(geoPoint.getLatitudeE6() / 1E6);
		}
	}

	/**
	 * A null location leaves the date and both coordinates unchanged.
	 */
	public void setLocation(Location location) {
		if (location != null){
			setFecha(new Date(location.getTime()));
			setLongitud(location.getLongitude());
			setLatitud(location.getLatitude());
		}
	}
	/**
	 * Truncates to integer microdegrees, the reverse of setGeoPoint.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint((int)(getLatitud()*1E6), (int)(getLongitud()*1E6));
	}
}
