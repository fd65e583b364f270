/*
 * Holds one pending pickup built from a field map and offers its display values, its coordinates
 * and a distance used for ordering. The map constructor turns each missing key into an empty
 * string, then hands off to the string constructor, which formats the date and parses the
 * coordinates. The requirement descriptions come from a nested list and are joined into one string
 * on request. Sorting gives a meaningful order only after setDistancia has been called on every
 * item, because distancia stays 0 until then.
 */
package info.jalvorix.taxi.ui.consultas;

import android.location.Location;

import info.jalvorix.taxi.persist.Entity;
import info.jalvorix.taxi.persist.EntityUtils;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Pendiente implements Comparable<Pendiente> {

	private String id;
	private String fecha;
	private String poblacion;
	private String via;
	private String numero;
	private String piso;
	private String sitioInteres;
	private String observaciones;
	/**
	 * Filled only by the map constructor, after the delegated constructor has run; an instance
	 * made with the string constructor keeps it empty.
	 */
	private List<String> requerimientos = new ArrayList<String>();
	private String servicioCredito;
	private String numeroAbonado;
	private String esquina;
	private String barrio;

	private double latitud;
	private double longitud;
	
	/**
	 * Metres from the last point passed to setDistancia; it is 0 until that call.
	 */
	private float distancia;
	private String pre;
	private String codigoFlota;
	public Pendiente(
			String id,
			String fecha,
			String poblacion,
			String via,
			String numero,
			String piso,
			String sitioInteres,
			String observaciones,
			String servicioCredito,
			String numeroAbonado,
			String esquina,
			String barrio,
			String pre,
			String latitud,
			String longitud,
			String codigoFlota
			) {

		// The date is formatted only when parsing returns something other than the
		// Entity.NULL_DATE instance, which is compared by reference. Otherwise the raw text is
		// kept, so an unparseable value still shows as it arrived.
		Date f = EntityUtils.parseStringToDate(fecha);
		this.id = id;
		this.fecha = (f != Entity.NULL_DATE) ? StringFormater.format(f, "dd/MM/yyyy HH:mm") : fecha;
		this.poblacion = poblacion;
		this.via = via;
		this.numero = numero;
		this.piso = piso;
		this.observaciones = observaciones;
		this.sitioInteres = sitioInteres;
		this.servicioCredito = servicioCredito;
		this.numeroAbonado = numeroAbonado;
		this.esquina = esquina;
		this.barrio = barrio;
		// Double.valueOf throws NumberFormatException on an empty or non-numeric string, so an
		// empty coordinate stops construction.
		this.latitud = Double.valueOf(latitud);
		this.longitud = Double.valueOf(longitud);
		this.codigoFlota=codigoFlota;
		setPre(pre);
	}

	@SuppressWarnings("unchecked")
	public Pendiente(Map<String, Object> lista) {
		// Each absent key becomes "". The order of the arguments must match the parameter order of
		// the string constructor, where pre comes before the coordinates and codigoFlota is last.
		this(
				(lista.get("IDSERVICIO") == null) ? "" : lista.get("IDSERVICIO").toString(),
				(lista.get("RECOGIDA.FECHAHORA") == null) ? "" : lista.get("RECOGIDA.FECHAHORA")
						.toString(),
				(lista.get("RECOGIDA.POBLACION") == null) ? "" : lista.get("RECOGIDA.POBLACION")
						.toString(),
				(lista.get("RECOGIDA.VIA") == null) ? "" : lista.get("RECOGIDA.VIA").toString(),
				(lista.get("RECOGIDA.NUMERO") == null) ? "" : lista.get("RECOGIDA.NUMERO")
						.toString(),
				(lista.get("RECOGIDA.PISO") == null) ? "" : lista.get("RECOGIDA.PISO").toString(),
				(lista.get("RECOGIDA.SITIOINTERES") == null) ? "" : lista
						.get("RECOGIDA.SITIOINTERES").toString(),
				(lista.get("RECOGIDA.OBSERVACIONES") == null) ? "" : lista
						.get("RECOGIDA.OBSERVACIONES").toString(),
				(lista.get("RECOGIDA.SERVICIOCREDITO") == null) ? "" : lista
						.get("RECOGIDA.SERVICIOCREDITO").toString(),
				(lista.get("RECOGIDA.NUMEROABONADO") == null) ? "" : lista.get(
						"RECOGIDA.NUMEROABONADO").toString(), (lista.get("RECOGIDA.ESQUINA") == null) ? ""
						: lista.get("RECOGIDA.ESQUINA").toString(),
				(lista.get("RECOGIDA.BARRIO") == null) ? "" : lista.get("RECOGIDA.BARRIO")
						.toString(),
						(lista.get("RECOGIDA.PRE") == null) ? "" : lista.get("RECOGIDA.PRE")
								.toString(),
				(lista.get("RECOGIDA.LATITUD") == null) ? "" : lista.get("RECOGIDA.LATITUD")
						.toString(),
				(lista.get("RECOGIDA.LONGITUD") == null) ? "" : lista.get("RECOGIDA.LONGITUD")
				.toString(),
						(lista.get("RECOGIDA.CODF") != null)? lista.get("RECOGIDA.CODF").toString():""); 

		
		// Field initializers run inside the delegated constructor, so requerimientos already
		// exists here. Each element must carry a DESCRIPCION entry, or toString fails on null.
		List<Map<String, Object>> requerimientosMap = (List<Map<String, Object>>) lista
				.get("LISTA.REQUISITO");
		if (requerimientosMap != null) {
			
			for (Map<String, Object> r : requerimientosMap) {
				requerimientos.add(r.get("DESCRIPCION").toString());
			}
		}
	}

	public String getPre() {
		return pre;
	}

	public void setPre(String pre) {
		// Logs every value at error level before storing it, and that includes each value set
		// during construction.
		Log.e("Pendiente", "el valor de PRE :"+pre);
		this.pre = pre;
	}

	public String getId() {
		return id;
	}

	public String getFecha() {
		return fecha;
	}

	public String getSitioInteres() {
		return sitioInteres;
	}

	public String getPoblacion() {
		return poblacion;
	}

	public String getVia() {
		return via;
	}

	public String getNumero() {
		return numero;
	}

	public String getPiso() {
		return piso;
	}

	public String getObservaciones() {
		return observaciones;
	}

	/**
	 * Joins with " - " only between items, so ["A","B"] gives "A - B", a single item gives just
	 * that item, and an empty list gives "".
	 */
	public String getRequerimientos() {
		StringBuffer buff = new StringBuffer();
		for (String s : requerimientos) {
			if (buff.length() > 0) {
				buff.append(" - ");
			}
			buff.append(s);
		}
		return buff.toString();
	}

	public String getServicioCredito() {
		return servicioCredito;
	}

	public String getNumeroAbonado() {
		return numeroAbonado;
	}

	public String getEsquina() {
		return esquina;
	}

	public String getBarrio() {
		return barrio;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setDistancia(double lat, double lng) {
		// Location.distanceBetween writes the distance in metres to index 0 and the bearings to
		// the next indexes, so the array needs three slots even though only the first is kept.
		float[] results = new float[3];

		Location.distanceBetween(lat, lng, latitud, longitud, results);
		distancia = results[0];
	}

	public float getDistancia() {
		return distancia;
	}

	@Override
	public int compareTo(Pendiente another) {
		// Orders items by ascending distance, nearest first, using Float.compare so that equal
		// distances return 0.
		return Float.compare(distancia, another.distancia);
	}
	public String getCodigoFlota() {
		return codigoFlota;
	}
}
