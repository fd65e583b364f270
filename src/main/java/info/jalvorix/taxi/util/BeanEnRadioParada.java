/*
 * Keeps process-wide static state about the taxi's status code and its stop location, and derives
 * from it whether the vehicle counts as inside the stop radius. isEnRadioParada maps the current
 * status code to a boolean. setEstadoEnParada counts repeated "99" values and eventually clears
 * the filter location. estamosEnRadioParaTrasNoHayCliente measures from the real current location
 * to the stop location against a radius read from BeanFlota. The readers use whatever the setters
 * last stored, so estadoActual must be set before isEnRadioParada and both locations before the
 * distance check.
 */
package info.jalvorix.taxi.util;

import android.location.Location;

import info.jalvorix.taxi.persist.BeanFlota;
import info.jalvorix.taxi.util.error.Log;

public class BeanEnRadioParada {
	
	/**
	 * While false, estamosEnRadioParaTrasNoHayCliente skips the distance check and returns false.
	 */
	private static boolean devolucionNoHayCliente;
	private static boolean enRadioParada;
	private static String estadoActual;
	private static String estadoEnParada			= "";
	private static String proveedorGPS              = "";
	private static String turnoParada;
	/**
	 * Target of every distance measurement in getMetrosHastaParada.
	 */
	private static Location locationParada;
	/**
	 * setEstadoEnParada sets this to null once the "99" counter passes ten.
	 */
	private static Location locationParadaFiltro;
	private static Location locationActualReal;
	private static float precisionLocation;
	private static int numeroSatelites;
	
	/**
	 * isEnRadioParada compares these codes with equals. They are public and not final, so
	 * reassigning one changes what that method matches.
	 */
	public static String ESTADO_DESCONECTADO = "0";
	public static String ESTADO_LIBRE = "1";
	public static String ESTADO_FUERA_DE_SERVICIO = "2";
	public static String ESTADO_DESPACHADO = "3";
	public static String ESTADO_ITINERANCIA = "4";
	public static String ESTADO_OCUPADO = "5";
	public static String ESTADO_ANULADO = "6";
	public static String ESTADO_SANCIONADO = "7";
	public static String ESTADO_EN_PARADA = "8";
	public static String ESTADO_INFLUENCIA_PARADA = "9";
	public static String ESTADO_FUERA_AREA = "10";
	public static String ESTADO_A_PAGAR = "11";
	/**
	 * Counts "99" values passed to setEstadoEnParada. Other values leave it unchanged, so the
	 * count builds up across interleaved states until it is reset.
	 */
	public static int fueraParada = 0;
	
	/**
	 * Returns true only for the codes of EN_PARADA, FUERA_AREA, INFLUENCIA_PARADA, ITINERANCIA and
	 * LIBRE, and writes the result into enRadioParada, replacing any value given to
	 * setEnRadioParada. For example, status "1" gives true and "5" gives false. estadoActual must
	 * be set first, because calling equals on a null status throws NullPointerException.
	 */
	public static boolean isEnRadioParada() {
		if (!estadoActual.equals(BeanEnRadioParada.ESTADO_EN_PARADA) && 
			!estadoActual.equals(BeanEnRadioParada.ESTADO_FUERA_AREA) &&
			!estadoActual.equals(BeanEnRadioParada.ESTADO_INFLUENCIA_PARADA)&&
			!estadoActual.equals(BeanEnRadioParada.ESTADO_INFLUENCIA_PARADA) &&
			!estadoActual.equals(BeanEnRadioParada.ESTADO_ITINERANCIA) &&
			!estadoActual.equals(BeanEnRadioParada.ESTADO_LIBRE) ){
			enRadioParada = false;
		} else {
			enRadioParada = true;
		}
		return enRadioParada;
	}

	public static String getProveedorGPS() {
		return proveedorGPS;
	}

	public static void setProveedorGPS(String proveedorGPS) {
		BeanEnRadioParada.proveedorGPS = proveedorGPS;
	}

	public static int getNumeroSatelites() {
		return numeroSatelites;
	}

	public static void setNumeroSatelites(int numeroSatelites) {
		BeanEnRadioParada.numeroSatelites = numeroSatelites;
		
	}

	/**
	 * @return the locationParadaFiltro
	 */
	public static Location getLocationParadaFiltro() {
		return locationParadaFiltro;
	}

	/**
	 * @param locationParadaFiltro the locationParadaFiltro to set
	 */
	public static void setLocationParadaFiltro(Location locationParadaFiltro) {
		Log.w("BeanEnRadioParada", "crtRadioParda setLocationParadaFiltro() " + locationParadaFiltro);		
		BeanEnRadioParada.locationParadaFiltro = locationParadaFiltro;
	}

