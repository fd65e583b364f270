package info.jalvorix.taxi.util.sensor.taximetro.a32exa;

/**
 * Esta definida como clase java para guarda el estado del taximetro en cada
 * momento de tal forma que nadie mas llege este y que se pueda usar desde
 * cualquier lugar
 * 
 */
public class BeanA32 {

	/**
	 * Primera Lectura del km de un taximetro
	 */
	private static int metrosInicio = 0;
	/**
	 * Segunda Lectura del km de un taximetro
	 */
	private static int metrosFinal = 0;
	/**
	 * Valor que nos indica si tenemos inicializado la comunicacion con el A32
	 */
	private static boolean a32Conectado = false;

	/**
	 * Esto es un get para metrosInicio
	 * 
	 */
	public static int getMetrosInicio() {
		return metrosInicio;
	}

	/**
	 * Esto es un set para metrosInicio
	 * 
	 */
	public static void setMetrosInicio(int mi) {
		metrosInicio = mi;
	}

	/**
	 * Esto es un get para metrosFinal
	 * 
	 */
	public static int getMetrosFinal() {
		return metrosFinal;
	}

	/**
	 * Esto es un set para metrosFinal
	 * 
	 */
	public static void setMetrosFinal(int mf) {
		metrosFinal = mf;
	}

	/**
	 * Esto es un get para A32Conectado
	 * 
	 */
	public static boolean isA32Conectado() {
		return a32Conectado;
	}

	/**
	 * Esto es un set para A32Conectado
	 * 
	 */
	public static void setA32Conectado(boolean a32) {
		a32Conectado = a32;
	}

}
