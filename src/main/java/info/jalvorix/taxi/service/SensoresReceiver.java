/*
 * Relays broadcast intents to the sensor-change service by comparing the intent's action against a
 * fixed set of action names. Each match calls one service method, and several pass the "data"
 * string extra along. Actions that match none are only logged.
 */
package info.jalvorix.taxi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import info.jalvorix.taxi.ui.servicio.ReceptorCambiosSensoresService;
import info.jalvorix.taxi.util.error.Log;

/**
 * Este Receiver es el encargado de leer las intenciones en la cola de
 * intenciones
 */
public class SensoresReceiver extends BroadcastReceiver {

	/**
	 * Receives every call dispatched from onReceive; supplied once through the constructor.
	 */
	protected ReceptorCambiosSensoresService rcs;

	public SensoresReceiver(ReceptorCambiosSensoresService rcs) {
		this.rcs = rcs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String accion = intent.getAction();
		Log.i("SensoresReceiver", "PABLO: Cambio estado "+accion);
		if (accion.equals("ESTADO_TAXISTA")) {
			rcs.actualizarEstado();
		} else
			if (accion.equals("ACEPTAR_SERVICIO")) {
				rcs.aceptarServicio();
			} else
			if (accion.equals("ACEPTAR_PARADA")) {
				rcs.aceptarParada();
			} else
		if (accion.equals("CAMBIO_SITUACION")) {
			rcs.cambioUbicacion();
		} else
		if (accion.equals("ESTADO_TAXIMETRO")) {
			Log.i("SensoresReceiver","Cambio estado taximetro");
			rcs.cambioEstadoTaximetro();
		} else if (accion.equals("CONSULTAR_ESTADO_TAXIMETRO")) {
			rcs.consultarEstadoTaximetro(intent.getStringExtra("data"));
		} else if (accion.equals("RECIBIR_TAXIMETRO")) {
			rcs.mensajeTaximetro(intent.getStringExtra("data"));
		} else if (accion.equals("IMPRESION_COMPLETADA")) {
			// Success is true only when the "ok" extra equals the string "ok"; any other value
			// gives false.
			rcs.impresionCompletada(intent.getStringExtra("data"),intent.getStringExtra("ok").equals("ok"));
		}
	}
}
