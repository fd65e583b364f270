package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.util.error.Log;

/**
 * Holds the current screen id of the device, whether a service was recovered, and the moment the
 * taxi became busy, all as process-wide statics. The PANTALLA constants list the screen ids 0 to
 * 17, with 10 not used.
 */
public class BeanEstadoUtilLog {

	public static final int PANTALLA_LOGIN = 0;
	public static final int PANTALLA_PRINCIPAL = 1;
	public static final int PANTALLA_FUERA_SERVICIO = 2;
	public static final int PANTALLA_DESPACHADO = 3;
	public static final int PANTALLA_PRINCIPAL_OCUPADO_DEDO = 4;
	public static final int PANTALLA_OCUPADO_SERVICIO = 5;
	public static final int PANTALLA_ANULACION = 6; 
	public static final int PANTALLA_SANCIONADO = 7;
	public static final int PANTALLA_PARADA =8; 
	public static final int PANTALLA_INFLUENCIA_PARADA = 9;
	public static final int PANTALLA_PAGAR = 11;
	public static final int PANTALLA_INFORMACION = 12;
	public static final int PANTALLA_CONSULTAS = 13;	
	public static final int PANTALLA_MAPA_TAXIS_LIBRES = 14;
	public static final int PANTALLA_LISTA_PENDIENTES = 15;
	public static final int PANTALLA_LISTADO_PARADAS = 16;
	public static final int PANTALLA_PRERESERVAS = 17;

	
	
	/**
	 * This is public, so direct writes skip the logging done by the accessors.
	 */
	public static boolean servicioRecuperado = false;

	private static int idEstadoTablet = 0;
	/**
	 * Also public, so the accessors below are optional; the value is 0 until it is first set.
	 */
	public static long momentoOcupado;
	
	
	
	
	public static boolean isServicioRecuperado() {
		Log.e("BeanEstadoUtilLog" , "is ServicioRecuperado: " + servicioRecuperado);
		return servicioRecuperado;
	}

	
	/**
	 * Logs at error level on every change as well as on every read in isServicioRecuperado.
	 */
	public static void setServicioRecuperado(boolean servicioRecuperado) {
		Log.e("BeanEstadoUtilLog" , "set ServicioRecuperado: " + servicioRecuperado);
		BeanEstadoUtilLog.servicioRecuperado = servicioRecuperado;
	}
	
	
	
	public static int getIdEstadoTablet() {
		return idEstadoTablet;
	}

	/**
	 * The value is stored as given and is not checked against the PANTALLA constants.
	 */
	public static void setIdEstadoTablet(int idEstadoTablet) {
		BeanEstadoUtilLog.idEstadoTablet = idEstadoTablet;
	}

	
	public static void  setMomentoOcupado(long momentoOcupado) {
		BeanEstadoUtilLog.momentoOcupado = momentoOcupado;
	}
	
	public static long getMomentoOcupado() {
		return BeanEstadoUtilLog.momentoOcupado;
	}
	
	
	
}
