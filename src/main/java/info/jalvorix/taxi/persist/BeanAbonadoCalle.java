/*
 * Keeps the current street subscriber data (subscriber, user, authorization code) and the assigned
 * service number in static fields, so every caller in the process reads and writes one shared
 * copy. The values stay in place until they are overwritten or cleared by seResetFinServicio.
 */
package info.jalvorix.taxi.persist;

public class BeanAbonadoCalle {

	// Abonado
	private static String numAbonado = "0";
	private static String numUsuario = "0";
	private static String codAutorizacion = "0";
	private static int numeroServicioAsignado = 0; //Reset en seResetFinServicio().

	public static String getNumAbonado() {
		return numAbonado;
	}

	public static void setNumAbonado(String numAbonado) {
		BeanAbonadoCalle.numAbonado = numAbonado;
	}

	public static String getNumUsuario() {
		return numUsuario;
	}

	public static void setNumUsuario(String numUsuario) {
		BeanAbonadoCalle.numUsuario = numUsuario;
	}
	
	
	public static String getCodAutorizacion() {
		return codAutorizacion;
	}

	public static void setCodAutorizacion(String codAutorizacion) {
		BeanAbonadoCalle.codAutorizacion = codAutorizacion;
	}

	public static int getNumeroServicioAsignado() {
		return numeroServicioAsignado;
	}

	public static void setNumeroServicioAsignado(int numeroServicioAsignado) {
		BeanAbonadoCalle.numeroServicioAsignado = numeroServicioAsignado;
	}
	
	/**
	 * Puts all four values back to their starting defaults, the strings to "0" and the service
	 * number to 0, which matches the field initializers.
	 */
	public static void seResetFinServicio(){
		BeanAbonadoCalle.setNumAbonado("0");
		BeanAbonadoCalle.setNumUsuario("0");
		BeanAbonadoCalle.setCodAutorizacion("0");
		BeanAbonadoCalle.setNumeroServicioAsignado(0);
	}

}
