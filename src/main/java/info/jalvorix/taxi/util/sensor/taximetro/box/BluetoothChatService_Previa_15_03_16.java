package info.jalvorix.taxi.util.sensor.taximetro.box;

import android.content.Context;

/**
 * BluetoothChatService para BoxSensor_Previa_15_03_16: el mismo enlace, con las entregas hechas
 * a ese sensor.
 */
public class BluetoothChatService_Previa_15_03_16 extends BluetoothChatService {

	private final BoxSensor_Previa_15_03_16 sensorPrevia;

	public BluetoothChatService_Previa_15_03_16(Context context, BoxSensor_Previa_15_03_16 sensor) {
		super(context, null);
		this.sensorPrevia = sensor;
	}

	@Override
	protected void avisarCambioEstado(int estado, String texto) {
		sensorPrevia.changeState(estado, texto);
	}

	@Override
	protected void avisarDispositivo(String nombre) {
		sensorPrevia.connectedDevice(nombre);
	}

	@Override
	protected void avisarDatos(String trama) {
		sensorPrevia.readData(trama);
	}

	@Override
	protected void avisarInfo(String info) {
		sensorPrevia.info(info);
	}
}
