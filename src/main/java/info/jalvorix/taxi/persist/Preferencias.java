/*
 * Keeps the app's configuration and session values as strings in a private SharedPreferences file
 * named "conf", one fixed key per value. Each public setter and getter passes straight through to
 * the private set and get helpers, so every value is a string and callers parse numbers or flags
 * themselves. Each write is committed before the setter returns. A read turns a missing key, or
 * one holding the marker value, into null.
 */
package info.jalvorix.taxi.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;

public class Preferencias {

	/**
	 * Marker string that get reports as null; any other stored text, including an empty string, is
	 * returned unchanged.
	 */
	private static final String NULL_VALUE = "_null";
	
	private static final String TIMESTAMP_MASK = "yyyyMMddHHmmss";

	/**
	 * Parses and formats fourteen-digit timestamps running from year down to seconds with no
	 * separators. Being static, it is a single instance shared by every user of this class and its
	 * subclasses.
	 */
	protected static final SimpleDateFormat STRING_TO_DATE = new SimpleDateFormat(TIMESTAMP_MASK);
	
	/**
	 * Each key names where one value lives in the file; renaming a key leaves values saved under
	 * the old name unreachable.
	 */
	private static final String NUMERO_LICENCIA = "numero_licencia";
	private static final String NIF = "nif";
	private static final String NOMBRE = "nombre";
	private static final String MATRICULA = "matricula";
	private static final String MOVIL = "movil";
	private static final String ERROR = "error";
	private static final String USUARIO = "usuario";
	private static final String PASSWORD = "password";
	private static final String NUMERO_TAXI = "numero_taxi";
	
	private static final String TIPO_IMPRESORA = "tipo_impresora";
	private static final String NUMERO_FACTURA = "numero_factura";

	private static final String TIPO_MV = "tipo_mv";
	private static final String SERVICIO_ANTERIOR = "servicio_anterior";
	private static final String CUENTA_SERVICIOS_DIA = "cuenta_servicios_dia";

	/**
	 * Counts, ids and flags for messages are stored as text like everything else here, so callers
	 * convert them on the way in and out.
	 */
	private static final String ORDEN_MENSAJES = "orden_mensajes";
	private static final String NUMERO_MENSAJES = "numero_mensajes";
	private static final String NUEVO_MENSAJE_SIN_LEER = "nuevo_mensaje_sin_leer";
	private static final String NUEVO_MENSAJE = "nuevo_mensaje";
	private static final String ID_MENSAJE_ULT = "id_mensaje_ult";
	
	private static final String PARADA_TUBO = "parada_tubo";
	private static final String ORDEN_PARADAS = "orden_paradas";

	/**
	 * Six independent keys, each used by exactly one setter/getter pair below.
	 */
	private static final String IMPHEAT1 = "imp_heat_1";
	private static final String IMPHEAT2 = "imp_heat_2";
	private static final String IMPHEAT3 = "imp_heat_3";
	private static final String IMPFOOT1 = "imp_foot_1";
	private static final String IMPFOOT2 = "imp_foot_2";
	private static final String IMPFOOT3 = "imp_foot_3";
	
	/**
	 * Opened once in the constructor; every read and write goes through this handle.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Opens the private file named "conf", creating it on first use. Instances built from any
	 * Context of the same app read and write the same stored values.
	 */
	public Preferencias(Context context) {
		prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
	}
	
	public void setORDEN_MENSAJES(String orden_mensajes) {
		set(ORDEN_MENSAJES, orden_mensajes);
	}

	public String getORDEN_MENSAJES() {
		return get(ORDEN_MENSAJES);
	}

	public void setNUMERO_MENSAJES(String numero_mensajes) {
		set(NUMERO_MENSAJES, numero_mensajes);
	}

	public String getNUMERO_MENSAJES() {
		return get(NUMERO_MENSAJES);
	}

	public void setNUEVO_MENSAJE_SIN_LEER(String nuevo_mensaje_sin_leer) {
		set(NUEVO_MENSAJE_SIN_LEER, nuevo_mensaje_sin_leer);
	}

	public String getNUEVO_MENSAJE_SIN_LEER() {
		return get(NUEVO_MENSAJE_SIN_LEER);
	}

	public void setNUEVO_MENSAJE(String nuevo_mensaje) {
		set(NUEVO_MENSAJE, nuevo_mensaje);
	}

	public String getNUEVO_MENSAJE() {
		return get(NUEVO_MENSAJE);
	}

	public void setID_MENSAJE_ULT(String id_mensaje_ult) {
		set(ID_MENSAJE_ULT, id_mensaje_ult);
	}

	public String getID_MENSAJE_ULT() {
		return get(ID_MENSAJE_ULT);
	}

	public void setPARADATUBO(String parada_tubo) {
		set(PARADA_TUBO, parada_tubo);
	}

