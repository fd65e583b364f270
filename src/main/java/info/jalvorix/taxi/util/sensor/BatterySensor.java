package info.jalvorix.taxi.util.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Sensor de bjateria del terminal
 * 
 */

public class BatterySensor {

	private Context context;
	// Nivel de bateria (para reducir la toma de medidas y el consumo de la
	// CPU)
	private int blNivelBateria = 200;

	private BroadcastReceiver broadcastReceiver;

	/**
	 * The context is held so connect and disconnect register and unregister the receiver on the
	 * same one.
	 */
	public BatterySensor (Context context) {
		this.context = context;
	}
	
	/**
	 * Nivel de bateria
	 * 
	 * @return
	 */
	public int batteryLevel() {
		// Returns 200 until a battery broadcast arrives after connect, -1 if that broadcast has no
		// valid level or scale, otherwise a 0-100 percentage.
		return blNivelBateria;
	}

	public boolean isConnected() {
		return broadcastReceiver!=null;
	}
	
	public void connect() {
		// Ya está instanciado y enlazado al sensor
		if (broadcastReceiver != null)
			return;
		// Preparar para captar los cambios en el nivel de batería
		blNivelBateria = 200;
		// Percentage uses integer division, so it truncates: level 45 on scale 50 gives 90, and 1
		// on scale 3 gives 33.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				// Los datos del intent
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				// Por defecto... no hay calculado nivel
				int level = -1;
				// Si son correctos
				if (rawlevel >= 0 && scale > 0) {
					// Calcular el porcetaje real
					level = (rawlevel * 100) / scale;
				}
				// Almacenar el nivel
				blNivelBateria = level;
			}
		};
		// Capturar el cambio en el nivel de batería
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(broadcastReceiver, filter);
		
	}
	
	public void disconnect() {
		// Si no está iniciado salir
		if (broadcastReceiver == null)
			return;
		// Quitar el listener
		context.unregisterReceiver(broadcastReceiver);
		// Cleared so that isConnected reports false and a later connect registers a fresh
		// receiver.
		broadcastReceiver = null;
	}

}
