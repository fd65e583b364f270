package info.jalvorix.taxi.persist;

/**
 * Three public static counters and flags with no accessors, shared process-wide and written
 * directly by callers.
 */
public class BeanContador {

	public static boolean conectado;
	public static int primerasConexiones;
	public static int contador;

	
}
