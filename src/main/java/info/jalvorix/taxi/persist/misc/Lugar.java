/*
 * Base for places such as pickups and destinations: it holds an address, notes, coordinates, a
 * timestamp and a licence value, and renders them as view text, ticket text or a navigation URI.
 * Values arrive as a flat map whose keys are the subclass prefix plus a suffix. That map is either
 * handed in through setMap or built from an Android Location by ParseLocation. Subclasses supply
 * only the prefix; loadMap, the formatters and the coordinate check all read the same fields.
 */
package info.jalvorix.taxi.persist.misc;

import android.content.Context;
import android.location.Location;

import info.jalvorix.taxi.persist.AbstractEntity;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.http.ParametrosComunicaciones;
import info.jalvorix.taxi.util.maps.GeoPoint;
import info.jalvorix.taxi.util.maps.ParseLocation;

import java.util.Date;
import java.util.Map;

public abstract class Lugar extends AbstractEntity implements
		ParametrosComunicaciones {
	private String sitioInteres = "";
	private String via = "";
	private String numero = "";
	private String piso = "";
	private String poblacion = "";
	private String observaciones = "";
	private Double latitud = NULL_DOUBLE;
	private Double longitud = NULL_DOUBLE;
	private Date fecha = NULL_DATE;
	private String licenciaPre = "";

	@Override
	public void initialize() {
	}

	public void setMap(Map<String, Object> map) {
		this.loadMap(map);
	}

	/**
	 * ParseLocation receives the same prefix that loadMap reads, so the keys it builds line up
	 * with the lookups below.
	 */
	public void setLocation(Context context, Location location) {
		this.loadMap(ParseLocation.getLocationInfo(context, location,
				this.preffix()));
	}

	protected abstract String preffix();

	/**
	 * Reads each field from the key prefix plus suffix, for example RECOGIDA.VIA in a Recogida,
	 * and overwrites every field. Text goes through uncodeHtml, the date through parseStringToDate
	 * with pattern ddMMyyyyHHmmss, and the coordinates through parseStringToDouble.
	 */
	protected void loadMap(Map<String, Object> map) {
		setFecha(EntityUtils.parseStringToDate(map.get(preffix() + ".FECHAHORA"),
				"ddMMyyyyHHmmss"));
		setVia(EntityUtils.uncodeHtml(map.get(preffix() + ".VIA")));
		setPoblacion(EntityUtils.uncodeHtml(map.get(preffix()
				+ ".POBLACION")));
		setNumero(EntityUtils.uncodeHtml(map.get(preffix() + ".NUMERO")));
		setPiso(EntityUtils.uncodeHtml(map.get(preffix() + ".PISO")));
		setSitioInteres(EntityUtils.uncodeHtml(map.get(preffix()
				+ ".SITIOINTERES")));
		setObservaciones(EntityUtils.uncodeHtml(map.get(preffix()
				+ ".OBSERVACIONES")));
		setLatitud(EntityUtils.parseStringToDouble(map.get(preffix()
				+ ".LATITUD")));
		setLongitud(EntityUtils.parseStringToDouble(map.get(preffix()
				+ ".LONGITUD")));
		// The licence value comes from the LICENCIA key, not a key named after the field.
		setLicenciaPre(EntityUtils.uncodeHtml(map.get(preffix() + ".LICENCIA")));
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setSitioInteres(String sitioInteres) {
		this.sitioInteres = sitioInteres;
	}

	public String getSitioInteres() {
		return this.sitioInteres;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public String getVia() {
		return this.via;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getNumero() {
		return this.numero;
	}

	public void setPiso(String piso) {
		this.piso = piso;
	}

	public String getPiso() {
		return this.piso;
	}

	public void setPoblacion(String poblacion) {
		this.poblacion = poblacion;
	}

	public String getPoblacion() {
		return this.poblacion;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public String getObservaciones() {
		return this.observaciones;
	}

	public void setLongitud(Double longitud) {
		this.longitud = longitud;
	}

	public Double getLongitud() {
		return this.longitud;
	}

	public void setLatitud(Double latitud) {
		this.latitud = latitud;
	}

	public Double getLatitud() {
		return this.latitud;
	}

	/**
	 * Base width for place text; Destino adds two to it.
	 */
	public int getTextSize() {
		return 23;
	}

	/**
	 * Converts degrees to integer microdegrees, truncating the rest: a latitude of 40.4168 becomes
	 * 40416800.
	 */
	public GeoPoint getGeoPoint() {
		GeoPoint geoPoint = new GeoPoint((int) (getLatitud() * 1E6),
				(int) (getLongitud() * 1E6));
		return geoPoint;
	}

	
	/**
	 * Coordinates win when both are set, giving google.navigation:ll=40.4,-3.7. Otherwise the URI
	 * is a query built from toTicket with spaces turned into plus signs. An empty address gives an
	 * empty string.
	 */
	public String toUriMap(Location location) {
		String uri = "";
		if (isInformadoPuntosGPS()) {
			uri = "google.navigation:" + "ll=" + getLatitud() + "," + getLongitud();
		}
		else {
			String direccion = toTicket().replace(' ', '+');
			if (direccion.length()>0) {
				uri = "google.navigation:q=" + direccion;
			}
			Log.i("Uri",":"+uri+":");
		}
		return uri;
	}
	
	public String getLicenciaPre() {
		return licenciaPre;
	}

	public void setLicenciaPre(String licenciaPre) {
		this.licenciaPre = licenciaPre;
	}

	public String toView() {
		return toView(true);
	}

	/**
	 * Joins via, number and town with single spaces even when a part is empty, so an empty number
	 * leaves two spaces.
	 */
	public String toAddress() {
		return getVia() + " " + getNumero() + " " + getPoblacion();
	}

	/**
	 * With the flag, parts are split by newlines. Sitio Estación, vía Calle Mayor, número 5 and
	 * población Madrid give Estación, then Calle Mayor, 5, then Madrid on three lines.
	 * Observations and the coordinates in parentheses follow when present. Without the flag,
	 * sitio, observations and coordinates are dropped, and no separator goes before piso or
	 * población.
	 */
	public String toView(boolean mostrarObservaciones) {
		String separador = (mostrarObservaciones ? "\n" : "");
		return (mostrarObservaciones ? getSitioInteres() + separador : "") + getVia() +
				(getNumero().length()>0 ? (mostrarObservaciones ? ", " : " ") : "") + getNumero() + 
				(getPiso().length() > 0 ? (mostrarObservaciones ? " " : "") : "" ) + getPiso() +
				(getPoblacion().length() > 0 ? separador : "" ) + getPoblacion() + 
				(getObservaciones() != null && getObservaciones().length() > 0 && mostrarObservaciones ? separador+getObservaciones() : "") +
				(isInformadoPuntosGPS() && mostrarObservaciones ? separador+"("+getLatitud()+","+getLongitud()+")" : "");
	}

	/**
	 * Single-line form in which each separator appears only when the following part is non-empty:
	 * Calle Mayor, número 5, piso 2B and Madrid give Calle Mayor, 5 2B Madrid.
	 */
	public String toTicket() {
		return getVia() + 
				(getNumero().length()>0 ? ", " : "") + getNumero() + 
				(getPiso().length() > 0 ? " " : "" ) + getPiso() +
				(getPoblacion().length() > 0 ? " " : "" ) + getPoblacion();
	}
	
	/**
	 * Both coordinates must be non-null and non-zero. A value of exactly 0.0 counts as missing, so
	 * such a place falls back to address search in toUriMap.
	 */
	private boolean isInformadoPuntosGPS() {
		return getLongitud()!=null && getLongitud()!=0 && getLatitud()!=null && getLatitud() != 0;
	}
}
