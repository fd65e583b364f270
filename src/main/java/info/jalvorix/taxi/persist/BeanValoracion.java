/*
 * Holds three static float ratings, valoracionServicio, valoracionVehiculo and valoracionTaxista,
 * each starting at 0 and replaced by its own setter. Because the fields are static, every caller
 * reads the last value set.
 */
package info.jalvorix.taxi.persist;

/**
 * Recoger los datos
 *
 */
public class BeanValoracion {
	private static float valoracionServicio;
	private static float valoracionVehiculo;
	private static float valoracionTaxista;

	public static void setValoracionVehiculo(float _valoracionVehiculo) {
		valoracionVehiculo = _valoracionVehiculo;
	}

	public static void setValoracionTaxista(float _valoracionTaxista) {
		valoracionTaxista = _valoracionTaxista;
	}

	public static float getValoracionVehiculo() {
		return valoracionVehiculo;
	}

	public static float getValoracionTaxista() {
		return valoracionTaxista;
	}
	
	public static float getValoracionServicio() {
		return valoracionServicio;
	}

	public static void setValoracionServicio(float _valoracionServicio) {
		valoracionServicio = _valoracionServicio;
	}

}
