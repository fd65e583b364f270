/*
 * Tracks the taxi's state as process-wide static flags: whether it is busy, switching to free or
 * to busy, recovering a service, charging the app service, with cycle items pending, and showing
 * advertising. Most setters just store a value, but three of them couple flags together: freeing
 * the taxi turns advertising back on, starting the switch to free clears the pending-in-cycle
 * flag, and the charge flag is frozen while a service is being recovered. Order of calls therefore
 * matters around recovery.
 */
package info.jalvorix.taxi.persist;

import info.jalvorix.taxi.util.error.Log;

public class BeanEstado {


	//revertir modo ocupado
	private static boolean cambiandoALibre = false;
	//pendientes en el ciclo
	private static boolean pendienteEnCiclo = false;
	//cambiando a ocupado
	private static boolean cambiandoAOcupado = false;
	//ocupado
	private static boolean ocupado = false;
	//mostrar publicidad
	private static boolean mostrarPublicidad = true;
	
	//recuperando servicio
	private static boolean recuperando = false;
	//ocupado cobrar en little
	private static boolean ocupadoCobrarEnlittle = false;
	
	/**
	 * Pick-up distance, 0.0 until set; its unit is not fixed by this class.
	 */
	private static double distanciaRecogida = 0.0;

	public static double getDistanciaRecogida() {
		return distanciaRecogida;
	}

	public static void setDistanciaRecogida(double distanciaRecogida) {
		BeanEstado.distanciaRecogida = distanciaRecogida;
	}

	public static boolean isRecuperando() {
		return recuperando;
	}

	public static void setRecuperando(boolean recuperando) {
		BeanEstado.recuperando = recuperando;
	}

	public static boolean isOcupadoCobrarEnlittle() {
		return ocupadoCobrarEnlittle;
	}

	/**
	 * The request is logged even when it is dropped, so setRecuperando(false) has to be called
	 * before this setter for a new value to take effect.
	 */
	public static void setOcupadoCobrarEnlittle(boolean ocupadoCobrarEnlittle) {
		// Mientras se recupera un servicio no se modifica el valor.
		Log.w("BeanEstado"	 , "setOcupadoCobrarEnLittle(): " + ocupadoCobrarEnlittle + " recuperando: " + BeanEstado.recuperando);
		if(!BeanEstado.recuperando){
			BeanEstado.ocupadoCobrarEnlittle = ocupadoCobrarEnlittle;
		}
	}

	public static boolean isPendienteEnciclo() {
		return pendienteEnCiclo;
	}
	public static void setPendienteEnciclo(boolean pendiente) {
		BeanEstado.pendienteEnCiclo = pendiente;
	}
	public static boolean isCambiandoAOcupado() {
		return cambiandoAOcupado;
	}

	public static void setCambiandoAOcupado(boolean cambiandoAOcupado) {
		BeanEstado.cambiandoAOcupado = cambiandoAOcupado;
	}

	
	public static boolean isOcupado() {
		return ocupado;
	}

	/**
	 * Only the false case has a side effect: freeing the taxi sets mostrarPublicidad back to true,
	 * while passing true leaves the advertising flag as it was.
	 */
	public static void setOcupado(boolean ocupado) {
		BeanEstado.ocupado = ocupado;
		if ( !ocupado ){
			mostrarPublicidad = true;
		}
		Log.d("BeanEstado"	 , " estado setOcupado():" + ocupado);
	}




	public static boolean isMostrarPublicidad() {
		return mostrarPublicidad;
	}

	public static void setMostrarPublicidad(boolean mostrarPublicidad) {
		BeanEstado.mostrarPublicidad = mostrarPublicidad;
	}

	public static boolean isCambiandoALibre() {
		return cambiandoALibre;
	}

	/**
	 * The pending-in-cycle flag is cleared whatever value is passed, including false.
	 */
	public static void setCambiandoALibre(boolean cambiandoALibre) {
		BeanEstado.cambiandoALibre = cambiandoALibre;
		
		//Para que no se quede el estado a true al pasar a libre.
		Log.d("BeanEstado" , " estado idPendiente a false setCambiandoALibre():" + cambiandoALibre);
		BeanEstado.pendienteEnCiclo = false;
	}
	
	
	
}
