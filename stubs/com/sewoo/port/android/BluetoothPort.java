// Stand-in para com.sewoo.port.android.BluetoothPort del SDK de impresoras Sewoo (SDK de dispositivo que
// ningún registro sirve): solo los miembros que llama la app. No abre ningún socket: recuerda el dispositivo.
package com.sewoo.port.android;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * Puerto Bluetooth hacia la impresora (uno por proceso).
 */
public class BluetoothPort {

	private static final BluetoothPort INSTANCIA = new BluetoothPort();

	private BluetoothDevice dispositivo;

	private BluetoothPort() {
	}

	public static BluetoothPort getInstance() {
		return INSTANCIA;
	}

	public synchronized void connect(BluetoothDevice dispositivo) throws IOException {
		if (dispositivo == null) throw new IOException("Sin dispositivo Bluetooth");
		this.dispositivo = dispositivo;
	}

	/**
	 * Solo declara IOException: BtPrintGestion.finalizar no captura otra excepción.
	 */
	public synchronized void disconnect() throws IOException {
		dispositivo = null;
	}

	/**
	 * @return true entre connect y disconnect
	 */
	public synchronized boolean isConnected() {
		return dispositivo != null;
	}
}
