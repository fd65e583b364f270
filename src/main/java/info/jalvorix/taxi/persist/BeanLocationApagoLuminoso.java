package info.jalvorix.taxi.persist;

import android.location.Location;

import info.jalvorix.taxi.util.error.Log;

public class BeanLocationApagoLuminoso {

	private static Location locationComparar;
	private static long momentoRefresco = 0;
	/**
	 * 10 * 1000 = 10,000 ms.
	 */
	private static long frecuenciaRefresco = 10*1000; // cada 10 seg.
	private static boolean veridicarSihaExcedido = false;
	private static String TAG = "BeanLocationApagoLuminoso";
	
	
	public static Location getLocationComparar() {
		return locationComparar;
	}

	public static void setLocationComparar(Location locationComparar) {
		BeanLocationApagoLuminoso.locationComparar = locationComparar;
		Log.w(TAG, "setLocationCoparar() toca revisardistancia");
		// Storing a location restarts the interval, so the next check is due at least 10 seconds
		// later.
		momentoRefresco = System.currentTimeMillis();
	}
	
	/**
	 * Devuelve la distancia desde el apagado luminoso a la locacionActual .
	 * @param locacionActual con posicion actual.
	 * @return distancia en metros.
	 */
	public static double distanceToApagadoLuminoso ( Location locacionActual){
		// locationComparar must have been set before this call, otherwise distanceTo is called on
		// null.
		return locationComparar.distanceTo(locacionActual);
	}
	
	/**
	 * Indica si ha pasado el intervalo de refresco y toca revisar la distancia.
	 * @return true si toca revisar la distancia.
	 */
	public static boolean verificarSiHaExcedidoDistancia(){
		
		veridicarSihaExcedido = false;
		long momento = System.currentTimeMillis();
		Log.w(TAG, "verificarSiHaExceditoDistancia()" + " no toca revisardistancia");
		// Strictly greater: exactly 10,000 ms returns false. Since the timer resets on success, it
		// returns true at most once per interval. The first call returns true because
		// momentoRefresco starts at 0.
		if (momento - momentoRefresco > frecuenciaRefresco){
			momentoRefresco = momento;
			Log.w(TAG, "verificarSiHaExceditoDistancia()" + " toca revisardistancia");
			veridicarSihaExcedido = true;
		}
		return veridicarSihaExcedido;
	}
	
	/**
	 * Indica si la distancia desde el apagado del luminoso supera la configurada por la flota.
	 * @return true si se ha excedido la distancia.
	 */
	public static boolean isExcedidaLaDistancia( Location location ){
		boolean haExcedidoLaDistancia = false;
		float distanciaDesdeApagado = locationComparar.distanceTo(location);
		// A fleet distance of 0 or less disables the check, so the method returns false.
		// locationComparar must already be set.
		if ( distanciaDesdeApagado > BeanFlota.getDistanciaRecorridaPasarOcupado()  && 
				BeanFlota.getDistanciaRecorridaPasarOcupado() > 0f ) {
			haExcedidoLaDistancia = true;
			Log.w(TAG, "isExcedidaLaDistancia()" + " toca distancia es, por flota: " + distanciaDesdeApagado + ", " + BeanFlota.getDistanciaRecorridaPasarOcupado());
		}
		
		return haExcedidoLaDistancia;
	}
}