	public static float getPrecisionLocation() {
		return precisionLocation;
	}

	public static void setPrecisionLocation(float precisionLocation) {
		Log.w("BeanEnRadioParada", "crtRadioParda setPrecisionLocation() " + precisionLocation + ",, LocParFiltro: " + locationParadaFiltro + ",, LocPar " + locationParada);
		BeanEnRadioParada.precisionLocation = precisionLocation;
	}

	public static String getEstadoEnParada() {
		return estadoEnParada;
	}

	public static void setEstadoEnParada(String estadoEnParada) {
		// The counter check runs before the new state is stored. After ten earlier "99" calls, the
		// eleventh raises fueraParada to 11, clears the filter location and resets the counter to
		// 0.
		if (estadoEnParada.equals("99"))
			fueraParada++;		
		if (fueraParada > 10) {
			BeanEnRadioParada.setLocationParadaFiltro(null);
			fueraParada = 0;
		}
		
	    BeanEnRadioParada.estadoEnParada = estadoEnParada;
	}
	
	public static void setEnRadioParada(boolean enRadioParada) {
		BeanEnRadioParada.enRadioParada = enRadioParada;
	}

	public static String getEstadoActual() {
		return estadoActual;
	}

	public static void setEstadoActual(String estado) {
		estadoActual = estado;
	}

	public static String getTurnoParada() {
		return turnoParada;
	}

	public static void setTurnoParada(String turnoParada) {
		BeanEnRadioParada.turnoParada = turnoParada;
	}

	public static Location getLocationParada() {
		return locationParada;
	}

	public static void setLocationParada(Location locationParada) {
		Log.w("BeanEnRadioParada", "crtRadioParda setLocationParadaFiltro() " + locationParada);		
		BeanEnRadioParada.locationParada = locationParada;
	}


	/**
	 * @return the devolucionNoHayCliente
	 */
	public static boolean isDevolucionNoHayCliente() {
		return devolucionNoHayCliente;
	}


	/**
	 * @param noHayCliente the devolucionNoHayCliente to set
	 */
	public static void setDevolucionNoHayCliente(boolean noHayCliente) {
		Log.w("BeanEnRadioParada", "crtRadioParda setDevolucionNoHayCliente(): " + noHayCliente);		
		BeanEnRadioParada.devolucionNoHayCliente = noHayCliente;
	}
	
	/**
	 * The distance comes from locationActualReal, not the filtered location, and the comparison is
	 * inclusive. With a radius of 200 m, distances of 150 m and exactly 200 m both give true.
	 */
	public static boolean estamosEnRadioParaTrasNoHayCliente() {
		boolean estamos = false;
		if (devolucionNoHayCliente){
			double distancia = BeanEnRadioParada.getMetrosHastaParada(BeanEnRadioParada.getLocationActualReal());
			// A failed distance lookup yields Double.MAX_VALUE metres, which falls outside any
			// radius.
			if (distancia <= BeanFlota.getRadioParadaVueltaNoHayCliente()) {
				estamos = true;
			} else {
				estamos = false;
			}
		}
   	    Log.e("BeanEnRadioParada", "estamosEnRadioParaTrasNoHayCliente():" + estamos);
		return estamos;
	}
	
	/**
	 * Devuelve la distancia hasta la parada 
	 * @param lugarActual: Localizacion desde la que nos movemos.
	 * @return double: distancia en metros
	 */
	private static double getMetrosHastaParada(Location lugarActual) {
		
		// Any exception from distanceTo, such as one from a null current location, is logged and
		// leaves the result at Double.MAX_VALUE.
		double distanceToMe = Double.MAX_VALUE;
		try {
			// Location.distanceTo returns metres as a float, which is widened here to double.
			distanceToMe = lugarActual.distanceTo(locationParada);
		} catch(Exception e) {
			Log.e("BeanEnRadioParada", "getMetrosHastaParada() error:" + e.getMessage());
		}
		Log.e("BeanEnRadioParada",  "crtRadioParda getMetrosHastaParada: " + distanceToMe);		    
		return distanceToMe;
	}

	/**
	 * @return the locationActualReal
	 */
	public static Location getLocationActualReal() {
		return locationActualReal;
	}

	/**
	 * @param locationActualReal the locationActualReal to set
	 */
	public static void setLocationActualReal(Location locationActualReal) {
		BeanEnRadioParada.locationActualReal = locationActualReal;
	}

}
