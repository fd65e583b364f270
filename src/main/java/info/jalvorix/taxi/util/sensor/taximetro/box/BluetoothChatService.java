package info.jalvorix.taxi.util.sensor.taximetro.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.BluetoothConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Enlace RFCOMM (puerto serie, SPP_UUID) con el taxímetro. Un hilo establece la conexión y otro
 * lee los datos, que se entregan al sensor trama a trama (cada trama acaba en ']'). Los cambios
 * de estado, el nombre del dispositivo conectado y los avisos también se entregan al sensor.
 */
public class BluetoothChatService implements BluetoothConstants {

	private static final String TAG = "BluetoothChatService";

	// Estados de la conexión
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final char FIN_TRAMA = ']';
	/** Sin fin de trama, se entrega lo leído al llegar a esta longitud. */
	private static final int MAXIMO_TRAMA = 1024;

	private final BluetoothAdapter adapter;
	private final BoxSensor sensor;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private int state = STATE_NONE;

	public BluetoothChatService(Context context, BoxSensor sensor) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.sensor = sensor;
	}

	/**
	 * @return STATE_NONE, STATE_CONNECTING o STATE_CONNECTED
	 */
	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state, String texto) {
		this.state = state;
		avisarCambioEstado(state, texto);
	}

	/**
	 * Conecta con el dispositivo, cerrando antes la conexión que hubiera.
	 * 
	 * @param secure true para un enlace autenticado y cifrado
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelarHilos();
		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		setState(STATE_CONNECTING, device.getAddress());
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelarHilos();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		avisarDispositivo(device.getName());
		setState(STATE_CONNECTED, device.getName());
	}

	/**
	 * Cierra la conexión.
	 */
	public synchronized void stop() {
		cancelarHilos();
		setState(STATE_NONE, "stop");
	}

	/**
	 * @return true si los datos se han enviado
	 */
	public boolean write(byte[] out) {
		ConnectedThread hilo;
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return false;
			hilo = connectedThread;
		}
		return hilo.write(out);
	}

	private void cancelarHilos() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private synchronized void connectionFailed(ConnectThread hilo, String motivo) {
		if (hilo != connectThread)
			return;
		connectThread = null;
		avisarInfo("No se ha podido conectar: " + motivo);
		setState(STATE_NONE, motivo);
	}

	private synchronized void connectionLost(ConnectedThread hilo, String motivo) {
		if (hilo != connectedThread)
			return;
		connectedThread = null;
		avisarInfo("Se ha perdido la conexión: " + motivo);
		setState(STATE_NONE, motivo);
	}

	// Entregas al sensor

	protected void avisarCambioEstado(int estado, String texto) {
		sensor.changeState(estado, texto);
	}

	protected void avisarDispositivo(String nombre) {
		sensor.connectedDevice(nombre);
	}

	protected void avisarDatos(String trama) {
		sensor.readData(trama);
	}

	protected void avisarInfo(String info) {
		sensor.info(info);
	}

	/**
	 * Abre el socket con el dispositivo.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private final boolean secure;
		private volatile BluetoothSocket socket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			super("BluetoothChatService-connect");
			this.device = device;
			this.secure = secure;
		}

		public void run() {
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			try {
				socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect " + device.getAddress(), e);
				cerrar();
				connectionFailed(this, String.valueOf(e.getMessage()));
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (connectThread != this) {
					cerrar();
					return;
				}
				connectThread = null;
			}
			connected(socket, device);
		}

		void cancel() {
			cerrar();
		}

		private void cerrar() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
	}

	/**
	 * Lee y escribe en el socket conectado.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream entrada;
		private OutputStream salida;

		ConnectedThread(BluetoothSocket socket) {
			super("BluetoothChatService-connected");
			this.socket = socket;
			try {
				entrada = socket.getInputStream();
				salida = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams", e);
			}
		}

		public void run() {
			StringBuilder trama = new StringBuilder();
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int leidos = entrada.read(buffer);
					if (leidos < 0)
						throw new IOException("fin de datos");
					for (int i = 0; i < leidos; i++) {
						char c = (char) (buffer[i] & 0xff);
						trama.append(c);
						if (c == FIN_TRAMA || trama.length() >= MAXIMO_TRAMA) {
							avisarDatos(trama.toString());
							trama.setLength(0);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "read", e);
				cancel();
				connectionLost(this, String.valueOf(e.getMessage()));
			}
		}

		boolean write(byte[] datos) {
			try {
				salida.write(datos);
				salida.flush();
				return true;
			} catch (Exception e) {
				Log.e(TAG, "write", e);
				return false;
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
	}
}
