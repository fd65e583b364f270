package info.jalvorix.taxi.persist;

/**
 * Two independent process-wide flags, one for a disconnect in progress and one for being
 * disconnected; both start false, and setting either one has no effect on the other.
 */
public class BeanDesconectado {

	private static boolean desconectando = false;
	private static boolean desconectado = false;

	public static boolean isDesconectando() {
		return desconectando;
	}

	public static void setDesconectando(boolean desconectando) {
		BeanDesconectado.desconectando = desconectando;
	}

	public static boolean isDesconectado() {
		return desconectado;
	}

	public static void setDesconectado(boolean desconectado) {
		BeanDesconectado.desconectado = desconectado;
	}

	
	
	
}
