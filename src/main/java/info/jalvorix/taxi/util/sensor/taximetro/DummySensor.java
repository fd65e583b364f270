/*
 * Taximeter driver that opens an RFCOMM serial link to the device whose MAC is stored in the
 * application variables, and that only passes on what it receives. connect() blocks on the socket
 * connect, then starts a ConnectedThread that polls the input stream, keeps the shared connect
 * flag set while the socket is up, and reports each received chunk through SensoresService. send()
 * and print() write through that thread's socket output. The capability methods all return false.
 * setSensorService must be called before connect(), because the MAC, the application and the
 * action channel are all reached through the service.
 */
package info.jalvorix.taxi.util.sensor.taximetro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import info.jalvorix.taxi.TaxiApplication;
import info.jalvorix.taxi.business.BusinessBroker;
import info.jalvorix.taxi.service.SensoresService;
import info.jalvorix.taxi.util.error.Log;
import info.jalvorix.taxi.util.sensor.taximetro.nitax.NitaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DummySensor implements TaximetroDriverSensor, BluetoothConstants {

	private SensoresService sensoresService;

	private BluetoothAdapter btAdapter = null;

	private BluetoothSocket btSocket = null;
	private OutputStream outStream = null;
	private InputStream inputStream = null;
	private ConnectedThread thread=null;
	/**
	 * The reader thread sets this on every loop while the socket stays connected, and disconnect()
	 * clears it. send and print check it before writing, so it is still false between connect()
	 * returning and the thread's first loop.
	 */
	private boolean connect = false;

	private static final boolean D = true;

	private static final String TAG = "BulkSensor";

	public void setSensorService(SensoresService sensorService) {
		this.sensoresService = sensorService;
	}

	public void connect() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = btAdapter.getRemoteDevice(getBusinessBroker()
				.getVariablesAplicacion().getMac());
		try {
			Log.i(TAG, "Conectando con : " + getBusinessBroker().getVariablesAplicacion().getMac());
			// If creation throws, btSocket keeps its previous value. On first use it stays null,
			// and the connect block below is skipped.
			btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG,"Creando socket con el Bulk Sensor : " + e.getMessage() + ".", e);
		}
		// Always cancel discovery because it will slow down a connection
		btAdapter.cancelDiscovery();
		if (btSocket != null) {
			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				btSocket.connect();
				// The reader thread starts only after connect() has returned without throwing, so
				// its loop begins on an open socket.
				thread = new ConnectedThread();
				thread.start();
			} catch (IOException connectException) {
				Log.e(TAG,"Conectando nitax: " + connectException.getMessage() + ".", connectException);
				// Unable to connect; close the socket and get out
				try {
					btSocket.close();
				} catch (IOException closeException) {

					Log.e(TAG,"Cerrando socket nitax: " + closeException.getMessage() + ".", closeException);
				}
			}
		}

	}

	/**
	 * Closing the socket last ends the reader loop, either through isConnected or through a
	 * throwing read. The thread then calls disconnect() itself, and the thread step is skipped
	 * because the reference is already null.
	 */
	public void disconnect() {
		if (thread != null) {
			thread.cancel();
			thread = null;
		}

		if (outStream != null) {
			try {
				outStream.flush();
			} catch (IOException e) {
				Log.e(TAG,"Cerrando conexión bulk : " + e.getMessage() + ".", e);
			}
		}

		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				Log.e(TAG,"Desconectar bulk : " + e.getMessage() + ".", e);
			}
		}

		connect = false;
	}
	
	public boolean isConnected() {
		return connect;
	}

	/**
	 * Envio orden al taximetro
	 * 
	 * @param data
	 */
	public void send(String data) {
		Log.i(TAG,data);
		// Copying the field to a local keeps disconnect() from nulling it between the check and
		// the write.
		ConnectedThread current = thread;
		if (connect && current != null)
			current.write(data.getBytes());
	}

	public void print(String title,String text) {
		Log.i(TAG,text);
		boolean printed = false;
		ConnectedThread current = thread;
		if (connect && current != null)
			printed = current.write(text.getBytes());
		// The completion action is always sent: "ko" when not connected or when the write threw.
		// For example, print("ticket", ...) while disconnected sends {IMPRESION_COMPLETADA,
		// ticket, ko}.
		sensoresService.sendAction(new String[] {
				"IMPRESION_COMPLETADA", title, printed ? "ok" : "ko" });
	}

	public boolean sendInfoImportes() {
		return false;
	}

	public boolean sendInfoDistancia() {
		return false;
	}

	public boolean sendEstadoDesconectado() {
		return false;
	}

	public boolean sendEstadoAPagar() {
		return false;
	}

	public boolean canPrint() {
		return false;
	}

	private TaxiApplication getAplicacion() {
		return (TaxiApplication) sensoresService.getApplication();
	}

	private BusinessBroker getBusinessBroker() {
		return getAplicacion().getBusinessBroker();
	}

	private class ConnectedThread extends Thread {

		public ConnectedThread() {
		}

		public void run() {
			Log.i(TAG,"Conectado con : "
					+ getBusinessBroker().getVariablesAplicacion().getMac());
			try {
				// Polls available() instead of blocking on read, and sleeps 10 ms when nothing is
				// waiting. When n bytes are ready, they are read into an n-byte buffer.
				while (btSocket.isConnected()) {
					// Hay conexion
					connect = true;
					inputStream = btSocket.getInputStream();
					int bytes = inputStream.available();
					if (bytes > 0) {
						byte[] buffer = new byte[bytes];
						inputStream.read(buffer);
						processData(buffer);
					} else
						SystemClock.sleep(10);
				}
				Log.i(TAG,"Taxímetro desconectado");
			} catch (IOException e) {
				// No hay conexión
				Log.e(TAG,"Error en la lectura",e);

			}
			// Reached both on a clean drop and after a read error, so the flag and socket are
			// reset in either case.
			disconnect();
		}

		public boolean write(byte[] msgBuffer) {
			try {
				// The stream is kept in outStream so that disconnect() can flush it.
				outStream = btSocket.getOutputStream();
				outStream.write(msgBuffer);
				return true;
			} catch (IOException e) {
				Log.e(TAG,"Error al enviar al taxímetro : " + msgBuffer,e);
				return false;
			}
		}

		/* Sin acciones */
		public void cancel() {
		}

		/**
		 * Procesa buffer de datos recibidos
		 * 
		 * @param buff
		 */
		private void processData(byte[] buff) {
			try
			{
				String[] actionData = new String[2];

				Log.i(TAG,"Lectura del taxímetro " + NitaxUtils.buffToString(buff, 0));
				// Formatting happens only while the log viewer is showing; otherwise chunks are
				// only logged. The payload is the NitaxUtils string, then " <- ", then the byte
				// values, for example "... <- 2,65".
				if (getAplicacion().getActivityController().isLogViewPanelActivity()) {
					StringBuffer siData = new StringBuffer();
					int[] values = NitaxUtils.bytesToIntArray(buff, 0, buff.length);
					for (int i = 0; i < values.length; i++) {
						if (siData.length() > 0)
							siData.append(",");
						siData.append(values[i]);
					}
					actionData[0] = "RECIBIR_TAXIMETRO";
					actionData[1] = NitaxUtils.buffToString(buff, 0)
							+ " <- " + siData.toString();
					sensoresService.sendAction(actionData);
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged and swallowed, so one bad chunk does not end the reader
				// loop.
				Log.e(TAG,"Error al procesar los datos " + buff,e);
			}
		}

	}

	@Override
	public String[] commands() {
		// Callers get null, not an empty array.
		return null;
	}

	@Override
	public Object version() {
		return "";
	}
}
