package info.jalvorix.taxi.persist;

/**
 * Holds one process-wide boolean for the message ascending flag, false until set.
 */
public class BeanMensajes {
	private static boolean ascendente = false;

	public static boolean isAscendente() {
		return ascendente;
	}

	public static void setAscendente(boolean ascendente) {
		BeanMensajes.ascendente = ascendente;
	}
	
	
	
}
