package info.jalvorix.taxi.persist;

/**
 * Stores one process-wide long holding the last successful communication value; it reads 0 until
 * something is stored.
 */
public class BeanControlComunicaciones {
	
	private static long ultimaComunicacionOK;

	public static long getUltimaComunicacionOK() {
		return ultimaComunicacionOK;
	}

	public static void setUltimaComunicacionOK(long ultimaComunicacionOK) {
		BeanControlComunicaciones.ultimaComunicacionOK = ultimaComunicacionOK;
	}

	
	
	
}
