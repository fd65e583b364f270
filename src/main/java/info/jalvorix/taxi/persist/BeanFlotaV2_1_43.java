/*
 * Keeps fleet settings as process-wide statics, most of them preset by setCodFlota from the fleet
 * code: Bluetooth time, light-button flags, number of recoveries and minimum fare. The close-app
 * and light-off flags are set separately and are not touched by setCodFlota. Until setCodFlota
 * runs, every preset reads zero or false.
 */
package info.jalvorix.taxi.persist;

public class BeanFlotaV2_1_43 {

	
	/**
	 * Before setCodFlota is called these differ from its default branch, e.g. tiempoBT is 0 rather
	 * than 20 and botonLuz is false rather than true.
	 */
	private static int codFlota = 0;
	private static int numeroRecuperar = 0;
	private static String nombreFlota;
	private static double importeMinimo;
	private static int tiempoBT = 0;
	private static boolean botonLuz = false;
	private static boolean botonLuzParada = false;
	private static boolean botonLuzAreaInfluencia = false;
	private static boolean botonLuzLibre = false;
	private static boolean botonLuzFueraArea = false;
	private static boolean pendientesEnOcupados = false;
	private static boolean cerrarAPP = false;
	private static boolean cerrarAPPOff = false;
	// Botón luz apaga cuando el taxi está ocupado (Parametros flota) 
	private static boolean nitaxNi110LuzOff = false;

	/**
	 * Code 1 and any code not listed get the same values, e.g. setCodFlota(99) gives tiempoBT 20,
	 * importeMinimo 7.0 and all light buttons on. Codes 21 and 16 differ only in tiempoBT (30
	 * versus 60), and code 14 keeps 20 and 7.0 but turns the light buttons off and uses 3
	 * recoveries.
	 */
	public static void setCodFlota(int codFlota) {
		BeanFlotaV2_1_43.codFlota = codFlota;
		
		switch (codFlota) {
		case 1:
			tiempoBT = 20;
			botonLuz = true;
			numeroRecuperar = 1;
			importeMinimo = 7.0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			break;
		case 14:
			tiempoBT = 20;
			botonLuz = false;
			numeroRecuperar = 3;
			importeMinimo = 7.0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			break;
		case 21:
			tiempoBT = 30;
			botonLuz = false;
			numeroRecuperar = 0;
			importeMinimo = 0.0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			break;
		case 16:
			tiempoBT = 60;
			botonLuz = false;
			numeroRecuperar = 0;
			importeMinimo = 0.0;
			botonLuzParada = false;
			botonLuzAreaInfluencia = false;
			botonLuzLibre = false;
			botonLuzFueraArea = false;
			break;
		default:
			tiempoBT = 20;
			botonLuz = true;
			numeroRecuperar = 1;
			importeMinimo = 7.0;
			botonLuzParada = true;
			botonLuzAreaInfluencia = true;
			botonLuzLibre = true;
			botonLuzFueraArea = true;
			break;
		}

	}
	
	public static boolean isBotonLuzParada() {
		return botonLuzParada;
	}

	public static boolean isBotonLuzAreaInfluencia() {
		return botonLuzAreaInfluencia;
	}

	public static boolean isBotonLuzLibre() {
		return botonLuzLibre;
	}

	public static boolean isBotonLuzFueraArea() {
		return botonLuzFueraArea;
	}

	public static boolean isPendientesEnOcupados() {
		return pendientesEnOcupados;
	}

	public static boolean isCerrarAPP() {
		return cerrarAPP;
	}

	public static void setCerrarAPP(boolean cerrarAPP) {
		BeanFlotaV2_1_43.cerrarAPP = cerrarAPP;
	}

	
	public static boolean isCerrarAPPOff() {
		return cerrarAPPOff;
	}

	public static void setCerrarAPPOff(boolean cerrarAPPOff) {
		BeanFlotaV2_1_43.cerrarAPPOff = cerrarAPPOff;
	}

	public static int getCodFlota() {
		return codFlota;
	}

	
	public static int getNumeroRecuperar() {
		return numeroRecuperar;
	}

	public static double getImporteMinimo() {
		return importeMinimo;
	}

	public static int getTiempoBT() {
		return tiempoBT;
	}

	public static String getNombreFlota() {
		return nombreFlota;
	}

	public static boolean isBotonLuz() {
		return botonLuz;
	}

	
	
	// Botón luz apaga cuando el taxi está ocupado (Parametros flota) 
	public static void setNitaxNi110LuzOff(boolean nitaxNi110LuzOff) {
		BeanFlotaV2_1_43.nitaxNi110LuzOff = nitaxNi110LuzOff;
	}

	public static boolean isNitaxNi110LuzOff() {
		return BeanFlotaV2_1_43.nitaxNi110LuzOff;
	}
}