	public String getPARADATUBO() {
		return get(PARADA_TUBO);
	}

	public void setOrdenParadas(String orden_paradas) {
		set(ORDEN_PARADAS, orden_paradas);
	}

	public String getOrdenParadas() {
		return get(ORDEN_PARADAS);
	}

	public void setTIPO_IMPRESORA(String tipo_impresora) {
		set(TIPO_IMPRESORA, tipo_impresora);
	}

	public String getTIPO_IMPRESORA() {
		return get(TIPO_IMPRESORA);
	}

	public void setIMPHEAT1(String imp_heat_1) {
		set(IMPHEAT1, imp_heat_1);
	}

	public String getIMPHEAT1() {
		return get(IMPHEAT1);
	}

	public void setIMPHEAT2(String imp_heat_2) {
		set(IMPHEAT2, imp_heat_2);
	}

	public String getIMPHEAT2() {
		return get(IMPHEAT2);
	}

	public void setIMPHEAT3(String imp_heat_3) {
		set(IMPHEAT3, imp_heat_3);
	}

	public String getIMPHEAT3() {
		return get(IMPHEAT3);
	}

	public void setIMPFOOT1(String imp_foot_1) {
		set(IMPFOOT1, imp_foot_1);
	}

	public String getIMPFOOT1() {
		return get(IMPFOOT1);
	}

	public void setIMPFOOT2(String imp_foot_2) {
		set(IMPFOOT2, imp_foot_2);
	}

	public String getIMPFOOT2() {
		return get(IMPFOOT2);
	}

	public void setIMPFOOT3(String imp_foot_3) {
		set(IMPFOOT3, imp_foot_3);
	}

	public String getIMPFOOT3() {
		return get(IMPFOOT3);
	}

	public void setCuentaServiciosDia(String cuenta_servicios_dia) {
		set(CUENTA_SERVICIOS_DIA, cuenta_servicios_dia);
	}

	public String getCuentaServiciosDia() {
		return get(CUENTA_SERVICIOS_DIA);
	}

	public void setServicioAnterior(String servicio_anterior) {
		set(SERVICIO_ANTERIOR, servicio_anterior);
	}
	
	public String getServicioAnterior() {
		return get(SERVICIO_ANTERIOR);
	}

	public void setTipoMV(String tipo_mv) {
		set(TIPO_MV, tipo_mv);
	}
	
	public String getTipoMV() {
		return get(TIPO_MV);
	}

	public void setNumeroTaxi(String numeroTaxi) {
		set(NUMERO_TAXI, numeroTaxi);
	}
	
	public String getNumeroTaxi() {
		return get(NUMERO_TAXI);
	}

	public void setUsuario(String usuario) {
		set(USUARIO, usuario);
	}
	
	public String getUsuario() {
		return get(USUARIO);
	}

	public void setPassword(String password) {
		set(PASSWORD, password);
	}
	
	public String getPassword() {
		return get(PASSWORD);
	}

	public void setError(String error) {
		set(ERROR, error);
	}
	
	public String getError() {
		return get(ERROR);
	}

	/**
	 * Sends the value to the debug log before storing it.
	 */
	public void setNumeroLicencia(String numero_licencia) {
		Log.d("Preferencias", "print numero_licencia:"+numero_licencia);
		set(NUMERO_LICENCIA, numero_licencia);
	}

	public void setNombre(String nombre) {
		set(NOMBRE, nombre);
	}

	public void setNIF(String nif) {
		set(NIF, nif);
	}

	public void setMatricula(String matricula) {
		set(MATRICULA, matricula);
	}

	public void setMovil(String movil) {
		set(MOVIL, movil);
	}

	public void setNumeroFactura(String numero_factura) {
		set(NUMERO_FACTURA, numero_factura);
	}

	/**
	 * Returns null until setNumeroLicencia has stored a value other than the marker.
	 */
	public String getNumeroLicencia() {
		return get(NUMERO_LICENCIA);
	}
	
	public String getNombre() {
		return get(NOMBRE);
	}

	public String getNif() {
		return get(NIF);
	}

	public String getMatricula() {
		return get(MATRICULA);
	}

	public String getMovil() {
		return get(MOVIL);
	}

	public String getNumeroFactura() {
		return get(NUMERO_FACTURA);
	}

	/**
	 * commit writes synchronously, so a get right after sees the new value. Passing null makes the
	 * editor remove the key, and get then returns null for it.
	 */
	private void set(String key, String value) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}
	
	/**
	 * Returns null for a key that was never set, was removed, or holds the marker. For example, a
	 * stored "_null" comes back as null, while "0" comes back as "0".
	 */
	private String get(String key) {
		String result = prefs.getString(key, null);
		// Testing for null first avoids calling equals on a missing value.
		if (result != null && result.equals(NULL_VALUE)) {
			result = null;
		}
		
		return result;
	}
	
}
