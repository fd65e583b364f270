/*
 * Keeps a static codigo and motivo pair shared by every caller; both start null, and each setter
 * replaces the previous value.
 */
package info.jalvorix.taxi.persist;

public class BeanServicio {
	
	private static String codigo;
	private static String motivo;
	
	public static String getMotivo() {
		return motivo;
	}
	
	public static void setMotivo(String _motivo) {
		motivo = _motivo;
	}
	
	public static String getCodigo() {
		return codigo;
	}
	
	public static void setCodigo(String _codigo) {
		codigo = _codigo;
	}
}
