/*
 * Holds, in static fields shared by every caller in the process, the data of the current pending
 * client service: the cliente, the abonado and credito values, the Pendiente or PreReserva record,
 * the noPresentado and confirmacion strings, and the carrera and importeFijo amounts. Either
 * setPendiente overload copies the record's abonado and credito values into the fields of the same
 * name, so those fields follow the last record set unless setAbonado or setCredito is called
 * afterwards. setCarrera reads the emisora flag and BeanFlota's minimum amount at call time, so
 * setEmisora must come first for the minimum to apply.
 */
package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.persist.guia.Cliente;
import info.jalvorix.taxi.ui.consultas.Pendiente;
import info.jalvorix.taxi.ui.consultas.PreReserva;
import info.jalvorix.taxi.util.error.Log;

/**
 * Recoger los datos
 *
 */
public class BeanPendienteCliente {
	private static boolean servicioUVerd;
	private static boolean requisito_UVerd;
	private static Cliente cliente;

	/**
	 * Both start as empty strings and are overwritten by either setPendiente overload.
	 */
	private static String abonado = "";
	private static String credito = "";
	
	private static Pendiente pendiente;
	private static PreReserva prereserva;
	
	/**
	 * noPresentado and noPresentadoControl start as "0", while confirmacion starts null.
	 */
	private static String noPresentado = "0";
	private static String noPresentadoControl = "0";
    private static String confirmacion;
    private static String confUVerd = ""; //Uverd
    private static Double carrera = 0.0, importeFijo = 0.0; //UVerd
    private static boolean emisora = false; //UVerd
    
	public static boolean isEmisora() {
		return emisora;
	}


	public static void setEmisora(boolean emisora) {
		BeanPendienteCliente.emisora = emisora;
	}


	public static Double getImporteFijo() {
		Log.w("BeanPendieCliente", "getImporteFijo() 341: " + importeFijo);
		return importeFijo;
	}

	public static void setImporteFijo(Double importeFijo) {
		Log.w("BeanPendieCliente", "getImporteFijo() 341: " + importeFijo);
		BeanPendienteCliente.importeFijo = importeFijo;
	}


	public static double getCarrera() {
		Log.w("BeanPendieCliente", "getCarrera() 341: " + carrera);
		return carrera;
	}

	/**
	 * Stores comision, raised to BeanFlota.getImporteMinimo() only when emisora is true. With a
	 * minimum of 5.0, a comision of 3.2 stores 5.0 if emisora is true and 3.2 otherwise, and a
	 * comision of 7.0 stores 7.0 either way. comision must not be null, since the comparison
	 * unboxes it.
	 */
	public static void setCarrera(Double comision) {
		
		//Si la carrera es inferior al importe mínimo de la flota y es emisora entonces carrera es igual importe mínimo de flota
		if (comision < BeanFlota.getImporteMinimo() && isEmisora()) {
			carrera = BeanFlota.getImporteMinimo();
		}
		else {
			carrera = comision;
		}
		
		Log.w("BeanPendieCliente", "setCarrera() 341: " + getCarrera() + ", " +  BeanFlota.getImporteMinimo());
	}

	public static String getNoPresentadoControl() {
		return noPresentadoControl;
	}

	public static void setNoPresentadoControl(String _noPresentadoControl) {
		Log.i("BeanPendienteCliente", "np setNoPresentadoControl()=" + _noPresentadoControl);
		noPresentadoControl = _noPresentadoControl;
	}

	public static String getNoPresentado() {
		return noPresentado;
	}
	public static void setNoPresentado(String _noPresentado) {
		noPresentado = _noPresentado;
	}
	public static String getCredito() {
		return credito;
	}
	public static void setCredito(String _credito) {
		credito = _credito;
	}
	public static String getAbonado() {
		return abonado;
	}
	public static void setAbonado(String _abonado) {
		abonado = _abonado;
	}
	public static String getConfirmacion() {
		return confirmacion;
	}
	public static void setConfirmacion(String _confirmacion) {
		confirmacion = _confirmacion;
	}
	
	public static String getConfUVerd() {
		return confUVerd;
	}

	public static void setConfUVerd(String confUVerd) {
		BeanPendienteCliente.confUVerd = confUVerd;
	}

	public static Pendiente getPendiente() {
		return pendiente;
	}
	
	public static PreReserva getPreReserva() {
		return prereserva;
	}
	/**
	 * The record must not be null. Its getters fill abonado and credito before it is kept,
	 * replacing any values from setAbonado or setCredito.
	 */
	public static void setPendiente(Pendiente _pendiente) {
		abonado = _pendiente.getNumeroAbonado();
		credito = _pendiente.getServicioCredito();
		pendiente = _pendiente;
	}

	/**
	 * Copies the same two values as the Pendiente overload, but keeps the record in prereserva and
	 * leaves pendiente as it was.
	 */
	public static void setPendiente(PreReserva _reserva) {
		abonado = _reserva.getNumeroAbonado();
		credito = _reserva.getServicioCredito();
		prereserva = _reserva;
	}
	
	public static Cliente getCliente() {
		return cliente;
	}
	public static void setCliente(Cliente _cliente) {
		cliente = _cliente;
	}
	public static boolean isRequisito_UVerd() {
		return requisito_UVerd;
	}
	public static void setRequisito_UVerd(boolean _requisito_UVerd) {
		requisito_UVerd = _requisito_UVerd;
	}
	public static boolean isServicioUVerd() {
		return servicioUVerd;
	}
	public static void setServicioUVerd(boolean servicioUVerd) {
		Log.d("BeanPendienteCliente", "setServicioUVer() " + servicioUVerd);
		BeanPendienteCliente.servicioUVerd = servicioUVerd;
	}
}
