package info.jalvorix.taxi.persist;

/**
 * Holds the tax id, plate and full name printed on tickets as process-wide statics; each starts as
 * an empty string, so getters return non-null values unless a setter is given null.
 */
public class BeanInfTickets {

	private static String nif="";
	private static String matricula="";
	private static String nombreCompleto="";
	
	public static String getNif() {
		return nif;
	}
	public static void setNif(String nif) {
		BeanInfTickets.nif = nif;
	}
	public static String getMatricula() {
		return matricula;
	}
	public static void setMatricula(String matricula) {
		BeanInfTickets.matricula = matricula;
	}
	public static String getNombreCompleto() {
		return nombreCompleto;
	}
	public static void setNombreCompleto(String nombreCompleto) {
		BeanInfTickets.nombreCompleto = nombreCompleto;
	}
	
	
	
}
