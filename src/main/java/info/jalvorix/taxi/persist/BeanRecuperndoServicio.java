/*
 * Keeps one static flag, recuperandoServicio, shared by every caller; it is false until it is set.
 */
package info.jalvorix.taxi.persist;

public class BeanRecuperndoServicio {
	
	private static boolean recuperandoServicio;

	public static boolean isRecuperandoServicio() {
		return recuperandoServicio;
	}

	public static void setRecuperandoServicio(boolean recuperandoServicio) {
		BeanRecuperndoServicio.recuperandoServicio = recuperandoServicio;
	}

}
