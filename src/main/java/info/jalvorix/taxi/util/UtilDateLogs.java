package info.jalvorix.taxi.util;

import info.jalvorix.taxi.util.error.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static state attached to log sending. The ids default to "0", accion to "UNKN" and wsreturn to
 * "KK" until set.
 */
public class UtilDateLogs {
	
	private static final String TAG = UtilDateLogs.class.getSimpleName();
	private static boolean envialogEnMarcha;
	private static String licencia 			= "0"; 
	private static String idServicio 		= "0"; 
	private static String idTaximetro 		= "0"; 
	private static String idEstadoTablet 	= "0"; 
	private static String idEstadoCore	    = "0"; 
	private static String accion 			= "UNKN";
	private static String wsreturn			= "KK";
	private static boolean tocaenviarVIVO;
	private static int unoDeCadaEnvioVivo = 30;
	private static int ciclosSinEnvio = 0;
	private static boolean conexion = true;
	
	
	
	/**
	 * @return the conexion
	 */
	public static boolean isConexion() {
		return conexion;
	}

	/**
	 * @param conexion the conexion to set
	 */
	public static void setConexion(boolean conexion) {
		UtilDateLogs.conexion = conexion;
	}

	/**
	 * Uses the device's default time zone. Only hours 9 to 21 give true. At 8:30 the hour is 8, so
	 * the result is false. At 21:45 it is true, and from 22:00 it is false again.
	 */
	public static boolean isHoraLog() {
		boolean isHoraLog = false;
		Date ahora = new Date();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(ahora);
		int hora24 = calendar.get(Calendar.HOUR_OF_DAY);
		if (hora24 <= 8 || hora24 >= 22)  {
			isHoraLog = false;
		} else {
			isHoraLog = true;
		}
	    Log.w(TAG, "LOGS: isHoraLog: " + isHoraLog + ", hora: " + hora24);
		return isHoraLog;
	}
	
	
	
	/**
	 * @return true una vez de cada unoDeCadaEnvioVivo llamadas
	 */
	public static boolean isTocaenviarVIVO() {
		// Returns true on the call where ciclosSinEnvio is 0, then false for the next
		// unoDeCadaEnvioVivo - 1 calls. With the default 30, calls 1, 31 and 61 return true. Every
		// false call also sets conexion to false. A period of 1 makes every call true. A period of
		// 0 or less is never matched, so only the first call is true.
		if (ciclosSinEnvio == 0) {
			tocaenviarVIVO = true;
		} else {
			conexion = false;
			tocaenviarVIVO = false;
		}
		ciclosSinEnvio++;
		if (ciclosSinEnvio == unoDeCadaEnvioVivo) 
			ciclosSinEnvio = 0;
		return tocaenviarVIVO;
	}

	/**
	 * @param tocaenviarVIVO the tocaenviarVIVO to set
	 */
	public static void setTocaenviarVIVO(boolean tocaenviarVIVO) {
		// Overwritten by the next isTocaenviarVIVO call.
		UtilDateLogs.tocaenviarVIVO = tocaenviarVIVO;
	}

	/**
	 * @return the unoDeCadaEnvioVivo
	 */
	public static int getUnoDeCadaEnvioVivo() {
		return unoDeCadaEnvioVivo;
	}

	/**
	 * @param unoDeCadaEnvioVivo the unoDeCadaEnvioVivo to set
	 */
	public static void setUnoDeCadaEnvioVivo(int unoDeCadaEnvioVivo) {
		UtilDateLogs.unoDeCadaEnvioVivo = unoDeCadaEnvioVivo;
	}

	/**
	 * @return the ciclosSinEnvio
	 */
	public static int getCiclosSinEnvio() {
		return ciclosSinEnvio;
	}

	/**
	 * @param ciclosSinEnvio the ciclosSinEnvio to set
	 */
	public static void setCiclosSinEnvio(int ciclosSinEnvio) {
		// Setting 0 makes the next isTocaenviarVIVO call return true.
		UtilDateLogs.ciclosSinEnvio = ciclosSinEnvio;
	}

	/**
	 * @return the wsreturn
	 */
	public static String getWsreturn() {
		return wsreturn;
	}

	/**
	 * @param wsreturn the wsreturn to set
	 */
	public static void setWsreturn(String wsreturn) {
		UtilDateLogs.wsreturn = wsreturn;
	}

	/**
	 * @return the envialogEnMarcha
	 */
	public static boolean isEnvialogEnMarcha() {
		return envialogEnMarcha;
	}

	/**
	 * @param envialogEnMarcha the envialogEnMarcha to set
	 */
	public static void setEnvialogEnMarcha(boolean envialogEnMarcha) {
		UtilDateLogs.envialogEnMarcha = envialogEnMarcha;
	}
	

	/**
	 * @return the licencia
	 */
	public static String getLicencia() {
		return licencia;
	}
	/**
	 * @param licencia the licencia to set
	 */
	public static void setLicencia(String licencia) {
	    Log.w(TAG, "LOGS: setLicencia: " + licencia);
		UtilDateLogs.licencia = licencia;
	}
	/**
	 * @return the idServicio
	 */
	public static String getIdServicio() {
		return idServicio;
	}
	/**
	 * @param idServicio the idServicio to set
	 */
	public static void setIdServicio(String idServicio) {
	    Log.w(TAG, "LOGS: setIdServicio: " + idServicio);
		UtilDateLogs.idServicio = idServicio;
	}
	/**
	 * @return the idTaximetro
	 */
	public static String getIdTaximetro() {
		return idTaximetro;
	}
	/**
	 * @param idTaximetro the idTaximetro to set
	 */
	public static void setIdTaximetro(String idTaximetro) {
	    Log.w(TAG, "LOGS: setIdTaximetro: " + idTaximetro);
		UtilDateLogs.idTaximetro = idTaximetro;
	}
	public static String getIdEstadoTablet() {
		return idEstadoTablet;
	}
	public static void setIdEstadoTablet(String idEstadoTablet) {
        Log.w(TAG, "LOGS: setEstadoTablet: " + idEstadoTablet);
		UtilDateLogs.idEstadoTablet = idEstadoTablet;
	}
	/**
	 * @return the idEstadoCore
	 */
	public static String getIdEstadoCore() {
		return idEstadoCore;
	}

	/**
	 * @param idEstadoCore the idEstadoCore to set
	 */
	public static void setIdEstadoCore(String idEstadoCore) {
        Log.w(TAG, "LOGS: setIdEstadoCore: " + idEstadoCore);
		UtilDateLogs.idEstadoCore = idEstadoCore;
	}

	/**
	 * @return the accion
	 */
	public static String getAccion() {
		return accion;
	}
	/**
	 * @param accion the accion to set
	 */
	public static void setAccion(String accion) {
	    Log.w(TAG, "LOGS: setAccion: " + accion);
		UtilDateLogs.accion = accion;
	}

	
}
