/*
 * Holds one static, process-wide connected flag for MP300. It is false until setMp300Conectada
 * changes it.
 */
package info.jalvorix.taxi.util.print;

public class BeanMP300 {

	private static boolean mp300Conectada = false;

	public static boolean isMp300Conectada() {
		return mp300Conectada;
	}

	public static void setMp300Conectada(boolean mp300Conectada) {
		BeanMP300.mp300Conectada = mp300Conectada;
	}
	
}
