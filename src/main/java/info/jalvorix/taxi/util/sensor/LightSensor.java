package info.jalvorix.taxi.util.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class LightSensor implements SensorEventListener {

	private Context context;

	// Sistem Manager y los detectores
	private SensorManager sensorManager = null;
	private Sensor sensorDeLuz = null;

	// Nivel de luz
	private float nivelLuz = 1000;
	
	public LightSensor (Context context) {
		this.context = context;
	}
	

	public void connect() {
		// Reset so that nivelLuz returns 1000 until the first light reading arrives.
		nivelLuz = 1000;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// If the device has no light sensor this is null, no readings arrive and the level stays
		// at 1000.
		sensorDeLuz = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		sensorManager.registerListener(this, sensorDeLuz, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void disconnect() {
		// Only valid after connect, because sensorManager is set only there.
		sensorManager.unregisterListener(this);
		sensorDeLuz = null;
	}

	/**
	 * Detecta cambios de luminosidad
	 */
	public void onSensorChanged(final SensorEvent event) {
		// Sincronizar el proceso
		synchronized (this) {
			// Según el tipo de sensor
			switch (event.sensor.getType()) {
			// Luz
			case Sensor.TYPE_LIGHT:
				// Si no hay decteccion salir
				if (event.values.length <= 0)
					break;
				// Nivel de luz
				nivelLuz = event.values[0];
				break;
			}
		}
	}

	/**
	 * Accuracy changes are ignored; only the reported value is kept.
	 */
	public void onAccuracyChanged(final Sensor sensor, int accuracy) {
		// Do nothing
	}


	/**
	 * @return Nivel de luz actual
	 */
	public float nivelLuz() {
		return nivelLuz;
	}

}
